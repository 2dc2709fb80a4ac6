/*
 * A Campaign built with the JOURNEY type and journeyId key.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class Journey extends Campaign {
    public Journey(JSONObject journey) {
        super("JOURNEY", "journeyId", journey);
    }
}

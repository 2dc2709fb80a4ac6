/*
 * A Campaign built with the STUDY type and studyId key.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class Study extends Campaign {
    public Study(JSONObject study) {
        super("STUDY", "studyId", study);
    }
}

/*
 * Delivers one JSON object result; its single method lets callers pass lambdas.
 */
package so.plotline.insights.Network;

import org.json.JSONObject;

public interface JsonCallback {
    void onResult(JSONObject data);
}

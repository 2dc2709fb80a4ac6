/*
 * Reports an upload's outcome: the server's JSON response, or a failure with no details.
 */
package so.plotline.insights.Network;

import org.json.JSONObject;

public interface UploadCallback {
    void onSuccess(JSONObject response);

    void onFailure();
}

/*
 * Callback that receives the payload of a clicked notification as JSON.
 */
package so.plotline.insights.Activities;

import org.json.JSONObject;

public interface PlotlineNotificationListener {
    void onNotificationClickedPayloadReceived(JSONObject payload);
}

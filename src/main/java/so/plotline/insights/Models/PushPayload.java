/*
 * Turns a push message's data map into typed fields, using a default when a key is missing. Flat
 * values are read with opt calls, which also convert the string forms of booleans and numbers. The
 * three nested parts are parsed from their JSON strings, two of them into StepLayout trees. Any
 * exception is logged and stops parsing at that point, leaving later fields at their defaults.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * A push message's data. It arrives as a string map, so nested objects (template, collapsedLayout,
 * customData) are JSON strings and booleans are "true"/"false".
 */
public class PushPayload {
    public boolean isPlotline = false;
    public String type = "";
    public String notificationId = "";
    public String campaignId = "";
    public boolean suppressible = false;

    public String channelId = "Plotline", channelName = "Plotline", channelDescription = "";
    /**
     * Null rather than empty when absent, since each is read with a null fallback.
     */
    public String title, message, subtitle, summary;
    public String smallIconBackgroundColour = "#000000";
    public String androidNotificationPriority;
    public boolean ongoing = false;
    public long timeoutMs = 0;
    public String image = "", iconImage = "";
    public String deepLink = "";
    public JSONObject customData = new JSONObject();

    // Expanded layout of a custom notification; collapsedLayout is optional
    public StepLayout template, collapsedLayout;

    public PushPayload(JSONObject data) {
        try {
            this.isPlotline = data.optBoolean("isPlotline", false);
            this.type = data.optString("type", "");
            this.notificationId = data.optString("notificationId", "");
            this.campaignId = data.optString("campaignId", "");
            this.suppressible = data.optBoolean("suppressible", false);

            this.channelId = data.optString("channelId", "Plotline");
            this.channelName = data.optString("channelName", "Plotline");
            this.channelDescription = data.optString("channelDescription", "");
            this.title = data.optString("title", null);
            this.message = data.optString("message", null);
            this.subtitle = data.optString("subtitle", null);
            this.summary = data.optString("summary", null);
            // An empty string keeps the black default instead of overwriting it with "".
            if (data.has("smallIconBackgroundColour") && !data.optString("smallIconBackgroundColour").isEmpty())
                this.smallIconBackgroundColour = data.getString("smallIconBackgroundColour");
            this.androidNotificationPriority = data.optString("androidNotificationPriority", null);
            this.ongoing = data.optBoolean("ongoing", false);
            this.timeoutMs = data.optLong("timeoutMs", 0);
            this.image = data.optString("image", "");
            this.iconImage = data.optString("iconImage", "");
            this.deepLink = data.optString("deepLink", "");

            // optString returns "" when the key is missing, which skips the parse. A malformed
            // string throws JSONException; because customData is parsed first, that also leaves
            // template and collapsedLayout null.
            if (!data.optString("customData").isEmpty())
                this.customData = new JSONObject(data.getString("customData"));
            if (!data.optString("template").isEmpty())
                this.template = new StepLayout(new JSONObject(data.getString("template")));
            if (!data.optString("collapsedLayout").isEmpty())
                this.collapsedLayout = new StepLayout(new JSONObject(data.getString("collapsedLayout")));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}

/*
 * Reads an optional baseUrl from settings JSON. baseUrl stays null when the key is absent or JSON
 * null, and any exception, including one from a null argument, is only logged.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class WebViewSettings {
    public String baseUrl = null;

    public WebViewSettings(JSONObject settings) {
        try {
            if (settings.has("baseUrl") && !settings.isNull("baseUrl"))
                this.baseUrl = settings.getString("baseUrl");
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public WebViewSettings() {
    }
}

package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class AnimationSettings {
    public boolean enabled = false;
    public String type = "";

    public AnimationSettings(JSONObject settings) {
        try {
            this.enabled = settings.optBoolean("enabled", false);
            this.type = settings.optString("type", "");
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public AnimationSettings() {
    }
}

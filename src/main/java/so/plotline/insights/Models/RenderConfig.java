/*
 * Reads animation and display flags from JSON. animateOnce defaults to true and the other flags to
 * false, and the empty constructor keeps the same defaults. A parse exception is logged and leaves
 * the fields not yet read at their defaults.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class RenderConfig {
    public boolean animate = false;
    public boolean animateOnce = true;
    public String animationType = "";
    public boolean showAlways = false;

    public RenderConfig(JSONObject config) {
        try {
            this.animate = config.optBoolean("animate", false);
            this.animateOnce = config.optBoolean("animateOnce", true);
            this.animationType = config.optString("animationType", "");
            this.showAlways = config.optBoolean("showAlways", false);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public RenderConfig() {
    }
}

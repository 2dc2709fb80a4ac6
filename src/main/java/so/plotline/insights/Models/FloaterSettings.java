/*
 * Holds a floater's drag, close-icon and icon-size options, read from JSON with defaults for
 * absent keys; the no-argument constructor keeps the field initializers.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class FloaterSettings {
    public boolean dragDisabled = false;
    public boolean showCloseIcon = false;
    public String closeIconUrl = "";
    public float closeIconWidth = 24.0f, closeIconHeight = 24.0f;

    /**
     * A null settings throws on the first read; the catch logs it and every field keeps its
     * initializer value.
     */
    public FloaterSettings(JSONObject settings) {
        try {
            this.dragDisabled = settings.optBoolean("dragDisabled", false);
            this.showCloseIcon = settings.optBoolean("showCloseIcon", false);
            this.closeIconUrl = settings.optString("closeIconUrl", "");
            this.closeIconWidth = (float) settings.optDouble("closeIconWidth", 24);
            this.closeIconHeight = (float) settings.optDouble("closeIconHeight", 24);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public FloaterSettings() {
    }
}

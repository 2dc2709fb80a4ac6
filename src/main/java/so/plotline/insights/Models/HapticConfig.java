/*
 * Reads a haptic setting's type, duration (default 50) and intensity (default -1) from JSON,
 * keeping those defaults for missing keys.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class HapticConfig {
    public String type = "";
    public long duration = 50;
    public int intensity = -1;

    public HapticConfig(JSONObject hapticConfig) {
        this.type = hapticConfig.optString("type", "");
        this.duration = hapticConfig.optLong("duration", 50);
        this.intensity = hapticConfig.optInt("intensity", -1);
    }
}

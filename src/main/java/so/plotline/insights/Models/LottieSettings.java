/*
 * Reads Lottie playback settings from JSON: whether to use asset fonts, an optional loop flag, and
 * a speed that defaults to 1.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class LottieSettings {
    public boolean useAssetFonts = false;
    /**
     * Boxed so that null means the JSON gave no loop value, distinct from an explicit false.
     */
    public Boolean loop;
    public float speed = 1.0f;

    public LottieSettings(JSONObject settings) {
        try {
            this.useAssetFonts = settings.optBoolean("useAssetFonts", false);
            // getBoolean throws on a non-boolean value; the catch then skips the speed line, so
            // speed stays 1.0.
            if (settings.has("loop") && !settings.isNull("loop"))
                this.loop = settings.getBoolean("loop");
            this.speed = (float) settings.optDouble("speed", 1);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public LottieSettings() {
    }
}

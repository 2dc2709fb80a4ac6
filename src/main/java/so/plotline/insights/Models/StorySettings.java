/*
 * Reads the look and buffering of a story row from JSON: title and header styles, padding,
 * thumbnail shape and sizes, seen and unseen borders with dark-mode variants, favourite icon,
 * close button, loader, and player buffer lengths in ms. Each key keeps its field default when
 * missing, and the empty constructor keeps all defaults. hasDarkModeSettings and isValidImageUrl
 * are helpers for callers that choose border styles and check image addresses.
 */
package so.plotline.insights.Models;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class StorySettings {
    public StyleSettings titleStyle = new StyleSettings();
    /**
     * Null when absent, unlike titleStyle which defaults to an empty StyleSettings.
     */
    public StepLayout headerStyles;
    /**
     * Always four entries, so callers can index 0 to 3 even when the JSON has no padding.
     */
    public float[] padding = new float[4];

    public String thumbnailType = "THUMBNAIL_TYPE_CIRCLE";
    public float thumbnailSize = 64.0f, thumbnailSpacing = 8.0f;
    public float rectThumbnailWidth = 110.0f, rectThumbnailHeight = 160.0f, rectCornerRadius = 8.0f;
    public float borderSize = 72.0f, borderWidth = 2.0f;
    public boolean borderImageEnabled = false;
    public String unseenBorderImageUrl = "", darkUnseenBorderImageUrl = "", seenBorderImageUrl = "";
    public String unseenBorderColor = "", darkUnseenBorderColor = "", seenBorderColor = "";
    public String favouriteIconUrl = "";
    public float favouriteIconSize = 16.0f;

    public String closeButtonImage = "";
    public String loaderUrl = "";
    public float loaderSize = 48.0f;

    // Buffer settings (ms)
    public int minBufferMs = 2000, maxBufferMs = 60000, bufferForPlaybackMs = 500, bufferForPlaybackAfterRebufferMs = 1000;

    public StorySettings(JSONObject settings) {
        try {
            if (settings.has("titleStyle") && !settings.isNull("titleStyle"))
                this.titleStyle = new StyleSettings(settings.getJSONObject("titleStyle"));
            if (settings.has("headerStyles") && !settings.isNull("headerStyles"))
                this.headerStyles = new StepLayout(settings.getJSONObject("headerStyles"));
            JSONArray paddings = settings.optJSONArray("padding");
            if (paddings != null) {
                // Fills at most the first four slots; missing ones keep 0 and extras are ignored,
                // e.g. [12, 8] gives {12, 8, 0, 0}.
                for (int i = 0; i < paddings.length() && i < 4; i++) {
                    this.padding[i] = (float) paddings.optDouble(i);
                }
            }

            this.thumbnailType = settings.optString("thumbnailType", "THUMBNAIL_TYPE_CIRCLE");
            this.thumbnailSize = (float) settings.optDouble("thumbnailSize", 64);
            this.thumbnailSpacing = (float) settings.optDouble("thumbnailSpacing", 8);
            this.rectThumbnailWidth = (float) settings.optDouble("rectThumbnailWidth", 110);
            this.rectThumbnailHeight = (float) settings.optDouble("rectThumbnailHeight", 160);
            this.rectCornerRadius = (float) settings.optDouble("rectCornerRadius", 8);
            this.borderSize = (float) settings.optDouble("borderSize", 72);
            this.borderWidth = (float) settings.optDouble("borderWidth", 2);
            this.borderImageEnabled = settings.optBoolean("borderImageEnabled", false);
            this.unseenBorderImageUrl = settings.optString("unseenBorderImageUrl", "");
            this.darkUnseenBorderImageUrl = settings.optString("darkUnseenBorderImageUrl", "");
            this.seenBorderImageUrl = settings.optString("seenBorderImageUrl", "");
            this.unseenBorderColor = settings.optString("unseenBorderColor", "");
            this.darkUnseenBorderColor = settings.optString("darkUnseenBorderColor", "");
            this.seenBorderColor = settings.optString("seenBorderColor", "");
            this.favouriteIconUrl = settings.optString("favouriteIconUrl", "");
            this.favouriteIconSize = (float) settings.optDouble("favouriteIconSize", 16);

            this.closeButtonImage = settings.optString("closeButtonImage", "");
            this.loaderUrl = settings.optString("loaderUrl", "");
            this.loaderSize = (float) settings.optDouble("loaderSize", 48);

            // Each buffer value is read as an int of milliseconds with the same default as its
            // field, so a missing key changes nothing.
            this.minBufferMs = settings.optInt("minBufferMs", 2000);
            this.maxBufferMs = settings.optInt("maxBufferMs", 60000);
            this.bufferForPlaybackMs = settings.optInt("bufferForPlaybackMs", 500);
            this.bufferForPlaybackAfterRebufferMs = settings.optInt("bufferForPlaybackAfterRebufferMs", 1000);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public StorySettings() {
    }

    /**
     * True when either dark unseen border source is set; the seen border values and
     * borderImageEnabled are not consulted.
     */
    public boolean hasDarkModeSettings() {
        return !darkUnseenBorderImageUrl.isEmpty() || !darkUnseenBorderColor.isEmpty();
    }

    public static boolean isValidImageUrl(String url) {
        return url != null && URLUtil.isNetworkUrl(url.trim());
    }
}

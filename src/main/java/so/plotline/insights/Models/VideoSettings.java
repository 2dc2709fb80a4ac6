/*
 * Holds playback and on-screen control settings for a video element: autoplay and looping, control
 * icon URLs, pip sizes, loader, margin, position and player buffer durations in milliseconds. Both
 * constructors start from the same defaults, and the JSON constructor then overrides them. Two
 * static helpers choose the URL to play, preferring an HLS stream over the layout's own value.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoSettings {
    public Boolean autoplay, repeat;
    public String playButtonUrl, pauseButtonUrl, muteUrl, unmuteUrl;
    public Boolean defaultMute, showMuteButton, isBackground;
    public String minimizeUrl, expandUrl, closeButtonUrl;
    public int pipWidth, minPipIconSize, maxPipIconSize, pipIconMargin;
    public int loaderSize;
    public Boolean showCloseButton;
    public int videoWidth;
    public int videoHeight;
    public String loadingLottie;
    public String hlsUrl = "";
    public String thumbnailUrl = "", posterUrl = "";
    /**
     * Left null by the no-argument constructor, and by a JSON parse that fails before the margin
     * step; otherwise it is a four-element array.
     */
    public float[] margin;
    public String position;

    // Buffer settings (ms)
    public int minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs;

    /**
     * Sets the same defaults as the JSON constructor, except that margin stays null.
     */
    public VideoSettings() {
        this.autoplay = true;
        this.repeat = true;
        this.playButtonUrl = "";
        this.pauseButtonUrl = "";
        this.muteUrl = "";
        this.unmuteUrl = "";
        this.defaultMute = false;
        this.showMuteButton = true;
        this.isBackground = false;
        this.minimizeUrl = "";
        this.expandUrl = "";
        this.closeButtonUrl = "";
        this.pipWidth = 200;
        this.minPipIconSize = 36;
        this.maxPipIconSize = 40;
        this.pipIconMargin = 10;
        this.loaderSize = 80;
        this.showCloseButton = true;
        this.videoWidth = 0;
        this.videoHeight = 0;
        this.loadingLottie="https://cdn.vendor.example/media/loading.lottie";
        this.position = "END";
        this.minBufferMs = 2000;
        this.maxBufferMs = 6000;
        this.bufferForPlaybackMs = 500;
        this.bufferForPlaybackAfterRebufferMs = 1000;
    }

    /**
     * Only a URL whose text ends exactly in .m3u8 matches, so "a.m3u8" is true while "a.m3u8?x=1"
     * or a null URL is false.
     */
    public static boolean isHlsUrl(String url) {
        return url != null && url.endsWith(".m3u8");
    }

    /**
     * Returns hlsUrl when it is non-empty, and otherwise falls back to the layout's value,
     * including when videoSettings is null.
     */
    public static String resolveVideoUrl(StepLayout layout) {
        VideoSettings settings = layout.videoSettings;
        if (settings != null && !settings.hlsUrl.isEmpty()) {
            return settings.hlsUrl;
        }
        return layout.value;
    }

    public VideoSettings(JSONObject videoSettingsJson) {
        this.autoplay = true;
        this.repeat = true;
        this.playButtonUrl = "";
        this.pauseButtonUrl = "";
        this.muteUrl = "";
        this.unmuteUrl = "";
        this.defaultMute = false;
        this.showMuteButton = true;
        this.isBackground = false;
        this.minimizeUrl = "";
        this.expandUrl = "";
        this.closeButtonUrl = "";
        this.pipWidth = 200;
        this.minPipIconSize = 36;
        this.maxPipIconSize = 40;
        this.pipIconMargin = 10;
        this.loaderSize = 80;
        this.showCloseButton = true;
        this.videoWidth = 0;
        this.videoHeight = 0;
        this.loadingLottie="https://cdn.vendor.example/media/loading.lottie";
        this.position = "END";
        this.minBufferMs = 2000;
        this.maxBufferMs = 6000;
        this.bufferForPlaybackMs = 500;
        this.bufferForPlaybackAfterRebufferMs = 1000;

        // autoplay, repeat, playButtonUrl, pauseButtonUrl and defaultMute are read with throwing
        // getters. If one of them is missing or mistyped, the catch silently stops parsing, so
        // every later key keeps its default and margin stays null.
        try {
            this.autoplay = videoSettingsJson.getBoolean("autoplay");
            this.repeat = videoSettingsJson.getBoolean("repeat");
            this.playButtonUrl = videoSettingsJson.getString("playButtonUrl");
            this.pauseButtonUrl = videoSettingsJson.getString("pauseButtonUrl");
            // Absent mute and unmute icons fall back to fixed URLs, not to the empty defaults set
            // above.
            this.muteUrl = videoSettingsJson.optString("muteUrl", "https://cdn.vendor.example/template-images/mute-button.png");
            this.unmuteUrl = videoSettingsJson.optString("unmuteUrl", "https://cdn.vendor.example/template-images/unmute-button.png");
            this.defaultMute = videoSettingsJson.getBoolean("defaultMute");
            this.showMuteButton = videoSettingsJson.optBoolean("showMuteButton", true);
            // An absent hlsUrl stays "", which resolveVideoUrl treats as having no stream.
            this.hlsUrl = videoSettingsJson.optString("hlsUrl", "");
            this.thumbnailUrl = videoSettingsJson.optString("thumbnailUrl", "");
            this.posterUrl = videoSettingsJson.optString("posterUrl", "");
            
            // The optional keys below are read only when present, but a present value of the wrong
            // type still throws and ends parsing.
            if (videoSettingsJson.has("isBackground")) {
                this.isBackground = videoSettingsJson.getBoolean("isBackground");
            }
            if (videoSettingsJson.has("minimizeUrl")) {
                this.minimizeUrl = videoSettingsJson.getString("minimizeUrl");
            }
            if (videoSettingsJson.has("expandUrl")) {
                this.expandUrl = videoSettingsJson.getString("expandUrl");
            }
            if (videoSettingsJson.has("closeButtonUrl")) {
                this.closeButtonUrl = videoSettingsJson.getString("closeButtonUrl");
            }
            if (videoSettingsJson.has("pipWidth")) {
                this.pipWidth = videoSettingsJson.getInt("pipWidth");
            }
            if (videoSettingsJson.has("minPipIconSize")) {
                this.minPipIconSize = videoSettingsJson.getInt("minPipIconSize");
            }
            if (videoSettingsJson.has("maxPipIconSize")) {
                this.maxPipIconSize = videoSettingsJson.getInt("maxPipIconSize");
            }
            if (videoSettingsJson.has("pipIconMargin")) {
                this.pipIconMargin = videoSettingsJson.getInt("pipIconMargin");
            }
            if (videoSettingsJson.has("loadingLottie")) {
                this.loadingLottie = videoSettingsJson.getString("loadingLottie");
            }
            if (videoSettingsJson.has("loaderSize")) {
                this.loaderSize = videoSettingsJson.getInt("loaderSize");
            }

            JSONArray margins = videoSettingsJson.optJSONArray("margin");
            // JSON entries overwrite this default by index, so a margin of [10, 5] yields {10, 5,
            // 0, 0}.
            this.margin = new float[]{30.0f, 15.0f, 0.0f, 0.0f};
            if (margins != null) {
                for (int i = 0; i < margins.length(); i++) {
                    this.margin[i] = (float) margins.getDouble(i);
                }
            }

            // isNull is true for an absent key as well as for a JSON null, so either case keeps
            // position at END.
            if (!videoSettingsJson.isNull("position")) {
                this.position = videoSettingsJson.optString("position", "END");
            }
            // Each buffer value falls back to the same number the constructor set; for example, an
            // absent maxBufferMs stays 6000.
            this.minBufferMs = videoSettingsJson.optInt("minBufferMs", 2000);
            this.maxBufferMs = videoSettingsJson.optInt("maxBufferMs", 6000);
            this.bufferForPlaybackMs = videoSettingsJson.optInt("bufferForPlaybackMs", 500);
            this.bufferForPlaybackAfterRebufferMs = videoSettingsJson.optInt("bufferForPlaybackAfterRebufferMs", 1000);
        } catch (JSONException ignored) {}
    }

}

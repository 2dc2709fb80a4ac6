/*
 * Parses text, border and background styling from JSON, overwriting a declared default only for
 * keys that are present, and records success in valid. A background ending in .lottie or .json is
 * flagged as LOTTIE media, and anything else as IMAGE. clone gives a shallow field copy.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class StyleSettings implements Cloneable {
    public Boolean valid = false;
    public String bgColor = "", bgImage = "", mediaType="IMAGE", bgImageFit="CENTER_CROP";
    public Integer borderSize = 0;
    public String borderColor = "";
    public Integer borderRadius = 0;
    public Float fontSize = 0.0f;
    public String fontColor = "";
    public String fontColorDark = "";
    public Float fontSpacing = 0.0f;
    public Integer fontWeight = 0;
    public Integer lineHeight = 0;

    public List<String> textDecoration = new ArrayList<>();

    public String fontFamily = "";
    public String fontURL = "";

    public Boolean shouldAnimate = false;

    public Integer numberOfLines = 0;
    public String textAlignment = "";

    /**
     * Maps a null bgImage to "" so callers can test or compare it without a null check.
     */
    public String getBgImage() {
        return this.bgImage == null ? "" : this.bgImage;
    }

    public StyleSettings(JSONObject style) {
        try {
            if (style.has("bgColor"))
                this.bgColor = style.optString("bgColor");
            if (style.has("borderSize"))
                this.borderSize = style.optInt("borderSize");
            if (style.has("borderColor"))
                this.borderColor = style.optString("borderColor");
            if (style.has("borderRadius"))
                this.borderRadius = style.optInt("borderRadius");

            if (style.has("fontSize"))
                this.fontSize = (float)style.optDouble("fontSize");

            if (style.has("fontColor"))
                this.fontColor = style.optString("fontColor");

            if (style.has("fontColorDark"))
                this.fontColorDark = style.optString("fontColorDark");

            if (style.has("fontSpacing"))
                this.fontSpacing = (float)style.optDouble("fontSpacing");

            if (style.has("fontWeight"))
                this.fontWeight = style.optInt("fontWeight");

            if (style.has("lineHeight"))
                this.lineHeight = style.optInt("lineHeight");

            // A textDecoration value that is not an array throws, and the catch marks the style
            // invalid; each entry is kept in its string form.
            if (style.has("textDecoration")) {
                JSONArray textDecorations = style.getJSONArray("textDecoration");
                this.textDecoration = new ArrayList<>();
                for (int i = 0; i < textDecorations.length(); i++)
                    this.textDecoration.add(textDecorations.optString(i));
            }

            if (style.has("fontFamily"))
                this.fontFamily = style.optString("fontFamily");

            // valid is set here, before the remaining keys, yet a non-boolean shouldAnimate still
            // throws from getBoolean and the catch resets valid to false.
            this.valid = true;

            if (style.has("fontURL")) {
                this.fontURL = style.optString("fontURL");
            }

            if (style.has("shouldAnimate") && !style.isNull("shouldAnimate"))
                this.shouldAnimate = style.getBoolean("shouldAnimate");

            if (style.has("numberOfLines") && !style.isNull("numberOfLines"))
                this.numberOfLines = style.optInt("numberOfLines");

            if (style.has("textAlignment") && !style.isNull("textAlignment"))
                this.textAlignment = style.optString("textAlignment", "");
            // Without a bgImage key the method stops here, keeping mediaType IMAGE and bgImageFit
            // CENTER_CROP.
            if (!style.has("bgImage"))
                return;

            this.bgImage = style.optString("bgImage", "");
            this.bgImageFit = style.optString("bgImageFit","CENTER_CROP");
            // For example, "intro.json" or "badge.lottie" become LOTTIE while "hero.png" stays
            // IMAGE. The suffix test is case-sensitive, so ".JSON" counts as IMAGE.
            if (this.bgImage != null && (this.bgImage.endsWith(".lottie") || this.bgImage.endsWith(".json"))) {
                this.mediaType = "LOTTIE";
            } else {
                this.mediaType = "IMAGE";
            }

        } catch (JSONException e) {
            this.valid = false;
            DebugHelper.logException(e);
        }
    }

    /**
     * Creates an all-default style with valid false. StepLayout sets valid itself when it uses
     * this constructor for a node that has no styles.
     */
    public StyleSettings() {
    }

    @Override
    public StyleSettings clone() {
        try {
            return (StyleSettings)super.clone();

        } catch (CloneNotSupportedException e) {
            DebugHelper.logException(e);
            return new StyleSettings();
        }
    }
}

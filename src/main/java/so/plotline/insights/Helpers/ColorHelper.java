/*
 * Holds process-wide styling state for rendered views in public static fields with defaults: text
 * styles, color strings and spacing arrays. Static helpers turn color strings and resources into
 * colors, tinted drawables and progress tints. setColors is an instance method that overwrites the
 * statics from a JSON config. Any key that is absent keeps its current value, so successive calls
 * layer onto earlier ones. Readers anywhere see whatever was applied last, and nothing here
 * synchronizes access.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Models.StyleSettings;

public class ColorHelper {
    /**
     * Each style is replaced as a whole by setColors when the matching key is present, never
     * merged field by field.
     */
    public static StyleSettings titleStyle = new StyleSettings();
    public static StyleSettings descriptionStyle = new StyleSettings();
    public static StyleSettings optionStyle = new StyleSettings();
    public static StyleSettings buttonStyle = new StyleSettings();

    /**
     * An empty string means unset. isValidColor rejects it, so resolveColor falls back to its
     * resource color.
     */
    public static String asteriskColor = "";
    public static String buttonBackgroundColor = "";
    public static String buttonTextColor = "";
    public static String disabledButtonBackgroundColor = "";
    public static String disabledButtonTextColor = "";

    // Spacing arrays are ordered top, right, bottom, left (dp)
    public static float[] imageMargin = new float[4];
    /**
     * Padding defaults to 16 dp on every side. imageMargin and closeButtonMargin start at zero on
     * all four sides.
     */
    public static float[] backgroundPadding = {16, 16, 16, 16};
    public static float[] titleMargin = {0, 0, 8, 0};
    public static float[] descriptionMargin = {0, 0, 8, 0};
    public static float[] progressBarMargin = {0, 0, 8, 0};
    public static float[] buttonMargin = {16, 0, 0, 0};
    /**
     * With the top, right, bottom, left order this means 12 dp vertical and 16 dp horizontal.
     */
    public static float[] buttonPadding = {12, 16, 12, 16};
    public static float[] closeButtonMargin = new float[4];
    public static float[] optionMargin = {0, 0, 8, 0};
    public static float[] optionPadding = {12, 12, 12, 12};

    /**
     * Null and empty are rejected before parsing. Otherwise validity is whatever Color.parseColor
     * accepts without throwing, such as "#RRGGBB", "#AARRGGBB" or a named color like "red".
     */
    public static boolean isValidColor(String color) {
        if (color == null || color.isEmpty()) {
            return false;
        }
        try {
            Color.parseColor(color);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @ColorInt
    public static int resolveColor(Context context, String color, @ColorRes int fallbackRes) {
        if (isValidColor(color)) {
            return Color.parseColor(color);
        }
        return ContextCompat.getColor(context, fallbackRes);
    }

    public static Drawable getTintedDrawable(Context context, @DrawableRes int drawableRes, @ColorInt int color) {
        // A resource that resolves to no drawable yields null instead of a tinted result.
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        // mutate gives this drawable its own state, so tinting does not recolor other drawables
        // loaded from the same resource. wrap lets DrawableCompat apply the tint.
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public static Drawable createBackgroundDrawable(Context context, @DrawableRes int baseRes, float cornerRadius, @ColorInt int bgColor, float borderWidth, @ColorInt int borderColor) {
        // Precondition: baseRes must resolve to a shape (GradientDrawable), or the cast fails.
        // mutate keeps the radius, color and stroke changes off other users of the resource.
        // Radius and border width arrive in dp and are converted to pixels.
        GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(context, baseRes).mutate();
        drawable.setCornerRadius(DimensionUtils.dpToPx(cornerRadius));
        drawable.setColor(bgColor);
        drawable.setStroke(DimensionUtils.dpToPx(borderWidth), borderColor);
        return drawable;
    }

    public static void setProgressColor(ProgressBar bar, @ColorInt int color) {
        // The tint applies to the progress layer only. The track is tinted separately by
        // setProgressBackgroundColor.
        bar.setProgressTintList(ColorStateList.valueOf(color));
    }

    public static void setProgressBackgroundColor(ProgressBar bar, @ColorInt int color) {
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(color));
    }

    /**
     * Each key is applied only when present. A non-object value under a style key makes
     * getJSONObject throw. That exception is logged and stops the remaining keys, while the ones
     * already applied stay in effect.
     */
    public void setColors(JSONObject colors) {
        try {
            if (colors.has("titleStyle"))
                titleStyle = new StyleSettings(colors.getJSONObject("titleStyle"));
            if (colors.has("descriptionStyle"))
                descriptionStyle = new StyleSettings(colors.getJSONObject("descriptionStyle"));
            if (colors.has("optionStyle"))
                optionStyle = new StyleSettings(colors.getJSONObject("optionStyle"));
            if (colors.has("buttonStyle"))
                buttonStyle = new StyleSettings(colors.getJSONObject("buttonStyle"));

            if (colors.has("asteriskColor"))
                asteriskColor = colors.optString("asteriskColor");
            if (colors.has("buttonBackgroundColor"))
                buttonBackgroundColor = colors.optString("buttonBackgroundColor");
            if (colors.has("buttonTextColor"))
                buttonTextColor = colors.optString("buttonTextColor");
            if (colors.has("disabledButtonBackgroundColor"))
                disabledButtonBackgroundColor = colors.optString("disabledButtonBackgroundColor");
            if (colors.has("disabledButtonTextColor"))
                disabledButtonTextColor = colors.optString("disabledButtonTextColor");

            // Spacing keys go through readSpacing, which cannot throw, so a bad spacing value only
            // leaves that one array unchanged.
            imageMargin = readSpacing(colors, "imageMargin", imageMargin);
            backgroundPadding = readSpacing(colors, "backgroundPadding", backgroundPadding);
            titleMargin = readSpacing(colors, "titleMargin", titleMargin);
            descriptionMargin = readSpacing(colors, "descriptionMargin", descriptionMargin);
            progressBarMargin = readSpacing(colors, "progressBarMargin", progressBarMargin);
            buttonMargin = readSpacing(colors, "buttonMargin", buttonMargin);
            buttonPadding = readSpacing(colors, "buttonPadding", buttonPadding);
            closeButtonMargin = readSpacing(colors, "closeButtonMargin", closeButtonMargin);
            optionMargin = readSpacing(colors, "optionMargin", optionMargin);
            optionPadding = readSpacing(colors, "optionPadding", optionPadding);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Returns current unless the key holds an array of exactly four entries. Each entry that is
     * not a number keeps that side's current value. For example, current {16,16,16,16} with
     * [8,"x",8,8] gives {8,16,8,8}, and [8,8] keeps {16,16,16,16}. A fresh array is built, so the
     * previous one is never modified in place.
     */
    private static float[] readSpacing(JSONObject colors, String key, float[] current) {
        JSONArray spacing = colors.optJSONArray(key);
        if (spacing == null || spacing.length() != 4) {
            return current;
        }
        float[] values = new float[4];
        for (int i = 0; i < 4; i++) {
            values[i] = (float) spacing.optDouble(i, current[i]);
        }
        return values;
    }
}

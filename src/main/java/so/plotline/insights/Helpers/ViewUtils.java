/*
 * Static helpers that style survey views from the shared settings on ColorHelper. Text gets the
 * title, description, option or button style for its type. Spacing arrays in dp become pixel
 * margins and padding. Question content is placed in a container; for video layouts a looping
 * Lottie loader shows first and is swapped for the question view once its resources load. Buttons
 * are recoloured for their enabled or disabled state, and empty title or description views are
 * collapsed. Every value is read from ColorHelper's static fields, so those must be set before
 * these methods run.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.util.Arrays;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Models.FontRequest;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.StyleSettings;
import so.plotline.insights.R;

public class ViewUtils {

    /**
     * Clones the shared style for the given type, so the changes below (clearing bgColor, and
     * borderColor for options) never alter ColorHelper's copy. An unrecognised type leaves s null,
     * and the method returns without touching the view. With a custom font, styling goes through
     * FlowViewBuilder.applyTextStyles with an empty StepLayout. Otherwise only the passed colour
     * and the style's text decoration are applied.
     */
    public static void setTextOfTypeMandatory(TextView tv, String content, int color, String type, boolean mandatory) {
        StyleSettings s = null;

        switch (type) {
            case "TEXT_TYPE_TITLE":
                s = ColorHelper.titleStyle.clone();
                if (mandatory) {
                    int asteriskColor = ColorHelper.resolveColor(tv.getContext(), ColorHelper.asteriskColor, R.color.plotline_asterisk_color);
                    // For mandatory titles, the asterisk is appended as font-tag markup inside the
                    // content string; an asterisk colour of 0xFFFF0000 turns "Rate us" into "Rate
                    // us<font color="#FF0000">*</font>".
                    String mandatorySymbol = ViewUtils.formatColoredText(asteriskColor, "*");
                    content = TextUtils.concat(content, mandatorySymbol).toString();
                }
                break;
            case "TEXT_TYPE_DESCRIPTION":
                s = ColorHelper.descriptionStyle.clone();
                break;
            case "TEXT_TYPE_OPTION_TEXT":
                s = ColorHelper.optionStyle.clone();
                s.borderColor = "";
                break;
            case "TEXT_TYPE_BUTTON_TEXT":
                s = ColorHelper.buttonStyle.clone();
                break;
        }

        if (s == null) return;

        // The background is cleared for every type after the switch, so none of the styles paints
        // a background behind the text.
        s.bgColor = "";

        FontRequest req = new FontRequest(s);
        if (req.hasCustomFont()) {
            FlowViewBuilder.applyTextStyles(tv.getContext(), new StepLayout(), s, tv, content, false);
        } else {
            tv.setTextColor(color);
            tv.setText(FlowViewBuilder.buildDecoratedText(s.textDecoration, content));
        }
    }

    /**
     * Same as setTextOfTypeMandatory with mandatory false, so titles never get the asterisk.
     */
    public static void setTextOfType(TextView tv, String content, int color, String type) {
        ViewUtils.setTextOfTypeMandatory(tv, content, color, type, false);
    }

    /**
     * Sizes the container to the layout's width and height in dp and paints it black. The loader
     * is set up only when loadingLottie is non-empty; in that case it becomes a centred square of
     * loaderSize dp. The repeat count is set before loading and playing so the animation loops
     * until it is hidden.
     */
    public static void applyLoaderLayout(Context ctx, LinearLayout llContent, LottieAnimationView loaderView, Question question) {
        ViewGroup.LayoutParams l = llContent.getLayoutParams();
        l.width = DimensionUtils.dpToPx(question.layout.width);
        l.height = DimensionUtils.dpToPx(question.layout.height);
        llContent.setBackgroundColor(Color.BLACK);
        llContent.setLayoutParams(l);

        if (!question.layout.videoSettings.loadingLottie.isEmpty()) {
            // Apply looping to Lottie
            loaderView.setRepeatCount(LottieDrawable.INFINITE);
            LottieLoader.load(ctx, loaderView, question.layout.videoSettings.loadingLottie);
            LinearLayout.LayoutParams loaderParams = new LinearLayout.LayoutParams(DimensionUtils.dpToPx(question.layout.videoSettings.loaderSize), DimensionUtils.dpToPx(question.layout.videoSettings.loaderSize));
            loaderParams.gravity = Gravity.CENTER;
            loaderView.setLayoutParams(loaderParams);
            loaderView.playAnimation();
        }
    }

    /**
     * A null question or layout does nothing. For VIDEO layouts the loader shows at once, and the
     * question view is built only in onResourcesLoaded. There, hiding the loader and adding the
     * view are posted through the views so both run on the UI thread's queue. Margins are applied
     * right away, not after loading. Other layouts are built and added synchronously, and margins
     * are applied only when a view was built.
     */
    public static void showQuestionContent(final Context ctx, final LinearLayout llContent, final LottieAnimationView loaderView, final Question q) {
        if (q != null && q.layout != null) {
            if (q.layout.layoutType.equals("VIDEO")) {
                applyLoaderLayout(ctx, llContent, loaderView, q);

                ResourceLoader.loadVideoResources(ctx, Arrays.asList(q.layout), new ResourceLoader.ResourceLoaderListener() {
                    @Override
                    public void onResourcesLoaded() {
                        View questionView = FlowViewBuilder.buildQuestionView(ctx, q);
                        if (questionView != null) {
                            loaderView.post(() -> loaderView.setVisibility(View.GONE));
                            llContent.post(() -> llContent.addView(questionView));
                        }
                    }
                });

                if (llContent != null) {
                    ViewUtils.applyMargins(llContent, ColorHelper.imageMargin);
                }
            } else {
                View questionView = FlowViewBuilder.buildQuestionView(ctx, q);

                if (questionView != null) {
                    llContent.addView(questionView);
                    ViewUtils.applyMargins(llContent, ColorHelper.imageMargin);
                }
            }
        }
    }

    /**
     * Each argument may be null and is then skipped, so callers can pass null for parts a layout
     * does not have. Margin and padding arrays come from ColorHelper's static fields.
     */
    public static void applyQuestionStyles(View question, View qtitleView, View qdescTV, View rowPercentOfHeader, View mbNext, View closeButton, View imageView) {
        // Background
        if (question != null)
            ViewUtils.applyPadding(question, ColorHelper.backgroundPadding);

        // Title
        if (qtitleView != null)
            ViewUtils.applyMargins(qtitleView, ColorHelper.titleMargin);

        // Description
        if (qdescTV != null)
            ViewUtils.applyMargins(qdescTV, ColorHelper.descriptionMargin);

        // Progress bar
        if (rowPercentOfHeader != null)
            ViewUtils.applyMargins(rowPercentOfHeader, ColorHelper.progressBarMargin);

        // Next button
        if (mbNext != null) {
            ViewUtils.applyMargins(mbNext, ColorHelper.buttonMargin);
            ViewUtils.applyPadding(mbNext, ColorHelper.buttonPadding);
        }

        // Close button
        if (closeButton != null) {
            ViewUtils.applyMargins(closeButton, ColorHelper.closeButtonMargin);
        }

        // Image
        if (imageView != null) {
            ViewUtils.applyMargins(imageView, ColorHelper.imageMargin);
        }
    }

    /**
     * Collapses the view to 0 height and removes its margins
     *
     * @param v TextView to be collapsed
     */
    public static void collapseView(TextView v) {
        // Any exception, such as a null view, is logged instead of thrown, so collapsing never
        // interrupts the caller.
        try {
            v.setHeight(0);
            ViewUtils.applyMargins(v, new float[]{0, 0, 0, 0});
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Dropdown options receive only margins, so their own padding stays as it is.
     */
    public static void applyOptionStyle(View v, boolean isDropdown) {
        if (v == null) return;

        try {
            ViewUtils.applyMargins(v, ColorHelper.optionMargin);

            if (!isDropdown) {
                ViewUtils.applyPadding(v, ColorHelper.optionPadding);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // Spacing arrays are ordered top, right, bottom, left
    public static void applyMargins(View v, float[] margins) {
        if (v == null) return;

        try {
            // The cast fails if the parent's layout params do not support margins, and params can
            // be null. Both cases are caught and logged, leaving the view unchanged. setMargins
            // takes left, top, right, bottom, hence the 3, 0, 1, 2 order: {8, 16, 8, 4} gives left
            // 4, top 8, right 16, bottom 8.
            ViewGroup.MarginLayoutParams l = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            l.setMargins(
                    DimensionUtils.dpToPx(margins[3]),
                    DimensionUtils.dpToPx(margins[0]),
                    DimensionUtils.dpToPx(margins[1]),
                    DimensionUtils.dpToPx(margins[2]));
            // The params are set back on the view so it requests a new layout with the margins.
            v.setLayoutParams(l);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Uses the same top, right, bottom, left reordering as applyMargins but has no try, so a null
     * array or one shorter than four throws to the caller.
     */
    public static void applyPadding(View v, float[] padding) {
        if (v == null) return;

        v.setPadding(
                DimensionUtils.dpToPx(padding[3]),
                DimensionUtils.dpToPx(padding[0]),
                DimensionUtils.dpToPx(padding[1]),
                DimensionUtils.dpToPx(padding[2]));
    }

    /**
     * Expects title and description to be non-null strings; only empty ones are collapsed.
     */
    public static void hideEmptyTexts(Question question, TextView title, TextView body) {
        if (question == null) return;

        // Remove if TextView is empty to allow resizing height to be wrap content
        if (question.title.isEmpty()) {
            ViewUtils.collapseView(title);
        }
        if (question.description.isEmpty()) {
            ViewUtils.collapseView(body);
        }
    }

    /**
     * Starts from the enabled colours and replaces both when disabled. The background drawable is
     * rebuilt on every call, using the shared button border radius. A null Boolean throws when it
     * is unboxed at setEnabled.
     */
    public static void setButtonEnabled(TextView button, Boolean enabled) {
        button.setEnabled(enabled);

        int bgColor = ColorHelper.resolveColor(button.getContext(), ColorHelper.buttonBackgroundColor, R.color.plotline_button_background);
        int fgColor = ColorHelper.resolveColor(button.getContext(), ColorHelper.buttonTextColor, R.color.plotline_button_text);

        if (!enabled) {
            bgColor = ColorHelper.resolveColor(button.getContext(), ColorHelper.disabledButtonBackgroundColor, R.color.plotline_disabled_button_background);
            fgColor = ColorHelper.resolveColor(button.getContext(), ColorHelper.disabledButtonTextColor, R.color.plotline_disabled_button_text);
        }
        Drawable d = ColorHelper.createBackgroundDrawable(button.getContext(), R.drawable.plotline_button_black,
                ColorHelper.buttonStyle.borderRadius, bgColor,0, 0);
        button.setBackground(d);

        button.setTextColor(fgColor);
    }


    public static String formatColoredText(@ColorInt int color, String originalText) {
        // The mask drops the alpha byte and keeps six RGB hex digits, so 0x80123456 becomes
        // "#123456".
        String cssColor = String.format("#%06X",  (0xFFFFFF & color));
        return "<font color=\"" + cssColor + "\">" + originalText + "</font>";
    }
}

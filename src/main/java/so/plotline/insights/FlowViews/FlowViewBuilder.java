/*
 * Turns a StepLayout tree into Android views by recursing through buildLayout, which switches on
 * each node's layoutType and builds one matching view. Containers, grids, carousels and video
 * overlays build their children first and then wrap them. Shared helpers apply the node's size,
 * margins, padding and text styles. Clicks are forwarded to the ActionListener with the step id
 * and the node's onAction fields. Any node that cannot be built returns null, and a parent with a
 * null child also returns null, so one failure removes the whole tree. The collect* methods walk
 * the same tree, through children and canvas elements, to gather the URLs, fonts, video layouts,
 * web views and liquid tags it refers to.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.LineHeightSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import so.plotline.insights.Database.AttributeData;
import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.FlowViews.Carousel.PlotlineCarousel;
import so.plotline.insights.FlowViews.Overlay.OverlayView;
import so.plotline.insights.FlowViews.Stories.VideoDepthListener;
import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Helpers.AssetFontDelegate;
import so.plotline.insights.Helpers.ClickEffect;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.FontLoader;
import so.plotline.insights.Helpers.LottieLoader;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Models.AnimationSettings;
import so.plotline.insights.Models.CanvasElement;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FontRequest;
import so.plotline.insights.Models.GridSettings;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.StyleSettings;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.PlotlineFlowController.ActionListener;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.AttributeTask;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Has only static methods and no fields, so every call works on its own arguments and shares no
 * state except through the Plotline singleton and the StepLayout objects it is given.
 */
public class FlowViewBuilder {
    /**
     * Entry point for a whole step: builds step.layout as its root. The check step.layout ==
     * stepLayout in the CONTAINER case recognises this root and adds the close button there. step
     * must not be null; the trace log allows for null, but the line after it reads step.layout
     * directly.
     */
    public static View buildContentView(Context context, FlowStep step, ActionListener actionListener) {
        DebugHelper.log("[PL_TRACE] buildContentView entry stepId=" + (step != null ? step.stepId : "null")
                + " layoutType=" + (step != null && step.layout != null ? step.layout.layoutType : "null"));
        StepLayout layoutSettings = step.layout;

        try {
            // Every view below is created with this themed context, so the plotline_modal theme
            // supplies the default attributes for text views, cards and buttons.
            Context themedContext = new ContextThemeWrapper(context, R.style.plotline_modal);
            View view = buildLayout(themedContext, layoutSettings, step, actionListener, false);
            DebugHelper.log("[PL_TRACE] buildContentView result stepId=" + step.stepId
                    + " view=" + (view == null ? "NULL (render will not show)" : view.getClass().getSimpleName()));
            return view;
        } catch (Throwable t) {
            // Classes stripped by R8 throw on instantiation; log and return null instead of crashing
            DebugHelper.log("[PL_TRACE] buildContentView THREW "
                    + t.getClass().getName() + ": " + t.getMessage()
                    + " (likely R8-stripped class) stepId=" + step.stepId);
            DebugHelper.logException(t);
            return null;
        }
    }

    /**
     * Caps a requested height at the limit DimensionUtils.getMaxHeight reports and leaves smaller
     * values as they are. For example, if the limit is 600, a request of 800 gives 600 and a
     * request of 200 stays 200. The sentinel -1 is below any positive limit, so it passes through
     * unchanged and applySize later reads it as MATCH_PARENT. A null givenHeight throws when it is
     * unboxed for the comparison.
     */
    public static Float clampHeight(Context context, Float givenHeight) {
        Float maxHeight = DimensionUtils.getMaxHeight(context, 0);
        if (givenHeight > maxHeight) {
            return maxHeight;
        }
        return givenHeight;
    }

    /**
     * Same capping as clampHeight, applied to the width limit from DimensionUtils.getMaxWidth; -1
     * and 0 pass through unchanged.
     */
    public static Float clampWidth(Context context, Float givenWidth) {
        Float maxWidth = DimensionUtils.getMaxWidth(context, 0);
        if (givenWidth > maxWidth) {
            return maxWidth;
        }
        return givenWidth;
    }

    /**
     * Builds a view only for a question that carries a layout and has no questionType; every other
     * question gives null. It uses an empty FlowStep, so liquid tags are filled from that step's
     * attributeValues. The listener is null, so every click handler in the tree does nothing.
     */
    public static View buildQuestionView(Context context, Question question) {
        if (question.layout != null && question.questionType == null) {
            return buildLayout(context, question.layout, new FlowStep(), null, false);
        } else {
            return null;
        }
    }

    // Main function that builds all layouts and returns one View
    // isFrameLayout selects FrameLayout params, used for views placed over a video
    public static View buildLayout(Context context, StepLayout stepLayout, FlowStep step, ActionListener actionListener, boolean isFrameLayout) {
        // Passes shouldDismiss = true, which becomes the fallback dismiss flag for buttons, images
        // and videos that have no onAction.requireDismiss of their own.
        return buildLayout(context,stepLayout, step, actionListener, isFrameLayout, true);
    }

    // Main function that builds all layouts and returns one View
    // isFrameLayout selects FrameLayout params, used for views placed over a video
    public static View buildLayout(Context context, StepLayout stepLayout, FlowStep step, ActionListener actionListener, boolean isFrameLayout, boolean shouldDismiss) {
        // Builds one node and, through recursion, all of its children. It returns null when the
        // node or any required child cannot be built. isFrameLayout affects only the CONTAINER
        // case and is set to true only for a video overlay; shouldDismiss is passed down unchanged
        // to children and carousel pages.
        StyleSettings styleSettings = stepLayout.styles;
        View view;
        DebugHelper.log("[PL_TRACE] buildLayout layoutType=" + stepLayout.layoutType);
        // A string switch throws NullPointerException when layoutType is null. An unknown type
        // reaches the default branch and gives null.
        switch (stepLayout.layoutType) {
            case "CONTAINER":
                MaterialCardView materialCardView = new MaterialCardView(context);
                LinearLayout containerLayout = new LinearLayout(context);

                LinearLayout.LayoutParams containerParams;
                containerParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The card's params must match its parent: LinearLayout, or FrameLayout when nested in one
                ViewGroup.LayoutParams params;
                if (!isFrameLayout) {
                    params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.layoutWeight);
                } else {
                    params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                }
                // Padding here, and margins below
                containerLayout.setPadding(DimensionUtils.dpToPx(stepLayout.padding[3]), DimensionUtils.dpToPx(stepLayout.padding[0]), DimensionUtils.dpToPx(stepLayout.padding[1]), DimensionUtils.dpToPx(stepLayout.padding[2]));
                containerLayout.setLayoutParams(containerParams);
                containerLayout.setOrientation(parseOrientation(stepLayout.layoutDirection));
                containerLayout.setGravity(parseGravity(stepLayout.alignX));

                // Children are always built with isFrameLayout false because their parent is the
                // LinearLayout created here, so they need LinearLayout params.
                for (StepLayout childLayout: stepLayout.children) {
                    View childView = buildLayout(context, childLayout, step, actionListener, false, shouldDismiss);
                    if (childView == null) {
                        DebugHelper.log("[PL_TRACE] CONTAINER return null: child buildLayout returned null layoutType="
                                + childLayout.layoutType);
                        // A single child that cannot be built makes the whole container null. The
                        // same null then moves up through every enclosing container to
                        // buildContentView.
                        return null;
                    }
                    // Give each child an equal weight and its own margins
                    if (stepLayout.distribution.equals(StepLayout.EQUAL_TEXT)) {
                        LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(
                                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        // These new params replace the ones the child's own builder attached,
                        // along with the margins already set on them, so the child's margins are
                        // set again here in the same top, right, bottom, left order.
                        childParams.setMargins(DimensionUtils.dpToPx(childLayout.margin[3]), DimensionUtils.dpToPx(childLayout.margin[0]), DimensionUtils.dpToPx(childLayout.margin[1]), DimensionUtils.dpToPx(childLayout.margin[2]));
                        childView.setLayoutParams(childParams);
                    }
                    containerLayout.addView(childView);
                }
                // The size goes on the inner LinearLayout. The -1 checks below set MATCH_PARENT
                // separately on the card's params, so a full-size container fills its parent at
                // both levels.
                applySize(containerLayout, clampWidth(context, stepLayout.width), clampHeight(context, stepLayout.height));
                if (stepLayout.width == -1) {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                if (stepLayout.height == -1) {
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                // When there is a background image, the content is nested as LinearLayout >
                // FrameLayout > containerLayout, and loadBackground draws the media into the
                // FrameLayout behind the content.
                if (!styleSettings.getBgImage().isEmpty()) {
                    LinearLayout linearLayout = new LinearLayout(context);
                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    FrameLayout frameLayout = new FrameLayout(context);
                    frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    if (!stepLayout.styles.getBgImage().isEmpty()) {
                        ImageView.ScaleType scaleType = DimensionUtils.getScaleType(stepLayout.styles);
                        DimensionUtils.loadBackground(
                                context,
                                frameLayout,
                                stepLayout.styles.bgImage,
                                scaleType,
                                stepLayout.styles.mediaType,
                                stepLayout.width,
                                stepLayout.height
                        );
                    }
                    frameLayout.addView(containerLayout);
                    linearLayout.addView(frameLayout);
                    // From here on, containerLayout refers to the outer wrapper, so the background
                    // colour below and the card's child are both the wrapper rather than the
                    // padded content layout.
                    containerLayout = linearLayout;
                }
                if (ColorHelper.isValidColor(styleSettings.bgColor)) {
                    containerLayout.setBackgroundColor(Color.parseColor(styleSettings.bgColor));
                }
                materialCardView.setLayoutParams(params);
                // The card is made transparent and, further down, given zero elevation, so only
                // the container's own colour, radius and stroke are visible.
                materialCardView.setCardBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                // params has the static type ViewGroup.LayoutParams, so the margins-only overload
                // runs. Margins are set only when params is a LinearLayout.LayoutParams, which
                // means a container built for a video overlay gets no margins here; its padding
                // was already set on the inner layout.
                applyMargins(materialCardView, params, stepLayout);
                materialCardView.addView(containerLayout);
                if (styleSettings.borderRadius != null) {
                    materialCardView.setRadius(DimensionUtils.dpToPx(styleSettings.borderRadius));
                }
                if (styleSettings.borderSize != null) {
                    materialCardView.setStrokeWidth(DimensionUtils.dpToPx(styleSettings.borderSize));
                }
                if (ColorHelper.isValidColor(styleSettings.borderColor)) {
                    materialCardView.setStrokeColor(Color.parseColor(styleSettings.borderColor));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    materialCardView.setCardElevation(0);
                }

                // The close button is added only to the root layout of a step that asks for one;
                // the reference check excludes nested containers that share the same step.
                if (step != null && step.showCloseButton && step.layout == stepLayout) {
                    // Add Close button
                    ImageView closeBtn = new ImageView(context);
                    closeBtn.setImageResource(R.drawable.plotline_ic_close);
                    if (ColorHelper.isValidColor(step.closeButtonColor)) {
                        closeBtn.setImageDrawable(ColorHelper.getTintedDrawable(context, R.drawable.plotline_ic_close, Color.parseColor(step.closeButtonColor)));
                    }
                    closeBtn.setAdjustViewBounds(true);
                    closeBtn.setScaleType(ImageView.ScaleType.FIT_XY);

                    MaterialCardView closeBtnWrapper = new MaterialCardView(context);
                    closeBtnWrapper.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                    closeBtnWrapper.setRadius(360);

                    // The wrapper's side is the icon size plus the padding on both sides. For
                    // example, closeButtonSize 16 and closeButtonPadding 4 give 16 + 4 * 2 = 24,
                    // passed through dpToPx, and the content padding leaves the 16 for the icon.
                    FrameLayout.LayoutParams closeBtnParams = new FrameLayout.LayoutParams(DimensionUtils.dpToPx(step.closeButtonSize + step.closeButtonPadding * 2), DimensionUtils.dpToPx(step.closeButtonSize + step.closeButtonPadding * 2));
                    closeBtnWrapper.setContentPadding(DimensionUtils.dpToPx(step.closeButtonPadding), DimensionUtils.dpToPx(step.closeButtonPadding), DimensionUtils.dpToPx(step.closeButtonPadding), DimensionUtils.dpToPx(step.closeButtonPadding));
                    // Gravity.END places the button at the end edge, because the card lays its
                    // children out as a FrameLayout.
                    closeBtnParams.gravity = Gravity.END;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        closeBtnWrapper.setElevation(0);
                    }
                    closeBtnWrapper.setLayoutParams(closeBtnParams);
                    closeBtnWrapper.addView(closeBtn);
                    // Closing sends no action, effect, target or platform, and passes true for
                    // both the dismiss and isDismissed flags.
                    closeBtnWrapper.setOnClickListener(close -> {
                        if (actionListener != null) {
                            actionListener.onAction(step.stepId, null, null, null, null, true, true);
                        }
                    });
                    materialCardView.addView(closeBtnWrapper);
                }
                // stepLayout.onAction must not be null here. The card becomes clickable only when
                // both action and effect are non-empty, and a missing requireDismiss defaults to
                // false, unlike the true default for LOTTIE and the shouldDismiss default for
                // BUTTON.
                if (!stepLayout.onAction.action.isEmpty() && !stepLayout.onAction.effect.isEmpty()) {
                    materialCardView.setOnClickListener(v -> {
                        if (actionListener != null) {
                            actionListener.onAction(step.stepId, stepLayout.onAction.action, stepLayout.onAction.effect, stepLayout.onAction.target, stepLayout.onAction.platform, stepLayout.onAction.requireDismiss != null ? stepLayout.onAction.requireDismiss : false, stepLayout.onAction.isDismissed != null ? stepLayout.onAction.isDismissed : false);
                        }
                    });
                }
                return materialCardView;
            case "BUTTON":
                TextView button;
                // The legacy-material flag selects AppCompatTextView instead of MaterialTextView.
                // Both are TextViews, so the styling code below does not need to know which one
                // was created.
                if (!Plotline.getInstance().getShouldUseLegacyMaterial()){
                    button = new MaterialTextView(context);
                }
                else {
                    button = new AppCompatTextView(context);
                }
                LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.layoutWeight);
                button.setLayoutParams(btnParams);
                // setExplicitWidth makes applySize set width 0 when no positive width is given, so
                // the layout weight decides the button's width.
                applySize(button, clampWidth(context, stepLayout.width), clampHeight(context, stepLayout.height), stepLayout.setExplicitWidth);
                String buttonLabel = applyLiquid(stepLayout.value, step);
                // A label that comes back null from liquid replacement cancels the button, and
                // with it every container that holds it.
                if (buttonLabel == null) {
                    DebugHelper.log("[PL_TRACE] BUTTON return null: liquid-replaced button text is null");
                    return null;
                }
                // The animated path needs API 21 or higher; on older devices, or when
                // shouldAnimate is false, the label is styled and set without animation.
                if (styleSettings.shouldAnimate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    PlotlineUtils.animateStyledText(context, stepLayout, styleSettings, button, buttonLabel);
                } else {
                    FlowViewBuilder.applyTextStyles(context, stepLayout, styleSettings, button, buttonLabel, false);
                }

                // applyTextStyles has already set gravity from alignX. For full-width buttons this
                // replaces it with the textAlignment value; an unknown value keeps CENTER.
                if (stepLayout.width == -1 && styleSettings.textAlignment != null && !styleSettings.textAlignment.isEmpty()) {
                    int buttonGravity = Gravity.CENTER;
                    switch (styleSettings.textAlignment) {
                        case "START":
                            buttonGravity = Gravity.START | Gravity.CENTER_VERTICAL;
                            break;
                        case "MID":
                            buttonGravity = Gravity.CENTER;
                            break;
                        case "END":
                            buttonGravity = Gravity.END | Gravity.CENTER_VERTICAL;
                            break;
                    }
                    button.setGravity(buttonGravity);

                }

                // btnParams has the static type LinearLayout.LayoutParams, so this overload sets
                // both the margins and the button's padding.
                applyMargins(button, btnParams, stepLayout);
                // btnParams is the same object already attached to the button, so changing it here
                // still takes effect when the view is first laid out.
                btnParams.gravity = parseGravity(stepLayout.alignX);
                // Click effects
                AnimationSettings animationSettings = stepLayout.animationSettings;
                ClickEffect clickEffect = null;
                // A null clickEffect means the click runs the action at once; otherwise the effect
                // is given the runnable to run.
                if (animationSettings.enabled) {
                    clickEffect = ClickEffect.forType(animationSettings.type);
                }

                // Without an onAction the button still reports the click, with empty action fields
                // and the inherited shouldDismiss flag, so a plain button can move the flow
                // forward or dismiss it.
                if (stepLayout.onAction == null) {
                    ClickEffect finalClickEffect = clickEffect;
                    button.setOnClickListener(v -> {
                        Runnable onClickRunnable = () -> {
                            if (actionListener != null) {
                                actionListener.onAction(step.stepId, null, null, null, null, shouldDismiss, false);
                            }
                        };
                        if (finalClickEffect != null) {
                            finalClickEffect.play(v, styleSettings, animationSettings, onClickRunnable);
                        } else {
                            onClickRunnable.run();
                        }
                    });
                } else {
                    ClickEffect finalClickEffect = clickEffect;
                    button.setOnClickListener(v -> {
                        Runnable onClickRunnable = () -> {
                            if (actionListener != null) {
                                // When requireDismiss is not set, the inherited shouldDismiss is
                                // used; when isDismissed is not set, false is used.
                                actionListener.onAction(step.stepId, stepLayout.onAction.action, stepLayout.onAction.effect, stepLayout.onAction.target, stepLayout.onAction.platform, stepLayout.onAction.requireDismiss != null ? stepLayout.onAction.requireDismiss : shouldDismiss, stepLayout.onAction.isDismissed != null ? stepLayout.onAction.isDismissed : false);
                            }
                        };
                        if (finalClickEffect != null) {
                            finalClickEffect.play(v, styleSettings, animationSettings, onClickRunnable);
                        } else {
                            onClickRunnable.run();
                        }
                    });
                }
                return button;
            case "TEXT":
                TextView textView;
                if (!Plotline.getInstance().getShouldUseLegacyMaterial()){
                    textView = new MaterialTextView(context);
                }
                else {
                    textView = new AppCompatTextView(context);
                }
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.layoutWeight);
                textView.setLayoutParams(textParams);
                applySize(textView, clampWidth(context, stepLayout.width), clampHeight(context, stepLayout.height), stepLayout.setExplicitWidth);
                // Text goes through the same liquid replacement as button labels, and a null
                // result likewise cancels the node.
                String text = applyLiquid(stepLayout.value, step);
                if (text == null) {
                    DebugHelper.log("[PL_TRACE] TEXT return null: liquid-replaced label text is null");
                    return null;
                }
                applyTextStyles(context, stepLayout, styleSettings, textView, text, false);
                applyMargins(textView, textParams, stepLayout);
                // TEXT nodes get no click listener, so taps on plain text do not reach the
                // ActionListener.
                return textView;
            case "REWARD":
                DebugHelper.log("[PL_TRACE] instantiate REWARD view");
                FrameLayout rewardWrapper;
                LinearLayout.LayoutParams rewardParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.layoutWeight);
                rewardParams.gravity = parseGravity(stepLayout.alignX);
                // FlowPairView.create may return null. In that case the code falls through to
                // LOTTIE and treats stepLayout.value as an animation source.
                rewardWrapper = FlowPairView.create(context, stepLayout, step, actionListener);
                if (rewardWrapper == null) {
                    DebugHelper.log("[PL_TRACE] REWARD: FlowPairView.create returned null (falls through to LOTTIE case)");
                } else {
                    rewardWrapper.setLayoutParams(rewardParams);
                    applyMargins(rewardWrapper, rewardParams, stepLayout);
                    applySize(rewardWrapper, clampWidth(context, stepLayout.width), clampHeight(context, stepLayout.height));
                    return rewardWrapper;
                }
                // Without a reward element, falls through to LOTTIE
            case "LOTTIE":
                DebugHelper.log("[PL_TRACE] instantiate LOTTIE view");
                // With no animation source there is nothing to play, so the node is dropped and
                // its parents return null too.
                if (stepLayout.value == null || stepLayout.value.isEmpty()) {
                    DebugHelper.log("[PL_TRACE] LOTTIE return null: empty lottie value/url");
                    return null;
                }
                view = null;
                try {
                    view = new LottieAnimationView(context);
                } catch (Throwable t) {
                    DebugHelper.log("[PL_TRACE] LottieAnimationView instantiation THREW "
                            + t.getClass().getName() + ": " + t.getMessage()
                            + " (likely R8-stripped class)");
                    DebugHelper.logException(t);
                    return null;
                }
                try {
                    // A failure while setting the asset font delegate is only logged; the
                    // animation is still built with default fonts.
                    if (stepLayout.lottieSettings != null && stepLayout.lottieSettings.useAssetFonts) {
                        ((LottieAnimationView) view).setFontAssetDelegate(new AssetFontDelegate(context.getAssets()));
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                // A composition already held by LottieLoader is set directly; otherwise
                // LottieLoader.load fetches it for this view.
                LottieComposition lottieComposition = LottieLoader.getInstance().getComposition(stepLayout.value);
                ((LottieAnimationView) view).setAdjustViewBounds(true);
                if (lottieComposition != null) {
                    ((LottieAnimationView) view).setComposition(lottieComposition);
                } else {
                    LottieLoader.load(context, ((LottieAnimationView) view), stepLayout.value);
                }
                // The Boolean check makes a null loop value mean play once.
                if (stepLayout.lottieSettings.loop != null && stepLayout.lottieSettings.loop) {
                    ((LottieAnimationView) view).setRepeatCount(LottieDrawable.INFINITE);
                }
                ((LottieAnimationView) view).setSpeed(stepLayout.lottieSettings.speed);
                LinearLayout.LayoutParams lottieParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.layoutWeight);
                view.setLayoutParams(lottieParams);

                applySize(view, clampWidth(context, stepLayout.width), clampHeight(context, stepLayout.height));
                applyMargins(view, lottieParams, stepLayout);
                lottieParams.gravity = parseGravity(stepLayout.alignX);
                // Play the animation
                ((LottieAnimationView) view).playAnimation();

                // Click Action
                view.setOnClickListener(v -> {
                    // A click is ignored when the effect is "NONE". A missing requireDismiss
                    // defaults to true for animations.
                    if (actionListener != null && !Objects.equals(stepLayout.onAction.effect, "NONE")) {
                        actionListener.onAction(step.stepId,
                                stepLayout.onAction.action,
                                stepLayout.onAction.effect,
                                stepLayout.onAction.target,
                                stepLayout.onAction.platform,
                                stepLayout.onAction.requireDismiss != null ? stepLayout.onAction.requireDismiss : true,
                                stepLayout.onAction.isDismissed != null ? stepLayout.onAction.isDismissed : false);
                    }
                });
                return view;
            case "IMAGE":
                DebugHelper.log("[PL_TRACE] instantiate IMAGE view");
                // The image keeps FIT_XY scaling, so it stretches to the exact bounds given by
                // applySize.
                ImageView imageView = new ImageView(context);
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.layoutWeight);
                imageParams.gravity = parseGravity(stepLayout.alignX);
                imageView.setLayoutParams(imageParams);
                applyMargins(imageView, imageParams, stepLayout);
                applySize(imageView, clampWidth(context, stepLayout.width), clampHeight(context, stepLayout.height));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // When either dimension is 0, that side stays WRAP_CONTENT, and adjustViewBounds
                // lets it follow the image's aspect ratio instead of collapsing.
                if (stepLayout.width == 0 || stepLayout.height == 0) {
                    imageView.setAdjustViewBounds(true);
                }
                if (ColorHelper.isValidColor(styleSettings.bgColor)) {
                    imageView.setBackgroundColor(Color.parseColor(styleSettings.bgColor));
                }
                DimensionUtils.loadImage(stepLayout.value, context, imageView);
                AnimationSettings animSettings = stepLayout.animationSettings;
                ClickEffect imgClickEffect = null;
                if (animSettings.enabled) {
                    imgClickEffect = ClickEffect.forType(animSettings.type);
                }
                ClickEffect finalImgClickEffect = imgClickEffect;
                // The listener is attached even when there is no action. stepLayout.onAction must
                // not be null at click time, and effect "NONE" skips both the click effect and the
                // action.
                imageView.setOnClickListener(v -> {
                    if (actionListener != null && !Objects.equals(stepLayout.onAction.effect, "NONE")) {
                        Runnable imgOnClickRunnable = () -> {
                            actionListener.onAction(step.stepId,
                                    stepLayout.onAction.action,
                                    stepLayout.onAction.effect,
                                    stepLayout.onAction.target,
                                    stepLayout.onAction.platform,
                                    stepLayout.onAction.requireDismiss != null ? stepLayout.onAction.requireDismiss : shouldDismiss,
                                    stepLayout.onAction.isDismissed != null ? stepLayout.onAction.isDismissed : false);
                        };
                        if (finalImgClickEffect != null) {
                            finalImgClickEffect.play(v, styleSettings, animSettings, imgOnClickRunnable);
                        } else {
                            imgOnClickRunnable.run();
                        }
                    }
                });
                // Canvas elements are drawn over the image through an OverlayView that gets the
                // same listener and step, so its elements can send actions.
                if (stepLayout.canvasElements != null && stepLayout.canvasElements.size() > 0) {
                    OverlayView imageOverlayView = OverlayView.wrap(imageView);
                    if (imageOverlayView == null) {
                        DebugHelper.log("[PL_TRACE] IMAGE: OverlayView.wrap returned null, falling back to bare imageView");
                        // If wrapping fails, the plain image is returned and the canvas elements
                        // are dropped rather than failing the node.
                        return imageView;
                    }
                    imageOverlayView.setActionListener(actionListener);
                    imageOverlayView.setFlowStep(step);
                    for (CanvasElement element: stepLayout.canvasElements) {
                        imageOverlayView.addElement(element);
                    }
                    return imageOverlayView;
                } else {
                    return imageView;
                }
            case "GRID":
                // Grid cells are placed by buildGrid; the card here only adds margins and a
                // transparent, flat frame.
                LinearLayout gridRoot = buildGrid(context, step, stepLayout, actionListener, styleSettings, false);
                if (gridRoot == null) {
                    DebugHelper.log("[PL_TRACE] GRID return null: buildGrid returned null");
                    return null;
                }
                MaterialCardView materialCardViewGrid = new MaterialCardView(context);

                // A grid fills its parent's width by default, unlike the WRAP_CONTENT default of
                // the other node types; height -1 switches the height to MATCH_PARENT as well.
                LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                materialCardViewGrid.setLayoutParams(gridParams);
                materialCardViewGrid.setCardBackgroundColor(context.getResources().getColor(android.R.color.transparent));

                if (stepLayout.width == -1) {
                    gridParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                }
                if (stepLayout.height == -1) {
                    gridParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                }

                // Margins only; the grid itself carries the padding
                applyMargins(materialCardViewGrid, (ViewGroup.LayoutParams) gridParams, stepLayout);
                materialCardViewGrid.addView(gridRoot);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    materialCardViewGrid.setCardElevation(0);
                }

                return materialCardViewGrid;

            case "HORIZONTALSCROLL":
                // useColumnWidth = true makes buildGrid give each cell a fixed size and put the
                // layout's side margins on the first and last cells, so they scroll with the
                // content.
                LinearLayout gridInsideScroll = buildGrid(context, step, stepLayout, actionListener, styleSettings, true);
                if (gridInsideScroll == null) {
                    DebugHelper.log("[PL_TRACE] HORIZONTALSCROLL return null: buildGrid returned null");
                    return null;
                }
                HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
                // Hiding the scroll bar changes only how the view looks; scrolling still works.
                horizontalScrollView.setHorizontalScrollBarEnabled(false);

                LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // Only top and bottom margins go on the scroll view; the left and right margins
                // were moved onto the outer cells inside.
                scrollParams.setMargins( 0, DimensionUtils.dpToPx(stepLayout.margin[0]),
                        0, DimensionUtils.dpToPx(stepLayout.margin[2])
                );

                if (stepLayout.width == -1) {
                    scrollParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                }
                if (stepLayout.height == -1) {
                    scrollParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                }

                horizontalScrollView.setLayoutParams(scrollParams);
                horizontalScrollView.addView(gridInsideScroll);
                return horizontalScrollView;
            case "CAROUSEL":
                DebugHelper.log("[PL_TRACE] instantiate CAROUSEL view");
                // Carousels are not built under legacy material, and the null result removes any
                // container that holds one.
                if (Plotline.getInstance().getShouldUseLegacyMaterial()){
                    DebugHelper.log("[PL_TRACE] CAROUSEL return null: shouldUseLegacyMaterial=true");
                    return null;
                }
                List<View> carouselItems = new ArrayList<>();
                int numberOfPages = stepLayout.children.size();
                if (numberOfPages < 1) {
                    DebugHelper.log("[PL_TRACE] CAROUSEL return null: no pages (layouts empty)");
                    return null;
                }
                // Each page is built in full before the carousel is created, and the first page
                // that fails cancels the whole carousel.
                for (int i = 0; i < numberOfPages; i++) {
                    View item = buildLayout(context, stepLayout.children.get(i), step, actionListener, false, shouldDismiss);
                    if (item == null) {
                        DebugHelper.log("[PL_TRACE] CAROUSEL return null: page " + i + " buildLayout returned null");
                        return null;
                    }
                    carouselItems.add(item);
                }
                PlotlineCarousel carousel;
                try {
                    carousel = new PlotlineCarousel(context, stepLayout, carouselItems, step, actionListener, isFrameLayout, shouldDismiss);
                } catch (Throwable t) {
                    DebugHelper.log("[PL_TRACE] PlotlineCarousel instantiation THREW "
                            + t.getClass().getName() + ": " + t.getMessage()
                            + " (likely R8-stripped class)");
                    DebugHelper.logException(t);
                    return null;
                }
                carousel.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.layoutWeight));
                // The carousel gets no margins, so each side's margin is added to its padding. For
                // example, margin top 8 and padding top 4 give a top padding of dpToPx(12).
                carousel.setPadding(DimensionUtils.dpToPx(stepLayout.margin[3] + stepLayout.padding[3]), DimensionUtils.dpToPx(stepLayout.margin[0] + stepLayout.padding[0]), DimensionUtils.dpToPx(stepLayout.margin[1] + stepLayout.padding[1]), DimensionUtils.dpToPx(stepLayout.margin[2] + stepLayout.padding[2]));
                applySize(carousel, clampWidth(context, stepLayout.width), clampHeight(context, stepLayout.height));
                return carousel;
            case "SHAPEABLEIMAGE":
                DebugHelper.log("[PL_TRACE] instantiate SHAPEABLEIMAGE view");
                // ShapeableImageView is a Material component, so legacy mode gives null here just
                // as it does for carousels.
                if (Plotline.getInstance().getShouldUseLegacyMaterial()){
                    DebugHelper.log("[PL_TRACE] SHAPEABLEIMAGE return null: shouldUseLegacyMaterial=true");
                    return null;
                }
                ShapeableImageView shapeableImageView;
                try {
                    shapeableImageView = new ShapeableImageView(context);
                } catch (Throwable t) {
                    DebugHelper.log("[PL_TRACE] ShapeableImageView instantiation THREW "
                            + t.getClass().getName() + ": " + t.getMessage()
                            + " (likely R8-stripped class)");
                    DebugHelper.logException(t);
                    return null;
                }
                LinearLayout.LayoutParams shapeableImageViewParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.layoutWeight);
                shapeableImageViewParams.gravity = parseGravity(stepLayout.alignX);
                shapeableImageView.setLayoutParams(shapeableImageViewParams);
                applyMargins(shapeableImageView, shapeableImageViewParams, stepLayout);
                applySize(shapeableImageView, clampWidth(context, stepLayout.width), clampHeight(context, stepLayout.height));
                if (styleSettings.borderRadius != null) {
                    // One corner size from borderRadius is applied to all four corners of the
                    // existing shape model.
                    shapeableImageView.setShapeAppearanceModel(shapeableImageView.getShapeAppearanceModel()
                            .withCornerSize(DimensionUtils.dpToPx(styleSettings.borderRadius)));
                }
                if (ColorHelper.isValidColor(styleSettings.bgColor)) {
                    shapeableImageView.setBackgroundColor(Color.parseColor(styleSettings.bgColor));
                }
                shapeableImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                if (stepLayout.width == 0 || stepLayout.height == 0) {
                    shapeableImageView.setAdjustViewBounds(true);
                }
                DimensionUtils.loadImage(stepLayout.value, context, shapeableImageView);
                return shapeableImageView;
            case "VIDEO":
                DebugHelper.log("[PL_TRACE] instantiate VIDEO view");
                // Video needs an API level above M (23); on those devices and older the node and
                // its parents give null.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    DebugHelper.log("[PL_TRACE] VIDEO return null: SDK_INT <= M, video unsupported");
                    return null;
                }
                LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.layoutWeight);
                videoParams.gravity = parseGravity(stepLayout.alignX);
                View overlay = null;
                if (stepLayout.videoSettings.showCloseButton){
                    DebugHelper.log("[PL_TRACE] VIDEO return null: videoSettings.isCorrupted");
                    return null;
                }
                // Only the first child is used as the overlay. It is built with isFrameLayout =
                // true because it sits inside the video's FrameLayout.
                if (stepLayout.children.size() > 0) {
                    overlay = buildLayout(context, stepLayout.children.get(0), step, actionListener, true, shouldDismiss);
                    if (overlay == null) {
                        DebugHelper.log("[PL_TRACE] VIDEO return null: overlay child buildLayout returned null");
                        return null;
                    }
                    // The overlay's margin params are copied into FrameLayout.LayoutParams,
                    // keeping its size and margins, and then positioned by that child's own
                    // alignX.
                    overlay.setLayoutParams(new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) overlay.getLayoutParams()));
                    ((FrameLayout.LayoutParams)overlay.getLayoutParams()).gravity = parseGravity(stepLayout.children.get(0).alignX);
                }
                FrameLayout videoView;
                try {
                    videoView = new FlowVideoView(context, stepLayout, overlay, step, new VideoDepthListener() {
                        @Override
                        public void onVideoWatched(String depth) {
                            // Each reported watch depth is saved as a "videoWatched" flow action,
                            // but only while a flow is active and the step has a non-empty id.
                            String studyID = Plotline.getInstance().getFlowStore().activeFlowId;
                            String flowID = Plotline.getInstance().getFlowStore().journeyId;
                            if (studyID != null && !studyID.isEmpty() && step.stepId != null && !step.stepId.isEmpty()) {
                                APIHelper.saveFlowAction(studyID, step.stepId, step, flowID, "videoWatched", depth, false, null, null, null);
                            }
                        }
                    }, actionListener);
                } catch (Throwable t) {
                    DebugHelper.log("[PL_TRACE] FlowVideoView instantiation THREW "
                            + t.getClass().getName() + ": " + t.getMessage()
                            + " (likely R8-stripped class)");
                    DebugHelper.logException(t);
                    return null;
                }
                // Tap-to-act is wired only for steps of type "WIDGET", with the same "NONE" and
                // dismiss-default rules as images.
                if (step.stepType.equals("WIDGET")) {
                    videoView.setOnClickListener(v -> {
                        if (actionListener != null && !Objects.equals(stepLayout.onAction.effect, "NONE")) {
                            actionListener.onAction(step.stepId,
                                    stepLayout.onAction.action,
                                    stepLayout.onAction.effect,
                                    stepLayout.onAction.target,
                                    stepLayout.onAction.platform,
                                    stepLayout.onAction.requireDismiss != null ? stepLayout.onAction.requireDismiss : shouldDismiss,
                                    stepLayout.onAction.isDismissed != null ? stepLayout.onAction.isDismissed : false);
                        }
                    });
                }
                videoView.setLayoutParams(videoParams);
                applyMargins(videoView, videoParams, stepLayout);
                applySize(videoView, clampWidth(context, stepLayout.width), clampHeight(context, stepLayout.height));
                return videoView;
            case "WEBVIEW":
                DebugHelper.log("[PL_TRACE] instantiate WEBVIEW view");
                // A web view prepared earlier for this layout is used if there is one; otherwise a
                // new one is created here.
                PlotlineWebView webView = stepLayout.preloadedWebView;
                if (webView == null) {
                    DebugHelper.log("Webview not preloaded, creating new one");
                    try {
                        webView = new PlotlineWebView(context, stepLayout);
                    } catch (Throwable t) {
                        DebugHelper.log("[PL_TRACE] PlotlineWebView instantiation THREW "
                                + t.getClass().getName() + ": " + t.getMessage()
                                + " (likely R8-stripped class or missing WebView provider)");
                        DebugHelper.logException(t);
                        return null;
                    }
                }
                webView.setPreloaded(false);
                // The preloaded instance is handed over only once; clearing the field makes a
                // second build of the same layout create a new web view instead of reusing one
                // that already has a parent.
                stepLayout.preloadedWebView = null;
                webView.setActionListener(actionListener);
                webView.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.layoutWeight);
                webView.setLayoutParams(webViewParams);
                applySize(webView, clampWidth(context, stepLayout.width), clampHeight(context, stepLayout.height));
                applyMargins(webView, webViewParams, stepLayout);
                webViewParams.gravity = parseGravity(stepLayout.alignX);
                return webView;
            default:
                DebugHelper.log("[PL_TRACE] buildLayout return null: unhandled layoutType=" + stepLayout.layoutType);
                return null;
        }
    }

    /**
     * Replaces liquid tags from step.attributeValues only when DimensionUtils finds at least one
     * tag in the text; otherwise the text is returned unchanged, including null.
     */
    public static String applyLiquid(String text, FlowStep step) {
        if (DimensionUtils.extractLiquidTags(text).size() > 0) {
            return DimensionUtils.replaceLiquidTags(text, step.attributeValues);
        }
        return text;
    }

    /**
     * Maps alignment names to Gravity constants. Any other name gives 0, which is
     * Gravity.NO_GRAVITY, and a null name throws from the string switch.
     */
    public static int parseGravity(String gridGravity) {
        switch (gridGravity) {
            case "CENTER":
                return Gravity.CENTER;
            case "START":
                return Gravity.START;
            case "END":
                return Gravity.END;
            case "TOP":
                return Gravity.TOP;
            case "BOTTOM": 
               return Gravity.BOTTOM;
        }
        return 0;
    }

    public static void setDecoratedText(List<String> decorators, TextView materialTextView, String text) {
        materialTextView.setText(buildDecoratedText(decorators, text));
    }

    /**
     * Surrounds the text with HTML tags for the BOLD, ITALIC, UNDERLINE and STRIKETHROUGH
     * decorators in the list and parses the result with Html.fromHtml. With an empty list no tags
     * are added, but the text is still parsed as HTML, so markup or entities inside it are
     * interpreted.
     */
    public static CharSequence buildDecoratedText(List<String> decorators, String text) {
        StringBuilder starttextDecorator = new StringBuilder();
        StringBuilder endtextDecorator = new StringBuilder();
        for (int i = 0; i < decorators.size(); i++) {
            if (decorators.contains("BOLD")) {
                starttextDecorator.append("<b>");
                endtextDecorator.append("</b>");
            }
            if (decorators.contains("ITALIC")) {
                starttextDecorator.append("<i>");
                endtextDecorator.append("</i>");
            }
            if (decorators.contains("UNDERLINE")) {
                starttextDecorator.append("<u>");
                endtextDecorator.append("</u>");
            }
            if (decorators.contains("STRIKETHROUGH")) {
                starttextDecorator.append("<s>");
                endtextDecorator.append("</s>");
            }
        }
        return Html.fromHtml(
                starttextDecorator + text + endtextDecorator
        );
    }

    /**
     * Overload that turns on dark-mode colour monitoring by default.
     */
    public static void applyTextStyles(
            Context context,
            StepLayout stepLayout,
            StyleSettings styleSettings,
            TextView textView,
            String text,
            Boolean shouldHideBeforeLoading
    ) {
        FlowViewBuilder.applyTextStyles(context, stepLayout, styleSettings, textView, text, shouldHideBeforeLoading, true);
    }

    /**
     * Applies a node's style to a TextView in a fixed order: background, line limit, size, colour,
     * spacing, alignment, decorated text, line height, and finally the custom font, which loads
     * asynchronously.
     */
    public static void applyTextStyles(
            Context context,
            StepLayout stepLayout,
            StyleSettings styleSettings,
            TextView textView,
            String text,
            Boolean shouldHideBeforeLoading,
            boolean shouldMonitorDarkMode
    ) {
        // The rounded, bordered background drawable is used only when bgColor, borderSize,
        // borderRadius and borderColor are all present and valid; otherwise the view keeps its
        // default background.
        if (ColorHelper.isValidColor(styleSettings.bgColor) && styleSettings.borderSize != null && styleSettings.borderRadius != null && ColorHelper.isValidColor(styleSettings.borderColor)) {
            Drawable containerDrawable = ColorHelper.createBackgroundDrawable(context, R.drawable.plotline_corner_radius, styleSettings.borderRadius, Color.parseColor(styleSettings.bgColor) ,styleSettings.borderSize , Color.parseColor(styleSettings.borderColor));
            textView.setBackground(containerDrawable);
        }
        // A positive numberOfLines limits the text and ends it with an ellipsis; 0 or less leaves
        // the line count unlimited.
        if (styleSettings.numberOfLines > 0) {
            textView.setMaxLines(styleSettings.numberOfLines);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (styleSettings.fontSize != null) {
            // Plotline.getShouldScaleFontSize chooses SP, which follows the user's font scale, or
            // DIP, which ignores it.
            textView.setTextSize(Plotline.getShouldScaleFontSize() ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_DIP, styleSettings.fontSize);
        }
        applyDarkModeTextColor(textView, styleSettings, shouldMonitorDarkMode);
        if (styleSettings.fontSpacing != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textView.setLetterSpacing(styleSettings.fontSpacing);
        }
        // Clearing all-caps makes the text appear exactly as given, whatever the theme sets.
        textView.setAllCaps(false);
        textView.setGravity(parseGravity(stepLayout.alignX));
        FlowViewBuilder.setDecoratedText(styleSettings.textDecoration, textView, text);
        // The line height is converted as SP. For example, lineHeight 20 with a scaled density of
        // 2 gives 40 px, and that value is passed to FixedHeightSpan.
        if (styleSettings.lineHeight != null && styleSettings.lineHeight > 0) {
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, styleSettings.lineHeight, context.getResources().getDisplayMetrics());
            if (px > 0) {
                // This must run after setDecoratedText, because it wraps the spans that call
                // produced and adds the line-height span over the whole text.
                SpannableStringBuilder spannable = new SpannableStringBuilder(textView.getText());
                if (spannable.length() > 0) {
                    spannable.setSpan(new FlowViewBuilder.FixedHeightSpan(px), 0, spannable.length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    textView.setText(spannable);
                }
            }
        }

        // When a custom font is requested, hiding the view first avoids showing the fallback
        // typeface. The callback shows the view again only when a typeface arrives.
        FontRequest fontRequest = new FontRequest(styleSettings);
        if (fontRequest.hasCustomFont()) {
            if (shouldHideBeforeLoading) {
                textView.setVisibility(View.INVISIBLE); // Stays hidden until the font is loaded
            }
            FontLoader.loadFont(context, fontRequest, typeface -> {
                if (typeface != null) {
                    textView.setTypeface(typeface);
                    textView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Sets the text colour. When a valid dark colour exists and monitoring is on, it also follows
     * the "uiMode" attribute: first through a one-off read, then on every change. Otherwise it
     * only sets the plain fontColor once.
     */
    public static void applyDarkModeTextColor(TextView textView, StyleSettings styleSettings, boolean shouldMonitor) {
        String textColor = styleSettings.fontColor;
        String textColorDark = styleSettings.fontColorDark;
        boolean hasDarkModeColor = textColorDark != null && !textColorDark.isEmpty() && ColorHelper.isValidColor(textColorDark);
        if (hasDarkModeColor && shouldMonitor) {
            if (ColorHelper.isValidColor(textColor)) {
                // The light colour is set at once, so the text has a colour before the
                // asynchronous uiMode lookup returns.
                textView.setTextColor(Color.parseColor(textColor));
            }
            // Both callbacks hold the view only through this weak reference, so the task and the
            // registered monitor do not keep a detached view alive.
            WeakReference<TextView> attributeMonitorView = new WeakReference<>(textView);

            // Reads the current uiMode once. The value "dark", in any letter case, selects the
            // dark colour; any other value selects the light one.
            AttributeTask attributeTask = new AttributeTask(Collections.singletonList("uiMode"), null, (attributes, eventAttributes) -> {
                try {
                    String applyColor = textColorDark;
                    boolean found = false;
                    for (AttributeData attribute: attributes) {
                        if ("uiMode".equals(attribute.key)) {
                            found = true;
                            if ("dark".equalsIgnoreCase(attribute.value)) {
                                applyColor = textColorDark;
                            } else {
                                applyColor = textColor;
                            }
                            break;
                        }
                    }
                    // Nothing to apply until the ui mode is known
                    if (!found) {
                        return;
                    }
                    if (ColorHelper.isValidColor(applyColor)) {
                        String finalApplyColor = applyColor;
                        // Colour changes are posted to the main looper because views may only be
                        // changed on the UI thread, and these callbacks are not guaranteed to run
                        // on it.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> {
                            try {
                                TextView attributeTextView = attributeMonitorView.get();
                                if (attributeTextView != null) {
                                    attributeTextView.setTextColor(Color.parseColor(finalApplyColor));
                                }
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        });
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            });
            TaskRunner.execute(attributeTask);

            // Registered against this TextView for later uiMode changes, so a theme switch after
            // build recolours the text with the same dark-versus-light rule.
            AttributeMonitor attributeMonitor = new AttributeMonitor(Collections.singletonList("uiMode"), textView, (changedAttributes) -> {
                try {
                    String applyColor = textColorDark;
                    // Once the view has been collected, changes are ignored.
                    if (attributeMonitorView.get() == null) {
                        return;
                    }
                    if ("dark".equalsIgnoreCase(changedAttributes.get("uiMode"))) {
                        applyColor = textColorDark;
                    } else {
                        applyColor = textColor;
                    }
                    if (ColorHelper.isValidColor(applyColor)) {
                        String finalApplyColor = applyColor;
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> {
                            try {
                                TextView attributeTextView = attributeMonitorView.get();
                                if (attributeTextView != null) {
                                    attributeTextView.setTextColor(Color.parseColor(finalApplyColor));
                                }
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        });
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            });
            AttributeMonitor.register(attributeMonitor);
        } else if (ColorHelper.isValidColor(textColor)) {
            textView.setTextColor(Color.parseColor(textColor));
        }
    }

    /**
     * Overload that never forces width 0 when no width is given.
     */
    public static void applySize(View view, float width, float height) {
        applySize(view, width, height, false);
    }

    /**
     * Writes the size into the params already attached to the view, so setLayoutParams must have
     * been called first. A positive value goes through dpToPx. 0 leaves the current params value,
     * which is usually WRAP_CONTENT. -1 becomes MATCH_PARENT. For example, width -1 with
     * setExplicitWidth first sets 0 and then MATCH_PARENT, while width 0 with setExplicitWidth
     * gives 0.
     */
    public static void applySize(View view, float width, float height, boolean setExplicitWidth) {
        if (width > 0) {
            view.getLayoutParams().width = DimensionUtils.dpToPx(width);
        } else if (setExplicitWidth) {
            // No width given: zero width so the layout weight decides it
            view.getLayoutParams().width = 0;
        }
        if (height > 0) {
            view.getLayoutParams().height = DimensionUtils.dpToPx(height);
        }
        // -1 means match the parent
        if (width == -1) {
            view.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        }
        if (height == -1) {
            view.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Sets margins on params and padding on the view, both in top, right, bottom, left array
     * order; the params must be the ones attached to the view for the margins to apply.
     */
    public static void applyMargins(View view, LinearLayout.LayoutParams params, StepLayout layoutSettings) {
        params.setMargins(DimensionUtils.dpToPx(layoutSettings.margin[3]), DimensionUtils.dpToPx(layoutSettings.margin[0]), DimensionUtils.dpToPx(layoutSettings.margin[1]), DimensionUtils.dpToPx(layoutSettings.margin[2]));
        view.setPadding(DimensionUtils.dpToPx(layoutSettings.padding[3]), DimensionUtils.dpToPx(layoutSettings.padding[0]), DimensionUtils.dpToPx(layoutSettings.padding[1]), DimensionUtils.dpToPx(layoutSettings.padding[2]));
    }

    /**
     * Chosen when the caller's params are typed as ViewGroup.LayoutParams. It sets margins only,
     * and only for LinearLayout params; it never sets padding.
     */
    public static void applyMargins(View view, ViewGroup.LayoutParams params, StepLayout layoutSettings) {
        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).setMargins(DimensionUtils.dpToPx(layoutSettings.margin[3]), DimensionUtils.dpToPx(layoutSettings.margin[0]), DimensionUtils.dpToPx(layoutSettings.margin[1]), DimensionUtils.dpToPx(layoutSettings.margin[2]));
        }
    }

    /**
     * Only "HORIZONTAL" gives a horizontal layout; every other value gives VERTICAL, and null
     * throws from the string switch.
     */
    public static int parseOrientation(String orientationString) {
        switch (orientationString) {
            case "HORIZONTAL":
                return LinearLayout.HORIZONTAL;
        }
        return LinearLayout.VERTICAL;
    }

    /**
     * Gathers image URLs in depth-first order, children first and then canvas elements. Duplicates
     * are kept, and an IMAGE node's value is added even when it is null or empty.
     */
    public static List<String> collectImageUrls(StepLayout layout) {
        List<String> collection = new ArrayList<>();
        if (layout.layoutType.equals("IMAGE") || layout.layoutType.equals("SHAPEABLEIMAGE")) {
            collection.add(layout.value);
        }
        // A container's background counts as an image only when its mediaType is "IMAGE"; a
        // "LOTTIE" background is gathered by collectLottieUrls instead.
        if (layout.layoutType.equals("CONTAINER") && !layout.styles.getBgImage().isEmpty()) {
            if (Objects.equals(layout.styles.mediaType, "IMAGE")) {
                collection.add(layout.styles.bgImage);
            }
        }
        // Four of the video URLs are checked for null, but muteUrl and unmuteUrl are only checked
        // for being empty, so they must not be null.
        if (layout.layoutType.equals("VIDEO") && layout.videoSettings != null) {
            if (layout.videoSettings.thumbnailUrl != null && !layout.videoSettings.thumbnailUrl.isEmpty()) {
                collection.add(layout.videoSettings.thumbnailUrl);
            }
            if (layout.videoSettings.posterUrl != null && !layout.videoSettings.posterUrl.isEmpty()) {
                collection.add(layout.videoSettings.posterUrl);
            }
            if (layout.videoSettings.playButtonUrl != null && !layout.videoSettings.playButtonUrl.isEmpty()) {
                collection.add(layout.videoSettings.playButtonUrl);
            }
            if (layout.videoSettings.pauseButtonUrl != null && !layout.videoSettings.pauseButtonUrl.isEmpty()) {
                collection.add(layout.videoSettings.pauseButtonUrl);
            }
            if (!layout.videoSettings.muteUrl.isEmpty()) {
                collection.add(layout.videoSettings.muteUrl);
            }
            if (!layout.videoSettings.unmuteUrl.isEmpty()) {
                collection.add(layout.videoSettings.unmuteUrl);
            }
        }
        for (StepLayout child: layout.children) {
            collection.addAll(FlowViewBuilder.collectImageUrls(child));
        }
        if (layout.canvasElements != null) {
            for (CanvasElement element: layout.canvasElements) {
                if (element.layout != null) {
                    collection.addAll(FlowViewBuilder.collectImageUrls(element.layout));
                }
            }
        }
        return collection;
    }

    /**
     * Keeps only VIDEO nodes that have both videoSettings and a value, at any depth, including
     * those inside canvas elements.
     */
    public static List<StepLayout> collectVideoLayouts(StepLayout layout) {
        List<StepLayout> collection = new ArrayList<>();
        if (layout.layoutType.equals("VIDEO") && layout.videoSettings != null && layout.value != null) {
            collection.add(layout);
        }
        for (StepLayout child: layout.children) {
            collection.addAll(FlowViewBuilder.collectVideoLayouts(child));
        }
        if (layout.canvasElements != null) {
            for (CanvasElement element: layout.canvasElements) {
                if (element.layout != null) {
                    collection.addAll(FlowViewBuilder.collectVideoLayouts(element.layout));
                }
            }
        }
        return collection;
    }

    /**
     * Adds a FontRequest for each node whose styles ask for a custom font.
     */
    public static List<FontRequest> collectFontRequests(StepLayout layout) {
        List<FontRequest> collection = new ArrayList<>();
        if (layout.styles == null) {
            // A node without styles returns at once, so its children and canvas elements are not
            // searched for fonts.
            return collection;
        }
        FontRequest fontRequest = new FontRequest(layout.styles);
        if (fontRequest.hasCustomFont()) {
            collection.add(fontRequest);
        }
        for (StepLayout child: layout.children) {
            collection.addAll(FlowViewBuilder.collectFontRequests(child));
        }
        if (layout.canvasElements != null) {
            for (CanvasElement element: layout.canvasElements) {
                if (element.layout != null) {
                    collection.addAll(FlowViewBuilder.collectFontRequests(element.layout));
                }
            }
        }
        return collection;
    }

    /**
     * Depth-first search of a built view tree that returns the first FlowVideoView in child order,
     * or null when there is none.
     */
    public static FlowVideoView findVideoView(View rootView) {
        if (rootView == null) {
            return null;
        }
        if (rootView instanceof FlowVideoView) {
            return (FlowVideoView) rootView;
        }
        if (rootView instanceof ViewGroup) {
            FlowVideoView videoView = null;
            ViewGroup rootGroup = (ViewGroup) rootView;
            for (int i = 0; i < rootGroup.getChildCount(); i++){
                View innerChild = rootGroup.getChildAt(i);
                videoView = findVideoView(innerChild);
                if (videoView != null) {
                    return videoView;
                }
            }
        }
        return null;
    }

    /**
     * Gathers the liquid tags used by TEXT and BUTTON values, the same nodes that applyLiquid
     * fills in while building.
     */
    public static List<String> collectTextLabels(StepLayout layout) {
        List<String> collection = new ArrayList<>();
        if (layout.layoutType.equals("TEXT") || layout.layoutType.equals("BUTTON")) {
            collection.addAll(DimensionUtils.extractLiquidTags(layout.value));
        }
        for (StepLayout child: layout.children) {
            collection.addAll(FlowViewBuilder.collectTextLabels(child));
        }
        if (layout.canvasElements != null) {
            for (CanvasElement element: layout.canvasElements) {
                if (element.layout != null) {
                    collection.addAll(FlowViewBuilder.collectTextLabels(element.layout));
                }
            }
        }
        return collection;
    }

    /**
     * Selects WEBVIEW nodes flagged preloadWebview; buildLayout later uses their preloadedWebView
     * once and then clears it.
     */
    public static List<StepLayout> collectWebViewLayouts(StepLayout layout) {
        List<StepLayout> collection = new ArrayList<>();
        if (layout.layoutType.equals("WEBVIEW") && layout.preloadWebview) {
            collection.add(layout);
        }
        for (StepLayout child: layout.children) {
            collection.addAll(FlowViewBuilder.collectWebViewLayouts(child));
        }
        if (layout.canvasElements != null) {
            for (CanvasElement element: layout.canvasElements) {
                if (element.layout != null) {
                    collection.addAll(FlowViewBuilder.collectWebViewLayouts(element.layout));
                }
            }
        }
        return collection;
    }

    /**
     * Gathers animation sources from LOTTIE nodes and from containers whose background media is
     * "LOTTIE".
     */
    public static List<String> collectLottieUrls(StepLayout layout) {
        List<String> collection = new ArrayList<>();
        if (layout.layoutType.equals("LOTTIE")) {
            collection.add(layout.value);
        }
        if (layout.layoutType.equals("CONTAINER") && !layout.styles.getBgImage().isEmpty()) {
            if (Objects.equals(layout.styles.mediaType, "LOTTIE")) {
                collection.add(layout.styles.bgImage);
            }
        }
        for (StepLayout child: layout.children) {
            collection.addAll(FlowViewBuilder.collectLottieUrls(child));
        }
        if (layout.canvasElements != null) {
            for (CanvasElement element: layout.canvasElements) {
                if (element.layout != null) {
                    collection.addAll(FlowViewBuilder.collectLottieUrls(element.layout));
                }
            }
        }
        return collection;
    }

    /**
     * Lays out children in rows of gridSettings.columns cells, each row a horizontal LinearLayout
     * inside a vertical root. It returns null when there are no columns, no children, or a child
     * that cannot be built.
     */
    public static LinearLayout buildGrid(
            Context context,
            FlowStep step,
            StepLayout stepLayout,
            ActionListener actionListener,
            StyleSettings styleSettings,
            Boolean useColumnWidth
    ) {
        LinearLayout rootGrid = new LinearLayout(context);
        rootGrid.setOrientation(LinearLayout.VERTICAL);
        rootGrid.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        GridSettings gridSettings = stepLayout.gridSettings;
        // The check is done before any child is built, so a grid with no columns or no children
        // gives null without creating any views.
        if (gridSettings.columns <= 0 || stepLayout.children.isEmpty()) {
            return null;
        }
        int itemCount = stepLayout.children.size();
        int columns = gridSettings.columns;

        // For example, 5 items in 2 columns give ceil(5 / 2) = 3 rows, and the last row holds one
        // cell.
        int rows = (int) Math.ceil((double) itemCount / columns);
        int currentIndex = 0;

        for (int row = 0; row < rows; row++) {
            LinearLayout rowWrapper = new LinearLayout(context);
            rowWrapper.setOrientation(LinearLayout.HORIZONTAL);
            rowWrapper.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            for (int column = 0; column < columns; column++) {
                // Once the items run out, the remaining columns of the last row are skipped, so
                // that row is shorter instead of being padded with empty cells.
                if (currentIndex >= itemCount) {
                    continue;
                }
                StepLayout item = stepLayout.children.get(currentIndex++);
                // The 5-argument overload is used, so cells always get shouldDismiss = true
                // whatever the grid's caller passed.
                View itemView = buildLayout(context, item, step, actionListener, false);
                if (itemView == null) {
                    return null;
                }
                // By default, every cell in a row gets weight 1 and stretches to the row's height.
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                if (useColumnWidth) {
                    // In column-width mode each cell takes a fixed width and height from its
                    // item's first child, so every item needs at least one child.
                    int width = DimensionUtils.dpToPx(item.children.get(0).width);
                    int height = DimensionUtils.dpToPx(item.children.get(0).height);
                    cellParams = new LinearLayout.LayoutParams(width, height);
                }
                if (itemView instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) itemView;
                    if (viewGroup.getChildCount() > 0) {
                        // For a card-wrapped cell, such as a container, this makes the card's
                        // content fill the whole cell.
                        viewGroup.getChildAt(0).setLayoutParams(new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        ));
                    }
                }
                // When scrolling, the first and last cells take the layout's side margins
                int rightMargin = DimensionUtils.dpToPx(stepLayout.margin[1]);
                int leftMargin = DimensionUtils.dpToPx(stepLayout.margin[3]);
                // If it's not the first item in a row, add horizontal margin
                int columnGap = column != 0 ? DimensionUtils.dpToPx(gridSettings.columnSpacing) : 0;
                // Example with columnSpacing 8, 3 columns and side margins 16: column 0 gets left
                // 0 (16 when scrolling), the other columns get left dpToPx(8), and only column 2
                // gets right 16, and only when scrolling.
                if (!useColumnWidth || column != 0) {
                    leftMargin = columnGap;
                }
                if (!useColumnWidth || column != columns - 1) {
                    rightMargin = 0;
                }

                // If it's not the first row, add top margin
                int topMargin = row != 0 ? DimensionUtils.dpToPx(gridSettings.rowSpacing) : 0;
                // Gaps come only from left and top margins, so cells never add space below
                // themselves.
                int bottomMargin = 0;
                cellParams.setMargins(leftMargin,topMargin,rightMargin,bottomMargin);

                itemView.setLayoutParams(cellParams);
                rowWrapper.addView(itemView);
            }
            rootGrid.addView(rowWrapper);
        }
        // Grid padding goes on the root, while the card or scroll view that wraps the grid carries
        // its margins.
        rootGrid.setPadding(DimensionUtils.dpToPx(stepLayout.padding[3]), DimensionUtils.dpToPx(stepLayout.padding[0]), DimensionUtils.dpToPx(stepLayout.padding[1]), DimensionUtils.dpToPx(stepLayout.padding[2]));
        if (ColorHelper.isValidColor(styleSettings.bgColor)) {
            rootGrid.setBackgroundColor(Color.parseColor(styleSettings.bgColor));
        }
        // Sizing runs last, on params that setLayoutParams attached at the start.
        applySize(rootGrid, clampWidth(context, stepLayout.width), clampHeight(context, stepLayout.height));
        return rootGrid;
    }

    /**
     * LineHeightSpan that gives every line it covers the same pixel height by spreading the
     * difference evenly above and below the text.
     */
    public static class FixedHeightSpan implements LineHeightSpan {
        public final int lineHeightPx;

        public FixedHeightSpan(int lineHeightPx) {
            this.lineHeightPx = lineHeightPx;
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end,
                                 int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
            // The natural line height is descent minus ascent; when it is zero or negative the
            // metrics are left alone.
            int currentHeight = fm.descent - fm.ascent;
            if (currentHeight <= 0) {
                return;
            }

            // The extra space is split with the odd pixel at the bottom. For example, ascent -30
            // and descent 10 give a height of 40; a target of 47 gives extra 7, top 3 and bottom
            // 4, so ascent becomes -33 and descent 14. A smaller target gives a negative extra,
            // which shrinks the line.
            int extra = (lineHeightPx - currentHeight);
            int topExtra = extra / 2;
            int bottomExtra = extra - topExtra;

            fm.ascent -= topExtra;
            fm.descent += bottomExtra;

            // top and bottom are only ever moved outward, so they always still cover the adjusted
            // ascent and descent.
            fm.top = Math.min(fm.top, fm.ascent);
            fm.bottom = Math.max(fm.bottom, fm.descent);
        }
    }
}

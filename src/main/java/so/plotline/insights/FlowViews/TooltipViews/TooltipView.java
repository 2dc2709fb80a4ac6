/*
 * Draws a flow step next to a screen rectangle by adding views straight onto the activity's decor
 * view. The constructor builds the content, picks above or below, wraps the content in a bubble
 * with an optional arrow, and prepares an optional dimming backdrop. showView then adds the
 * backdrop and overlay and, if setAnchorView was called first, starts following the anchor.
 * position recomputes the bubble's translation from anchorRect whenever the bubble is laid out or
 * the anchor's bounds change, and dismiss reverses showView.
 */
package so.plotline.insights.FlowViews.TooltipViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineFlowController;
import so.plotline.insights.PlotlineFlowController.ActionListener;

// TOOLTIP: content with an arrow at the anchor; BANNER: full-width content beside the anchor;
// SPOTLIGHT: content beside the element, which is cut out of a dimmed backdrop
public class TooltipView implements PlotlineFlowController.PlotlineView {
    /**
     * Translucent black used to dim the screen behind the step.
     */
    public static final int BACKDROP_COLOR = Color.parseColor("#99000000");

    public final FlowStep step;
    /**
     * Both rectangles are in screen coordinates: elementRect is the spotlight hole, while
     * anchorRect is where the bubble attaches and is the one updated as the anchor moves.
     */
    public final RectF elementRect;
    public RectF anchorRect;
    public final ActionListener actionListener;
    public final ViewGroup decorView;
    public final FrameLayout overlay;
    public final LinearLayout bubble;
    /**
     * Chosen once in the constructor; the bubble keeps that side even when the anchor later moves.
     */
    public final boolean below;
    public ArrowView arrow;
    public BackdropView backdrop;
    public View anchorView;
    /**
     * Offset from the anchor view's live bounds to anchorRect, kept so following the view
     * preserves any shift between the two.
     */
    public float anchorDx, anchorDy;
    /**
     * Runs before each frame of the anchor's view tree; position is redone only when the offset
     * bounds actually changed, and returning true lets the frame draw.
     */
    public final ViewTreeObserver.OnPreDrawListener followAnchor = () -> {
        RectF bounds = DimensionUtils.getViewBounds(anchorView);
        bounds.offset(anchorDx, anchorDy);
        if (!bounds.equals(anchorRect)) {
            anchorRect = bounds;
            position();
        }
        return true;
    };

    public static class Builder {
        public final Activity activity;
        public FlowStep step;
        public RectF elementRect;
        public RectF anchorRect;
        public ActionListener actionListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setStep(FlowStep step) {
            this.step = step;
            return this;
        }

        public Builder setElementRect(RectF elementRect) {
            this.elementRect = elementRect;
            return this;
        }

        public Builder setAnchorRect(RectF anchorRect) {
            this.anchorRect = anchorRect;
            return this;
        }

        public Builder setActionListener(ActionListener actionListener) {
            this.actionListener = actionListener;
            return this;
        }

        /**
         * The constructor reads the builder at once, so step must be set before build, and
         * anchorRect too whenever alignY is neither TOP nor BOTTOM.
         */
        public TooltipView build() {
            return new TooltipView(this);
        }
    }

    public TooltipView(Builder builder) {
        Activity activity = builder.activity;
        step = builder.step;
        elementRect = builder.elementRect;
        anchorRect = builder.anchorRect;
        actionListener = builder.actionListener;
        decorView = (ViewGroup) activity.getWindow().getDecorView();

        View content = FlowViewBuilder.buildContentView(activity, step, actionListener);
        // Throws rather than producing a tooltip with no content, so callers need to handle the
        // exception.
        if (content == null) {
            throw new IllegalStateException("Tooltip content could not be built");
        }

        // TOP and BOTTOM force the side; any other value puts the bubble below anchors in the top
        // half of the screen and above those in the bottom half. Example: on a 2000 px screen, an
        // anchor centred at y 600 gives below.
        switch (step.layout.alignY) {
            case "TOP":
                below = false;
                break;
            case "BOTTOM":
                below = true;
                break;
            default:
                below = anchorRect.centerY() < DimensionUtils.getScreenHeight() / 2f;
        }

        bubble = new LinearLayout(activity);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setClickable(true);
        if ("TOOLTIP".equals(step.stepType)) {
            int arrowColor = ColorHelper.isValidColor(step.layout.styles.bgColor)
                    ? Color.parseColor(step.layout.styles.bgColor) : Color.WHITE;
            arrow = new ArrowView(activity, arrowColor, below);
        }
        // The arrow sits between content and anchor: as the first child, pointing up, when below,
        // and as the last child, pointing down, when above. It is 16 dp wide and 8 dp high.
        if (arrow != null && below) {
            bubble.addView(arrow, new LinearLayout.LayoutParams(ArrowView.size(), ArrowView.size() / 2));
        }
        bubble.addView(content);
        if (arrow != null && !below) {
            bubble.addView(arrow, new LinearLayout.LayoutParams(ArrowView.size(), ArrowView.size() / 2));
        }
        // Content can change size after it is built, so every layout change of the bubble reruns
        // position with the new width and height.
        bubble.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> position());

        overlay = new FrameLayout(activity);
        // A BANNER bubble spans the overlay's width; other types wrap their content.
        overlay.addView(bubble, new FrameLayout.LayoutParams(
                "BANNER".equals(step.stepType) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // A SPOTLIGHT always gets a backdrop with a hole at elementRect; other types get a plain
        // backdrop only when hasBackdrop is set.
        if (step.hasBackdrop || "SPOTLIGHT".equals(step.stepType)) {
            backdrop = new BackdropView(activity, "SPOTLIGHT".equals(step.stepType) ? elementRect : null);
            backdrop.setOnClickListener(v -> {
                // With cancelBehavior -1 a backdrop tap does nothing, but it is still consumed
                // because setting the listener makes the view clickable; any other value ends the
                // step through the action listener.
                if (!step.cancelBehavior.equals(-1)) {
                    onAction(step.stepId, null, null, null, null, true, true);
                }
            });
        }
    }

    // Keeps the tooltip on a live anchor view as it moves (scrolling, layout changes)
    public void setAnchorView(View anchor) {
        anchorView = anchor;
        // Call after anchorRect is set and before showView. The offset is fixed here:
        // anchorRect.left 120 and a view left of 100 give anchorDx 20, which is kept as the view
        // scrolls.
        RectF bounds = DimensionUtils.getViewBounds(anchor);
        anchorDx = anchorRect.left - bounds.left;
        anchorDy = anchorRect.top - bounds.top;
    }

    public void position() {
        int[] origin = new int[2];
        // anchorRect is in screen coordinates, so the overlay's screen origin is subtracted to get
        // translations inside it.
        overlay.getLocationOnScreen(origin);
        float anchorCenterX = anchorRect.centerX() - origin[0];
        int width = bubble.getWidth();
        int height = bubble.getHeight();
        // Centres the bubble on the anchor, clamped inside the overlay: overlay 1080 wide, bubble
        // 600, anchor centre 1000 gives max(0, min(700, 480)) = 480. A bubble wider than the
        // overlay ends at 0.
        float x = Math.max(0, Math.min(anchorCenterX - width / 2f, overlay.getWidth() - width));
        // When below, the top edge meets the anchor's bottom; when above, the bottom edge meets
        // the anchor's top, which needs the bubble's height and so is correct only once the bubble
        // has been laid out.
        float y = below ? anchorRect.bottom - origin[1] : anchorRect.top - origin[1] - height;
        bubble.setTranslationX(x);
        bubble.setTranslationY(y);
        if (arrow != null) {
            LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) arrow.getLayoutParams();
            // Slides the arrow under the anchor centre inside the bubble: with x 480, centre 1000,
            // a 600 px bubble and a 48 px arrow, margin = min(1000 - 480 - 24, 600 - 48) = 496.
            int margin = (int) Math.max(0, Math.min(anchorCenterX - x - ArrowView.size() / 2f, width - ArrowView.size()));
            // Params are reset only on a change, because setLayoutParams requests a layout, which
            // fires the bubble's layout listener and calls position again.
            if (arrowParams.leftMargin != margin) {
                arrowParams.leftMargin = margin;
                arrow.setLayoutParams(arrowParams);
            }
        }
    }

    @Override
    public void showView() {
        ViewGroup.LayoutParams fill = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (backdrop != null) {
            // The backdrop is added first so the overlay is stacked above it.
            decorView.addView(backdrop, fill);
        }
        decorView.addView(overlay, fill);
        if (anchorView != null) {
            // Following starts only if setAnchorView was called before showView.
            anchorView.getViewTreeObserver().addOnPreDrawListener(followAnchor);
        }
    }

    // With smooth transitions the backdrop stays briefly, so the next step's backdrop replaces it without a flash
    @Override
    public void dismiss() {
        try {
            if (anchorView != null) {
                anchorView.getViewTreeObserver().removeOnPreDrawListener(followAnchor);
            }
            decorView.removeView(overlay);
            if (backdrop != null) {
                // The lingering backdrop loses its tap handler and stops being clickable, so
                // touches pass through it and no longer cancel this step.
                if (Plotline.getInstance().getShouldEnableSmoothBackdropTransition()) {
                    backdrop.setOnClickListener(null);
                    backdrop.setClickable(false);
                    PlotlineFlowController.showBackdrop(backdrop, decorView);
                } else {
                    decorView.removeView(backdrop);
                }
            }
        } catch (Exception e) {
            // Failures while removing views are logged, not thrown.
            DebugHelper.logException(e);
        }
    }

    @Override
    public boolean isViewShowing() {
        // Showing means the overlay is still attached to a parent; the backdrop is not checked.
        return overlay.getParent() != null;
    }

    @Override
    public void onAction(String stepId, String actionValue, String action, String targetValue, String platform,
                         Boolean endRender, Boolean dismissData) {
        // Actions from the content and backdrop are forwarded unchanged; with no listener they are
        // dropped.
        if (actionListener != null) {
            actionListener.onAction(stepId, actionValue, action, targetValue, platform, endRender, dismissData);
        }
    }

    public static class ArrowView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final boolean pointsUp;

        public ArrowView(Context context, int color, boolean pointsUp) {
            super(context);
            this.pointsUp = pointsUp;
            paint.setColor(color);
        }

        /**
         * Arrow base width in pixels for 16 dp; the caller sets the arrow's height to half of
         * this.
         */
        public static int size() {
            return DimensionUtils.dpToPx(16);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Triangle filling the view, with its base along one edge and its tip at the middle of
            // the opposite edge.
            Path path = new Path();
            if (pointsUp) {
                path.moveTo(0, getHeight());
                path.lineTo(getWidth() / 2f, 0);
                path.lineTo(getWidth(), getHeight());
            } else {
                path.moveTo(0, 0);
                path.lineTo(getWidth() / 2f, getHeight());
                path.lineTo(getWidth(), 0);
            }
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    public static class BackdropView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF cutout;

        public BackdropView(Context context, RectF cutout) {
            super(context);
            this.cutout = cutout;
            paint.setColor(BACKDROP_COLOR);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Path path = new Path();
            // Even-odd fill turns the rounded rectangle inside the full-view rectangle into a
            // hole, so the cut-out area stays undimmed.
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (cutout != null) {
                int[] origin = new int[2];
                // cutout is in screen coordinates, so it is shifted into this view's own
                // coordinates first.
                getLocationOnScreen(origin);
                RectF hole = new RectF(cutout);
                hole.offset(-origin[0], -origin[1]);
                float radius = DimensionUtils.dpToPx(8);
                // The hole grows by half the 8 dp radius on each side: at a 24 px radius, each
                // edge moves out 12 px.
                hole.inset(-radius / 2, -radius / 2);
                path.addRoundRect(hole, radius, radius, Path.Direction.CW);
            }
            canvas.drawPath(path, paint);
        }
    }
}

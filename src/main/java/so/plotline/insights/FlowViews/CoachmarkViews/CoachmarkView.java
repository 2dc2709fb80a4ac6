/*
 * Draws a full-window scrim with a circular hole over the target and places a panel beside that
 * hole, holding the title, the description and the step's built content. The constructor builds
 * the panel and throws when the step content cannot be built. onLayout then finds the target
 * relative to this view, rebuilds the scrim path and positions the panel, and onDraw only fills
 * that path. Touches reaching this view are always consumed: a lift inside the circle reports a
 * target click, and one elsewhere reports a dismiss unless cancelBehavior is -1.
 */
package so.plotline.insights.FlowViews.CoachmarkViews;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import so.plotline.insights.CoachmarkListener;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;

// Dims the window except for a circle around the target, and shows the step content beside it
public class CoachmarkView extends FrameLayout {
    public static final int SCRIM_COLOR = Color.parseColor("#B3000000");

    public final CoachmarkBuilder builder;
    public final CoachmarkListener listener;
    public final ViewGroup contentContainer;
    public final LinearLayout panel;
    public final Paint scrimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path scrimPath = new Path();
    public final int radius;
    /**
     * Target centre in this view's coordinates, refreshed on each layout and used by the touch
     * test.
     */
    public float targetX, targetY;

    public CoachmarkView(Activity activity, ViewGroup decorView, ViewGroup contentContainer, CoachmarkBuilder builder, CoachmarkListener listener) {
        super(activity);
        this.builder = builder;
        this.listener = listener;
        this.contentContainer = contentContainer;
        // The radius is converted from dp to pixels once, at construction.
        this.radius = DimensionUtils.dpToPx(builder.radius);
        // FrameLayout skips onDraw by default; this turns drawing back on so the scrim appears.
        setWillNotDraw(false);
        scrimPaint.setColor(SCRIM_COLOR);
        // With EVEN_ODD, the circle added inside the full-size rectangle becomes a hole, so only
        // the area outside it is filled.
        scrimPath.setFillType(Path.FillType.EVEN_ODD);

        View content = FlowViewBuilder.buildContentView(activity, builder.step, builder.actionListener);
        if (content == null) {
            throw new IllegalStateException("Coachmark content could not be built");
        }
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        // A clickable panel consumes its own touches, so taps on the content never reach
        // onTouchEvent and dismiss the coachmark.
        panel.setClickable(true);
        // Title first, then description, each only when non-empty, both above the content.
        for (String text : new String[]{builder.title, builder.description}) {
            if (text != null && !text.isEmpty()) {
                TextView textView = new TextView(activity);
                textView.setTextColor(Color.WHITE);
                textView.setText(text);
                panel.addView(textView);
            }
        }
        panel.addView(content);
        addView(panel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int[] origin = new int[2];
        getLocationOnScreen(origin);
        // Subtracting this view's screen origin turns screen coordinates into local ones, e.g. a
        // centre at screen y 500 in a view starting at y 80 gives 420.
        targetX = builder.bounds.exactCenterX() - origin[0];
        targetY = builder.bounds.exactCenterY() - origin[1];
        scrimPath.reset();
        // Rebuilt on every layout, because the rectangle covers the view's current size.
        scrimPath.addRect(0, 0, right - left, bottom - top, Path.Direction.CW);
        scrimPath.addCircle(targetX, targetY, radius, Path.Direction.CW);

        // The content goes on the side of the target with more room in the app's content area
        int[] area = new int[2];
        contentContainer.getLocationOnScreen(area);
        // Vertical middle of the app's content area, converted into this view's coordinates.
        float areaMiddle = area[1] - origin[1] + contentContainer.getHeight() / 2f;
        int gap = DimensionUtils.dpToPx(8);
        int panelWidth = panel.getMeasuredWidth();
        int panelHeight = panel.getMeasuredHeight();
        // Centres the panel on the target, clamped inside the view; e.g. at 1080 px width, a 600
        // px panel and target x 1000 give min(700, 480) = 480.
        int panelLeft = (int) Math.max(0, Math.min(targetX - panelWidth / 2f, (right - left) - panelWidth));
        // For example, target y 300, radius 60 and a 24 px gap, with the target above the middle,
        // put the panel top at 384.
        int panelTop = targetY < areaMiddle
                ? (int) (targetY + radius + gap)
                : (int) (targetY - radius - gap - panelHeight);
        // Placed by hand after super.onLayout, which overrides the FrameLayout placement; it uses
        // the size from the normal measure pass.
        panel.layout(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(scrimPath, scrimPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lift is acted on. Returning true for every event keeps the whole gesture
        // here, so the ACTION_UP arrives.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - targetX;
            float dy = event.getY() - targetY;
            // Squared distances avoid a square root, and a point exactly on the circle counts as
            // inside.
            if (dx * dx + dy * dy <= radius * radius) {
                listener.onTargetClick();
            } else if (!builder.step.cancelBehavior.equals(-1)) {
                listener.onDismiss();
            }
        }
        return true;
    }
}

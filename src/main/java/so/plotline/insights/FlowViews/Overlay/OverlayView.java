/*
 * Lays canvas elements over a base view, placing and sizing each at percentages of the overlay's
 * own size. wrap puts the base inside a new overlay that takes over the base's layout params.
 * addElement builds each element's view through FlowViewBuilder from the flowStep and
 * actionListener held at that moment, so both setters should run before any addElement call.
 * onMeasure resizes the element views after the normal frame measure, and onLayout moves them to
 * their percentage offsets after the normal frame layout.
 */
package so.plotline.insights.FlowViews.Overlay;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Models.CanvasElement;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.PlotlineFlowController.ActionListener;

// A base view with canvas elements placed over it at percentages of its width and height
public class OverlayView extends FrameLayout {
    public ActionListener actionListener;
    public FlowStep flowStep;
    /**
     * Insertion-ordered map from each built view to its element; onMeasure and onLayout walk it,
     * so they reposition only element views and leave the base untouched.
     */
    public final Map<View, CanvasElement> elements = new LinkedHashMap<>();

    public OverlayView(@NonNull Context context) {
        super(context);
    }

    // The overlay takes the base's place: it gets the base's layout params and the base fills it
    public static OverlayView wrap(View base) {
        OverlayView overlay = new OverlayView(base.getContext());
        if (base.getLayoutParams() != null) {
            overlay.setLayoutParams(base.getLayoutParams());
        }
        overlay.addView(base, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return overlay;
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setFlowStep(FlowStep flowStep) {
        this.flowStep = flowStep;
    }

    public void addElement(CanvasElement element) {
        // An element without a layout adds nothing; a null built view is also skipped, so it never
        // enters the map.
        if (element.layout == null) {
            return;
        }
        View view = FlowViewBuilder.buildLayout(getContext(), element.layout, flowStep, actionListener, true);
        if (view == null) {
            return;
        }
        elements.put(view, element);
        addView(view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The frame measure runs first, so the overlay's size and each child's natural measured
        // size are known before any override.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (Map.Entry<View, CanvasElement> entry : elements.entrySet()) {
            CanvasElement element = entry.getValue();
            // Only a positive percentage overrides a side; a side at 0 keeps the child's natural
            // size, now fixed as EXACTLY. Example: overlay 400 px wide, element.width 25 gives an
            // exact width of 400 * 25 / 100 = 100 px.
            if (element.width > 0 || element.height > 0) {
                View view = entry.getKey();
                int widthSpec = element.width > 0
                        ? MeasureSpec.makeMeasureSpec((int) (getMeasuredWidth() * element.width / 100), MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), MeasureSpec.EXACTLY);
                int heightSpec = element.height > 0
                        ? MeasureSpec.makeMeasureSpec((int) (getMeasuredHeight() * element.height / 100), MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), MeasureSpec.EXACTLY);
                view.measure(widthSpec, heightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (Map.Entry<View, CanvasElement> entry : elements.entrySet()) {
            View view = entry.getKey();
            // Offsets come from the overlay's size and replace the frame's own placement: a 400 x
            // 800 overlay with x 10 and y 50 puts the element's top-left at (40, 400).
            int x = (int) ((right - left) * entry.getValue().x / 100);
            int y = (int) ((bottom - top) * entry.getValue().y / 100);
            view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
        }
    }
}

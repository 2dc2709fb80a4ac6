/*
 * Holds a view weakly so this position never keeps it alive. getRect gives null once the view is
 * gone. Otherwise it returns the view's bounds from DimensionUtils, moved by the two offsets,
 * which are converted from dp to pixels, with a null offset read as 0.
 */
package so.plotline.insights.Models;

import android.graphics.RectF;
import android.view.View;

import java.lang.ref.WeakReference;

import so.plotline.insights.FlowViews.DimensionUtils;

public class ViewPosition {
    public WeakReference<View> viewRef;

    public ViewPosition(View view) {
        this.viewRef = new WeakReference<>(view);
    }

    public RectF getRect(Integer offsetX, Integer offsetY) {
        View view = viewRef.get();
        if (view == null) {
            return null;
        }
        RectF rect = DimensionUtils.getViewBounds(view);
        rect.offset(DimensionUtils.dpToPx(offsetX == null ? 0 : offsetX), DimensionUtils.dpToPx(offsetY == null ? 0 : offsetY));
        return rect;
    }
}

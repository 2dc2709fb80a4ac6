/*
 * Looks up a view in an activity from id, tag and label.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.view.View;

public interface PlotlineViewPositionCallback {
    View getView(Activity activity, String elementId, String elementTag, String elementLabel);
}

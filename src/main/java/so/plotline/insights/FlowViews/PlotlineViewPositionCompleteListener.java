/*
 * Receives a looked-up element's position, or null when none was found.
 */
package so.plotline.insights.FlowViews;

import so.plotline.insights.Models.ViewPosition;

public interface PlotlineViewPositionCompleteListener {
    void onViewReady(ViewPosition viewPosition);
}

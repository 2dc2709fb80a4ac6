/*
 * Shows a coachmark by adding its view to the decor view and removes it on dismiss, while
 * isViewShowing reads the attachment through the view's parent. Actions raised by the view are
 * forwarded to the owning listener's action listener and dropped when that listener is unset.
 */
package so.plotline.insights;

import android.view.ViewGroup;

import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.Helpers.DebugHelper;

public class CoachmarkPlotlineView implements PlotlineFlowController.PlotlineView {
    public final ElementViewReadyListener owner;
    public final ViewGroup decorView;
    public final CoachmarkView coachmarkView;
    public final ViewGroup.LayoutParams params;

    public CoachmarkPlotlineView(ElementViewReadyListener owner, ViewGroup decorView, CoachmarkView coachmarkView, ViewGroup.LayoutParams params) {
        this.owner = owner;
        this.decorView = decorView;
        this.coachmarkView = coachmarkView;
        this.params = params;
    }

    @Override
    public void showView() {
        decorView.addView(coachmarkView, params);
    }

    @Override
    public void dismiss() {
        try {
            // Errors from removing are logged rather than thrown, so a dismiss never propagates an
            // exception to its caller.
            decorView.removeView(coachmarkView);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public boolean isViewShowing() {
        // A view that was removed or never added has no parent, so this reports false.
        return coachmarkView.getParent() != null;
    }

    @Override
    public void onAction(String stepId, String actionValue, String action, String targetValue, String platform,
                         Boolean endRender, Boolean dismissData) {
        // The owner's listener is read at each action, so a listener set after construction is
        // still used.
        if (owner.actionListener != null) {
            owner.actionListener.onAction(stepId, actionValue, action, targetValue, platform, endRender, dismissData);
        }
    }
}

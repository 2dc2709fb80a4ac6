/*
 * Shows one of two child layouts of a step, chosen by the step's reveal state, and switches
 * between them when that state changes. The constructor builds both children up front, sizes the
 * frame from the step's dp dimensions, and registers with RevealManager while the state is still
 * unrevealed. Each reveal result is written into the shared LayoutState and triggers
 * refreshLayout, which swaps the attached child on the main thread.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.RevealManager;
import so.plotline.insights.PlotlineFlowController.ActionListener;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.LayoutState;
import so.plotline.insights.Models.StepLayout;

public class FlowPairView extends FrameLayout {
    public View primaryView, secondaryView;
    public LayoutState layoutState;
    public double heightDp, widthDp;
    public FlowStep flowStep;
    public ActionListener actionListener;
    public FlowPairView(Context context, StepLayout stepLayout, FlowStep flowStep, ActionListener actionListener) {
        super(context);

        this.layoutState = stepLayout.rewardSettings;
        heightDp = stepLayout.height;
        widthDp = stepLayout.width;
        this.flowStep = flowStep;
        this.actionListener = actionListener;

        // Child 1 becomes the view shown once revealed and child 0 the view shown before. With
        // fewer than two children both stay null and refreshLayout adds nothing.
        if (stepLayout.children.size() > 1) {
            primaryView = FlowViewBuilder.buildLayout(context, stepLayout.children.get(1), flowStep, actionListener, false, false);
            secondaryView = FlowViewBuilder.buildLayout(context, stepLayout.children.get(0), flowStep, actionListener, false, false);
        }

        refreshLayout();
        observeReveal();
    }

    public static FlowPairView create(Context context, StepLayout stepLayout, FlowStep flowStep, ActionListener actionListener) {
        // A pair needs two children, so callers get null instead of a frame that could never show
        // anything.
        if (stepLayout.children.size() < 2) {
            return null;
        }

        return new FlowPairView(context, stepLayout, flowStep, actionListener);
    }

    public final void observeReveal() {
        // Observation is only set up while unrevealed; a state that starts revealed keeps showing
        // primaryView and gets no observer.
        if (layoutState != null && !layoutState.revealed) {
            RevealManager.getInstance().observe(layoutState.id, this, result -> {
                layoutState.revealed = result;
                refreshLayout();
            });
        }
    }

    public final void refreshLayout() {
        // Posting to the main looper keeps the view changes on the main thread, whichever thread
        // the reveal callback runs on.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (layoutState != null) {
                // Clearing first keeps only one of the pair attached at a time.
                this.removeAllViews();

                // A width or height of zero or less leaves that dimension of the current layout
                // params unchanged.
                if (widthDp > 0) {
                    getLayoutParams().width = DimensionUtils.dpToPx(widthDp);
                }

                if (heightDp > 0) {
                    getLayoutParams().height = DimensionUtils.dpToPx(this.heightDp);
                }

                if (layoutState.revealed) {
                    if (primaryView != null) {
                        this.addView(primaryView, new LayoutParams(DimensionUtils.dpToPx(widthDp), DimensionUtils.dpToPx(heightDp)));
                    }
                } else {
                    if (secondaryView != null) {
                        this.addView(secondaryView, new LayoutParams(DimensionUtils.dpToPx(widthDp), DimensionUtils.dpToPx(heightDp)));
                    }
                }
            }
        });
    }
}

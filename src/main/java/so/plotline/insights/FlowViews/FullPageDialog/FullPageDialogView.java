/*
 * Shows a flow step as a full-screen dialog, using the same page builder FlowActivity uses.
 * newInstance builds the content through FlowViewBuilder and returns null when that fails.
 * Otherwise it sets the page and stretches the window to fill the screen. Cancelling the dialog
 * reports to the action listener, and a cancelBehavior of -1 makes it non-cancelable.
 */
package so.plotline.insights.FlowViews.FullPageDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.PlotlineFlowController;
import so.plotline.insights.R;

public class FullPageDialogView extends Dialog {
    public FlowStep step;
    public PlotlineFlowController.ActionListener actionListener;

    public FullPageDialogView(Activity activity, FlowStep step, PlotlineFlowController.ActionListener actionListener) {
        super(activity, R.style.plotline_dialog_fullscreen);
        this.step = step;
        this.actionListener = actionListener;
        // Fires on back press or another cancel, not on a plain dismiss(); it reports the step id
        // with only the last flag true.
        setOnCancelListener(dialog -> {
            if (this.actionListener != null) {
                this.actionListener.onAction(this.step.stepId, null, null, null, null, false, true);
            }
        });
    }

    public static FullPageDialogView newInstance(Activity activity, FlowStep step, PlotlineFlowController.ActionListener actionListener) {
        FullPageDialogView dialogView = new FullPageDialogView(activity, step, actionListener);
        if (step.cancelBehavior.equals(-1)) {
            dialogView.setCancelable(false);
        }
        View contentView = FlowViewBuilder.buildContentView(activity, step, actionListener);
        if (contentView == null) {
            DebugHelper.log("[PL_TRACE] FullPageDialogView content is NULL stepId=" + FlowStep.getStepId(step));
            // The constructed dialog is dropped unshown, and callers learn of the failure from the
            // null.
            return null;
        }
        // The page is built with the dialog's themed context.
        dialogView.setContentView(buildPage(dialogView.getContext(), step, contentView));
        // Makes the window fill both dimensions instead of keeping the dialog's default size.
        dialogView.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialogView;
    }

    // A full-screen scrolling page with the content centred, in the step's background colour
    public static View buildPage(Context context, FlowStep step, View contentView) {
        NestedScrollView scrollView = new NestedScrollView(context);
        // Fill-viewport stretches the frame to at least the visible height, so short content is
        // centred vertically while taller content scrolls.
        scrollView.setFillViewport(true);
        if (ColorHelper.isValidColor(step.layout.styles.bgColor)) {
            scrollView.setBackgroundColor(Color.parseColor(step.layout.styles.bgColor));
        }
        FrameLayout frame = new FrameLayout(context);
        scrollView.addView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // frameParams keeps the content's own size and margins while centring it.
        frame.addView(contentView, DimensionUtils.frameParams(contentView, Gravity.CENTER));
        return scrollView;
    }
}

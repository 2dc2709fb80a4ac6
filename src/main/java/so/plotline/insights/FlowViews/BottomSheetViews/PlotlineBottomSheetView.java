/*
 * Shows one flow step as a Material bottom sheet dialog. newInstance builds the step's content
 * through FlowViewBuilder and wraps it in a vertical layout that carries the step's rounded
 * background. That layout sits inside a NestedScrollView, and newInstance returns null when no
 * content can be built, so callers must check before showing. Cancelling the sheet reports to the
 * action listener through the cancel listener set in the constructor, and show() configures the
 * bottom sheet behavior just before the dialog appears.
 */
package so.plotline.insights.FlowViews.BottomSheetViews;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineFlowController;
import so.plotline.insights.R;

public class PlotlineBottomSheetView extends BottomSheetDialog {
    public FlowStep step;
    public PlotlineFlowController.ActionListener actionListener;

    public PlotlineBottomSheetView(Activity activity, FlowStep step, PlotlineFlowController.ActionListener actionListener) {
        super(activity, R.style.plotline_study_bg);
        this.step = step;
        this.actionListener = actionListener;
        // Runs on a cancel of the dialog, not on a plain dismiss(). It reads the fields rather
        // than the constructor arguments, so later reassignment of step or actionListener changes
        // what gets reported. Of the flags passed, only the last one is true.
        setOnCancelListener(dialog -> {
            if (this.actionListener != null) {
                this.actionListener.onAction(this.step.stepId, null, null, null, null, false, true);
            }
        });
    }

    public static PlotlineBottomSheetView newInstance(Activity activity, FlowStep step, PlotlineFlowController.ActionListener actionListener) {
        PlotlineBottomSheetView sheet = new PlotlineBottomSheetView(activity, step, actionListener);
        // A cancelBehavior of -1 makes the sheet non-cancelable, so back presses and outside
        // touches no longer close it and cannot reach the cancel listener.
        if (step.cancelBehavior.equals(-1)) {
            sheet.setCancelable(false);
        }
        View contentView = FlowViewBuilder.buildContentView(activity, step, actionListener);
        // The dialog object already exists here but is dropped unshown; the null return is how
        // callers learn the step could not be rendered.
        if (contentView == null) {
            DebugHelper.log("[PL_TRACE] PlotlineBottomSheetView content is NULL stepId=" + FlowStep.getStepId(step));
            return null;
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The background is applied only for a colour ColorHelper accepts, because
        // Color.parseColor throws on a string it cannot parse; otherwise the layout gets no
        // background at all.
        if (ColorHelper.isValidColor(step.layout.styles.bgColor)) {
            layout.setBackground(PlotlineUtils.createRoundedDrawable(step.layout.styles.borderRadius,
                    Color.parseColor(step.layout.styles.bgColor)));
        }
        layout.addView(contentView);
        // The scroll view lets content taller than the sheet scroll, and its nested scrolling lets
        // the bottom sheet behavior share drags with it.
        NestedScrollView scrollView = new NestedScrollView(activity);
        scrollView.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sheet.setContentView(scrollView);
        return sheet;
    }

    @Override
    public void show() {
        // The behavior changes are skipped when the legacy-material flag is set, and any exception
        // from them is only logged.
        try {
            if (!Plotline.getInstance().getShouldUseLegacyMaterial()) {
                // Skipping the collapsed state and starting expanded opens the sheet at full
                // content height and hides it straight away when dragged down, instead of stopping
                // at a peek height.
                getBehavior().setSkipCollapsed(true);
                getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // In landscape the sheet width is capped at the step's landscapeWidth,
                    // converted from dp to pixels; portrait keeps the behavior's default width.
                    getBehavior().setMaxWidth(DimensionUtils.dpToPx(step.layout.landscapeWidth));
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        // Called outside the try, so the dialog still appears when configuring the behavior
        // failed.
        super.show();
    }
}

/*
 * Shows a flow step as a full-screen activity. The step and listener must be stored through the
 * static setter before the activity starts, because onCreate reads them and finishes at once when
 * no step is set or no content can be built. A weak static reference to the live instance lets
 * dismissActivity and isShowing reach it from outside without keeping it alive.
 */
package so.plotline.insights.FlowViews.FullPageDialog;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.PlotlineFlowController;

public class FlowActivity extends AppCompatActivity {
    /**
     * Shared by every instance, so a later setter call changes the step a running instance reads
     * on back press.
     */
    public static FlowStep flowStep;
    public static PlotlineFlowController.ActionListener actionListener;
    public static WeakReference<FlowActivity> current = new WeakReference<>(null);

    public static void setFlowStepAndActionListener(FlowStep step, PlotlineFlowController.ActionListener listener) {
        flowStep = step;
        actionListener = listener;
    }

    public static void dismissActivity() {
        FlowActivity activity = current.get();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    public static boolean isShowing() {
        FlowActivity activity = current.get();
        return activity != null && !activity.isFinishing();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (flowStep == null) {
            finish();
            return;
        }
        View contentView = FlowViewBuilder.buildContentView(this, flowStep, actionListener);
        if (contentView == null) {
            DebugHelper.log("[PL_TRACE] FlowActivity content is NULL stepId=" + FlowStep.getStepId(flowStep));
            finish();
            return;
        }
        setContentView(FullPageDialogView.buildPage(this, flowStep, contentView));
        // Registered only after the content is set, so an instance that finished early is never
        // reported as showing.
        current = new WeakReference<>(this);
    }

    @Override
    public void onBackPressed() {
        // A cancelBehavior of -1 swallows back presses, so the activity stays and nothing is
        // reported.
        if (flowStep.cancelBehavior.equals(-1)) {
            return;
        }
        if (actionListener != null) {
            actionListener.onAction(flowStep.stepId, null, null, null, null, false, true);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only while it still points here, so a newer instance created before
        // this one is destroyed stays registered.
        if (current.get() == this) {
            current = new WeakReference<>(null);
        }
        super.onDestroy();
    }
}

/*
 * Receives the built step view for a flow step and decides whether to display it. A non-null view
 * is shown only if Plotline is not disabled and its step type is not in the disabled set. It then
 * becomes the controller's currentView, a ShowViewRunnable is posted to the main thread, and a
 * timeout task may be scheduled. Every other case, a null view included, clears the study-shown
 * flag and sends one debug event.
 */
package so.plotline.insights;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import so.plotline.insights.FlowViews.HapticsListener;
import so.plotline.insights.FlowViews.StepAudioPlayer;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.MapBuilder;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.PlotlineFlowController.PlotlineView;
import so.plotline.insights.PlotlineFlowController.ViewReadyListener;
import so.plotline.insights.Tasks.AsyncStepTask;
import so.plotline.insights.Tasks.TaskRunner;

public class ViewFactoryCallback implements ViewReadyListener {

    /**
     * Supplies flowStep and stepListener; ShowViewRunnable reads them through this field.
     */
    public final FlowStartCallback startCallback;

    public ViewFactoryCallback(FlowStartCallback startCallback) {
        this.startCallback = startCallback;
    }

    @Override
    public void onViewReady(final PlotlineView plotlineView, final StepAudioPlayer plotlineAudioPlayer, final HapticsListener plotlineHaptics) {
        // The modal loader is dismissed first, whatever the outcome.
        PlotlineFlowController.getInstance().dismissModalLoader();
        DebugHelper.log("[PL_TRACE] view factory onReady: listener=" + (plotlineView == null ? "NULL (view could NOT be built)" : "OK")
                + " plotlineDisabled=" + Plotline.getInstance().getShouldDisablePlotline()
                + " stepTypeDisabled=" + Plotline.getDisabledStepTypes().contains(startCallback.flowStep.stepType)
                + " stepType=" + startCallback.flowStep.stepType);
        if (plotlineView != null && !Plotline.getInstance().getShouldDisablePlotline()) {
            if (!Plotline.getDisabledStepTypes().contains(startCallback.flowStep.stepType)) {
                // currentView must be set before posting, because ShowViewRunnable reads it from
                // the controller when it runs.
                PlotlineFlowController.getInstance().currentView = plotlineView;
                // A new Handler on the main looper runs the show on the UI thread whatever thread
                // called onViewReady, and always later, not inline.
                new Handler(Looper.getMainLooper()).post(new ShowViewRunnable(this, plotlineAudioPlayer, plotlineHaptics));
                // A timeout of zero or less schedules nothing. A positive one calls onAction on
                // the step with both trailing flags true, unless currentView was cleared first,
                // e.g. by a failed show.
                if (startCallback.flowStep.timeout > 0) {
                    final FlowStep step = startCallback.flowStep;
                    PlotlineFlowController.getInstance().pendingTask = new AsyncStepTask(() -> {
                        if (PlotlineFlowController.getInstance().currentView == null) {
                            return;
                        }
                        PlotlineFlowController.getInstance().currentView.onAction(step.stepId, null, null, null, null, true, true);
                    }, startCallback.flowStep.timeout);
                    // The task is stored as the controller's pendingTask before it is started,
                    // replacing any earlier one held there.
                    TaskRunner.execute(PlotlineFlowController.getInstance().pendingTask);
                }
                return;
            }
        }
        DebugHelper.log("[PL_TRACE] showFlow BAIL at view factory: listenerNull=" + (plotlineView == null)
                + " plotlineDisabled=" + Plotline.getInstance().getShouldDisablePlotline()
                + " stepTypeDisabled=" + Plotline.getDisabledStepTypes().contains(startCallback.flowStep.stepType));
        // One bail path covers a null view, disabled Plotline and a disabled step type, so all
        // three send the same debug code.
        Plotline.getInstance().setStudyShown(false);
        Map<String, String> debugParams = MapBuilder.of(
                "stepId", FlowStep.getStepId(startCallback.flowStep),
                "flowId", Plotline.getInstance().getFlowStore().activeFlowId
        );
        DebugHelper.sendDebugEvent(DebugCode.PL_E_PLOTLINE_DISABLED_OR_STEP_TYPE_DISABLED, debugParams);
    }
}

/*
 * Runs on the main thread after ViewFactoryCallback has stored the step view as the controller's
 * currentView. It shows that view, then notifies the step listener and starts audio and haptics.
 * Any failure resets the study-shown flag and clears currentView.
 */
package so.plotline.insights;

import so.plotline.insights.FlowViews.HapticsListener;
import so.plotline.insights.FlowViews.StepAudioPlayer;
import so.plotline.insights.Helpers.DebugHelper;

public class ShowViewRunnable implements Runnable {

    public final ViewFactoryCallback factoryCallback;
    public final StepAudioPlayer audioPlayer;
    public final HapticsListener haptics;

    public ShowViewRunnable(ViewFactoryCallback factoryCallback, StepAudioPlayer audioPlayer, HapticsListener haptics) {
        this.factoryCallback = factoryCallback;
        this.audioPlayer = audioPlayer;
        this.haptics = haptics;
    }

    @Override
    public void run() {
        try {
            // currentView is read when this runs, not when it was posted; if it is null by then,
            // the getClass call throws and the catch path runs.
            DebugHelper.log("[PL_TRACE] calling plotlineViewListener.show() for stepId=" + factoryCallback.startCallback.flowStep.stepId + " listenerClass=" + PlotlineFlowController.getInstance().currentView.getClass().getName());
            PlotlineFlowController.getInstance().currentView.showView();
            DebugHelper.log("[PL_TRACE] plotlineViewListener.show() returned OK for stepId=" + factoryCallback.startCallback.flowStep.stepId);
            // showView comes first, so onStepShown, audio and haptics happen only after the view
            // is shown; a throw in any of them skips the rest.
            if (factoryCallback.startCallback.stepListener != null) {
                factoryCallback.startCallback.stepListener.onStepShown(factoryCallback.startCallback.flowStep.stepId);
            }
            audioPlayer.play();
            haptics.perform();
        } catch (Throwable e) {
            DebugHelper.log("[PL_TRACE] show() THREW " + e.getClass().getName() + ": " + e.getMessage() + " -> render path failed for stepId=" + factoryCallback.startCallback.flowStep.stepId + " (likely R8-stripped class)");
            DebugHelper.logException(e);
            Plotline.getInstance().setStudyShown(false);
            // Clearing currentView also makes the timeout task set up in ViewFactoryCallback
            // return without acting.
            PlotlineFlowController.getInstance().currentView = null;
        }
    }
}

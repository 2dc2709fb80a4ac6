/*
 * Waits for a flow step's resources to load, then asks PlotlineFlowController to build the step's
 * view, passing a ViewFactoryCallback that wraps this object to receive the result. If loading
 * fails, it logs and reports the failure, clears the study-shown flag and ends the step.
 */
package so.plotline.insights;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.util.LinkedHashMap;
import java.util.Map;

import so.plotline.insights.Helpers.AnalyticsCode;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.MapBuilder;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.PlotlineFlowController.StepListener;

public class FlowStartCallback implements ResourceLoader.ResourceLoaderListener {
    public final Activity hostActivity;
    public final FlowStep flowStep;
    /**
     * May be null; each use checks it first.
     */
    public final StepListener stepListener;

    public FlowStartCallback(Activity activity, FlowStep step, StepListener stepListener) {
        this.hostActivity = activity;
        this.flowStep = step;
        this.stepListener = stepListener;

    }

    @Override
    public void onResourcesLoaded() {
        Activity activity = hostActivity;
        // Use the resumed activity when the original one is no longer resumed
        if (activity instanceof FragmentActivity) {
            FragmentActivity fa = (FragmentActivity) activity;
            // Only a FragmentActivity exposes the lifecycle checked here; any other activity is
            // used as given. A swap needs all three: host not RESUMED, framework exactly "NATIVE",
            // and a non-null resumed activity, e.g. a host in STARTED under NATIVE is replaced by
            // the resumed one.
            if (fa.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED
                    && Plotline.getInstance().getFramework().equals("NATIVE")
                    && Plotline.getInstance().getResumedActivity() != null) {
                activity = Plotline.getInstance().getResumedActivity();
            }
        }
        // The callback keeps this object, and it and ShowViewRunnable later read flowStep and
        // stepListener through it.
        ViewFactoryCallback callback = new ViewFactoryCallback(this);
        PlotlineFlowController.createViewListener(activity, flowStep, stepListener, callback);
    }

    @Override
    public void onResourcesFailed(String errorDetails) {
        DebugHelper.log("Failed to load flow resources: " + errorDetails);
        Map<String, String> debugParams = MapBuilder.of(
                "stepId", flowStep.stepId,
                "flowId", Plotline.getInstance().getFlowStore().activeFlowId
        );
        DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, debugParams);
        DebugHelper.trackAnalytics(AnalyticsCode.PL_E_RESOURCE_LOADING_FAILED, new LinkedHashMap<>(MapBuilder.of(
                "stepId", flowStep.stepId,
                "flowId", Plotline.getInstance().getFlowStore().activeFlowId
        )));
        // Nothing will be displayed, so the study-shown flag is reset, then the step is ended if a
        // listener exists.
        Plotline.getInstance().setStudyShown(false);
        if (stepListener != null) {
            stepListener.onStepEnd(flowStep.stepId);
        }
    }
}

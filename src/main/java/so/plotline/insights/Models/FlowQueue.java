/*
 * Holds flow definitions received as JSON and runs one flow at a time as a list of steps walked by
 * an index. addFlows registers definitions by id and indexes them by trigger event name;
 * enqueueFlow replaces the running step list with one flow's steps; handleTrigger decides whether
 * the step at stepIndex may be shown for a trigger and, if so, calls showStep. showStep hands the
 * step to PlotlineFlowController, whose callbacks advance the index, move it to another step, or
 * clear the queue. While a flow runs, steps stay in the list and only stepIndex moves; clearQueue
 * resets both.
 */
package so.plotline.insights.Models;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.Helpers.AnalyticsCode;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.MapBuilder;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineFlowController;
import so.plotline.insights.Tasks.DecisionTask;
import so.plotline.insights.Track;

public class FlowQueue {
    /**
     * Flow definitions keyed by flow id, filled by addFlows and read by getFlow.
     */
    public Map<String, FlowModel> flowsById = new ConcurrentHashMap<>();
    /**
     * Each set holds ids that are also keys of flowsById; a flow with several trigger events
     * appears in several sets.
     */
    public Map<String, Set<String>> triggerToFlowIds = new HashMap<>(); // Map of eventName to relevant flow ids

    /**
     * Steps of the flow named by activeFlowId, in order. Shown steps are not removed, so
     * onStepSkip can jump to any step by id.
     */
    public ArrayList<FlowStep> steps = new ArrayList<>();
    /**
     * Position of the next step to show; a value equal to steps.size() means the flow has no more
     * steps.
     */
    public Integer stepIndex = 0;

    /**
     * Starts empty so the equals check in enqueueFlow never meets null before the first flow is
     * queued.
     */
    public String activeFlowId = "";
    public String journeyId = "";

    public FlowStep getActiveStep() {
        return peekActiveFlowStep();
    }

    /**
     * Removes the backdrop before dropping the steps, so an ended or reset flow does not leave the
     * overlay on screen.
     */
    public void clearQueue() {
        PlotlineFlowController.removeBackdrop();
        steps.clear();
        stepIndex = 0;
    }

    public void clearFlows() {
        if (flowsById != null && flowsById.size() > 0) {
            flowsById.clear();
        }
    }

    /**
     * Compares against the first step in the list, not the one at stepIndex, so it is true only
     * while showing the flow's opening step and stays false for any later one.
     */
    public boolean isActiveStep(String stepId) {
        if (steps == null || steps.isEmpty()) return false;
        return steps.get(0).stepId.equals(stepId);
    }

    public FlowModel getFlow(String flowId) {
        return flowsById.get(flowId);
    }

    /**
     * Removes the id from every trigger set it was listed in; the flowsById entry itself is
     * dropped only when the flow has an empty triggerEvents list.
     */
    public void removeFlow(String flowId) {
        if (flowId == null) {
            return;
        }
        if (flowsById.containsKey(flowId)) {
            FlowModel fd = flowsById.get(flowId);
            if (fd != null && fd.triggerEvents != null) {
                for (String triggerEvent : fd.triggerEvents) {
                    if (triggerToFlowIds.containsKey(triggerEvent) &&
                            triggerToFlowIds.get(triggerEvent).contains(fd.id)) {
                        triggerToFlowIds.get(triggerEvent).remove(fd.id);
                    }
                }
                if (fd.triggerEvents.size() == 0) {
                    flowsById.remove(flowId);
                }
            }
        }
    }

    /**
     * Each array element is parsed on its own, so a JSONException on one element is logged and the
     * loop goes on with the next.
     */
    public void addFlows(JSONArray data) {
        for (int i = 0; i < data.length(); i++) {
            try {
                FlowModel fd = new FlowModel(data.getJSONObject(i));
                // A flow is skipped when id, trigger events, user filter or type is missing, when
                // its id is empty, or when it has neither an element id nor a valid element
                // selector.
                if (fd.id == null || fd.triggerEvents == null || fd.userFilter == null
                        || fd.flowType == null
                        || ((fd.clientElementId == null && !ClientElementSelector.isValid(fd.clientElementSelector))
                            || fd.id.equals(""))) {
                    DebugHelper.log("[PL_TRACE] addData SKIP flow (missing fields): id=" + fd.id
                            + " triggerEventsNull=" + (fd.triggerEvents == null)
                            + " userFilterNull=" + (fd.userFilter == null)
                            + " flowTypeNull=" + (fd.flowType == null));
                    continue;
                }
                // A later flow with the same id replaces the earlier one here, while its trigger
                // events are added on top of those already mapped.
                flowsById.put(fd.id, fd);
                // Update trigger events map
                for (String s : fd.triggerEvents) {
                    if (!triggerToFlowIds.containsKey(s)) triggerToFlowIds.put(s, new HashSet<String>());
                    triggerToFlowIds.get(s).add(fd.id);
                }
                DebugHelper.log("[PL_TRACE] addData registered flowId=" + fd.id
                        + " triggerEvents=" + fd.triggerEvents + " flowType=" + fd.flowType
                        + " clientElementId=" + fd.clientElementId);
                // DECISION flows also start a DecisionTask as soon as they are registered, besides
                // being stored like the others.
                if (fd.flowType.equals("DECISION")) {
                    DecisionTask.start(fd);
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * Starts a new flow by replacing the whole step list; any unfinished flow is discarded through
     * clearQueue.
     */
    public void enqueueFlow(String flowId, String journeyId, JSONArray flowStepArray) {
        DebugHelper.log("[PL_TRACE] addQueue flowId=" + flowId + " journeyId=" + journeyId
                + " steps=" + (flowStepArray == null ? 0 : flowStepArray.length())
                + " studyShown=" + Plotline.getInstance().getStudyShown());
        // Refuses to queue while another campaign is on screen, leaving the current steps and ids
        // untouched.
        if (Plotline.getInstance().getStudyShown()) {
            DebugHelper.log("[PL_TRACE] addQueue BAIL: studyShown=true (a campaign already active)");
            DebugHelper.sendDebugEvent(DebugCode.PL_E_ACTIVE_CAMPAIGN_SHOWING, MapBuilder.of("flowId", flowId, "journeyId", journeyId));
            return;
        }
        // The same flow is refused only while it still has unshown steps; once stepIndex reaches
        // the end it can be queued again from its first step.
        if (steps.size() > stepIndex && this.activeFlowId.equals(flowId)) {
            DebugHelper.log("[PL_TRACE] addQueue BAIL: flow already active flowId=" + flowId);
            DebugHelper.sendDebugEvent(DebugCode.PL_E_FLOW_ALREADY_ACTIVE, MapBuilder.of("flowId", flowId, "journeyId", journeyId));
            return;
        }
        this.clearQueue();
        this.activeFlowId = flowId;
        this.journeyId = journeyId;
        int added = 0;
        int skipped = 0;
        // Invalid steps are counted and left out, so stored step positions can differ from
        // positions in the source array.
        for (int j = 0; j < flowStepArray.length(); j++) {
            try {
                FlowStep st = new FlowStep(flowStepArray.getJSONObject(j));
                if (st.valid) {
                    steps.add(st);
                    added++;
                }
                else {
                    skipped++;
                    DebugHelper.log("[PL_TRACE] addQueue SKIP step index=" + j + " !isInitialized flowId=" + flowId);
                }

            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        DebugHelper.log("[PL_TRACE] addQueue DONE flowId=" + flowId + " added=" + added + " skipped=" + skipped + " queuedSize=" + steps.size());
    }

    /**
     * The checks run in a fixed order and the first failing one returns, removing the backdrop in
     * most cases. A null compositeTriggerEvents marks an element or page trigger; a non-null set
     * marks other trigger events.
     */
    public void handleTrigger(final Context context, Set<String> compositeTriggerEvents, boolean shouldLaunchManually) {
        Activity displayActivity = Track.getDisplayActivity(context);
        DebugHelper.log("[PL_TRACE] actOnQueue activeFlowId=" + activeFlowId
                + " displayActivity=" + (displayActivity == null ? "NULL" : displayActivity.getClass().getSimpleName())
                + " studyShown=" + Plotline.getInstance().getStudyShown()
                + " queueSize=" + (steps == null ? 0 : steps.size()));
        if (displayActivity == null || Plotline.getInstance().getStudyShown()) {
            DebugHelper.log("[PL_TRACE] actOnQueue BAIL: activityNull=" + (displayActivity == null) + " studyShown=" + Plotline.getInstance().getStudyShown());
            DebugHelper.sendDebugEvent(DebugCode.PL_E_NULL_ACTIVITY_OR_ACTIVE_CAMPAIGN, null);
            return;
        }

        final FlowStep activeFlowStep = peekActiveFlowStep();
        // A step with no triggers, no element id and no valid selector is shown at once, but only
        // for a non-composite call; showStep's push-permission path relies on this to show such a
        // following step right away.
        if (activeFlowStep != null && activeFlowStep.triggerEvents.size() == 0 && activeFlowStep.clientElementId.isEmpty() && !ClientElementSelector.isValid(activeFlowStep.clientElementSelector) && compositeTriggerEvents == null) {
            // Directly show step for no-trigger, no-element steps
            DebugHelper.log("[PL_TRACE] actOnQueue SHOW directly: no triggerEvents + no element + compositeTriggerEvents==null stepId=" + FlowStep.getStepId(activeFlowStep) + " flowId=" + activeFlowId);
            showStep(displayActivity);
            return;
        }

        // Reached with a null step or, for a step with no triggers, when the composite set is
        // non-null or the step has an element.
        if (activeFlowStep == null || activeFlowStep.triggerEvents.size() == 0) {
            DebugHelper.log("[PL_TRACE] actOnQueue BAIL: activeFlowStep " + (activeFlowStep == null ? "==null" : "has 0 triggerEvents") + " (PL_E_EMPTY_STEP_OR_EMPTY_TRIGGERS) flowId=" + activeFlowId);
            DebugHelper.sendDebugEvent(DebugCode.PL_E_EMPTY_STEP_OR_EMPTY_TRIGGERS, null);
            PlotlineFlowController.removeBackdrop();
            return;
        }

        // A manual launch ignores element and trigger matching once the step has at least one
        // trigger.
        if (shouldLaunchManually) {
            DebugHelper.log("[PL_TRACE] actOnQueue SHOW: shouldLaunchManually=true stepId=" + FlowStep.getStepId(activeFlowStep) + " flowId=" + activeFlowId);
            showStep(displayActivity);
            return;
        }

        if (compositeTriggerEvents != null) {
            // A step bound to an element cannot be shown by a non-element trigger.
            if (!activeFlowStep.clientElementId.isEmpty() || ClientElementSelector.isValid(activeFlowStep.clientElementSelector)) {
                DebugHelper.log("[PL_TRACE] actOnQueue BAIL: non-element trigger but step HAS element id/selector (PL_E_NON_ELEMENT_HAS_ELEMENT_IDS) stepId=" + FlowStep.getStepId(activeFlowStep) + " flowId=" + activeFlowId + " clientElementId=" + activeFlowStep.clientElementId);
                DebugHelper.sendDebugEvent(DebugCode.PL_E_NON_ELEMENT_HAS_ELEMENT_IDS, MapBuilder.of("stepId", FlowStep.getStepId(activeFlowStep), "flowId", activeFlowId));
                PlotlineFlowController.removeBackdrop();
                return;
            }

            // Copies the step's triggers so retainAll leaves them untouched. With step triggers
            // {A, B} and composite {B, C}, the intersection is {B}, so the step is shown.
            Set<String> matchedTriggers = new HashSet<>(activeFlowStep.triggerEvents);
            matchedTriggers.retainAll(compositeTriggerEvents);
            if (matchedTriggers.isEmpty()) {
                DebugHelper.log("[PL_TRACE] actOnQueue BAIL: composite trigger not in step triggerEvents (PL_E_TRIGGER_EVENT_MISMATCH) stepId=" + FlowStep.getStepId(activeFlowStep) + " flowId=" + activeFlowId + " stepTriggers=" + activeFlowStep.triggerEvents + " compositeTriggers=" + compositeTriggerEvents);
                DebugHelper.sendDebugEvent(DebugCode.PL_E_TRIGGER_EVENT_MISMATCH, MapBuilder.of("stepId", FlowStep.getStepId(activeFlowStep), "flowId", activeFlowId));
                PlotlineFlowController.removeBackdrop();
                return;
            }
            DebugHelper.log("[PL_TRACE] actOnQueue SHOW: composite trigger matched stepId=" + FlowStep.getStepId(activeFlowStep) + " flowId=" + activeFlowId + " matched=" + matchedTriggers);
            showStep(displayActivity);
            return;
        }

        // For element triggers the step must name an element id or carry a valid selector.
        if (activeFlowStep.clientElementId.isEmpty() && !ClientElementSelector.isValid(activeFlowStep.clientElementSelector)) {
            // This step does not qualify for showing (no element id or element selector)
            DebugHelper.log("[PL_TRACE] actOnQueue BAIL: element trigger but step has no element id/selector (PL_E_MISSING_ELEMENT_ID_OR_SELECTOR) stepId=" + FlowStep.getStepId(activeFlowStep) + " flowId=" + activeFlowId);
            DebugHelper.sendDebugEvent(DebugCode.PL_E_MISSING_ELEMENT_ID_OR_SELECTOR, MapBuilder.of("stepId", FlowStep.getStepId(activeFlowStep), "flowId", activeFlowId));
            PlotlineFlowController.removeBackdrop();
            return;
        }

        // Here the trigger list holds page names: with triggers {Home, Cart}, the step is shown
        // only while the current page is Home or Cart.
        if (!activeFlowStep.triggerEvents.contains(Plotline.getInstance().getCurrentPage())) {
            // For this step to qualify for showing, the current page must be one of its triggers
            DebugHelper.log("[PL_TRACE] actOnQueue BAIL: currentPage not in step triggerEvents (PL_E_PAGE_NOT_IN_STEP_TRIGGERS) stepId=" + FlowStep.getStepId(activeFlowStep) + " flowId=" + activeFlowId + " currentPage=" + Plotline.getInstance().getCurrentPage() + " stepTriggers=" + activeFlowStep.triggerEvents);
            DebugHelper.sendDebugEvent(DebugCode.PL_E_PAGE_NOT_IN_STEP_TRIGGERS, MapBuilder.of("stepId", FlowStep.getStepId(activeFlowStep), "flowId", activeFlowId));
            PlotlineFlowController.removeBackdrop();
            return;
        }

        // Show the step only once its target element is visible
        DebugHelper.log("[PL_TRACE] actOnQueue resolving view position stepId=" + FlowStep.getStepId(activeFlowStep) + " flowId=" + activeFlowId
                + " clientElementId=" + activeFlowStep.clientElementId
                + " clientFragmentId=" + activeFlowStep.clientFragmentId);
        try {
            // The result arrives through the listener, so showStep runs only after the element is
            // located; activeFlowStep is final so the callback can read it.
            PlotlineInternal.getInstance().getElementHelper().getViewPosition(
                    displayActivity,
                    activeFlowStep.clientFragmentId,
                    activeFlowStep.clientElementId,
                    activeFlowStep.clientElementSelector,
                    new PlotlineViewPositionCompleteListener() {
                        @Override
                        public void onViewReady(ViewPosition viewPosition) {
                            // A null position means the element was not found on screen; the step
                            // stays at stepIndex for a later trigger.
                            if (viewPosition != null) {
                                DebugHelper.log("[PL_TRACE] actOnQueue onViewReady: element VISIBLE -> showFlowStep stepId=" + FlowStep.getStepId(activeFlowStep) + " flowId=" + activeFlowId);
                                showStep(displayActivity);
                            } else {
                                DebugHelper.log("[PL_TRACE] actOnQueue onViewReady: viewPosition==null element NOT VISIBLE (PL_E_ELEMENT_NOT_VISIBLE) stepId=" + FlowStep.getStepId(activeFlowStep) + " flowId=" + activeFlowId + " clientElementId=" + activeFlowStep.clientElementId);
                                DebugHelper.sendDebugEvent(DebugCode.PL_E_ELEMENT_NOT_VISIBLE, MapBuilder.of("stepId", FlowStep.getStepId(activeFlowStep), "flowId", activeFlowId));
                                DebugHelper.trackAnalytics(AnalyticsCode.PL_E_ELEMENT_NOT_VISIBLE, new LinkedHashMap<>(MapBuilder.of("stepId", FlowStep.getStepId(activeFlowStep), "flowId", activeFlowId)));
                                PlotlineFlowController.removeBackdrop();
                            }
                        }
                    });
        } catch (Throwable getPosTh) {
            DebugHelper.log("[PL_TRACE] actOnQueue getViewPosition THREW "
                    + getPosTh.getClass().getName() + ": " + getPosTh.getMessage()
                    + " (likely R8-stripped class)");
            DebugHelper.logException(getPosTh);
        }
    }

    /**
     * Shows the step at stepIndex. The listener keeps the queue in step with the screen:
     * onStepShown advances the index, onStepSkip moves it, onStepEnd clears the queue.
     */
    public void showStep(Activity displayActivity) {
        final FlowStep flowStep = peekActiveFlowStep();
        if (flowStep == null) {
            DebugHelper.log("[PL_TRACE] showFlowStep BAIL: peekActiveFlowStep()==null (PL_E_NO_ACTIVE_STEP) flowId=" + activeFlowId
                    + " queueSize=" + (steps == null ? 0 : steps.size()) + " index=" + stepIndex);
            DebugHelper.sendDebugEvent(DebugCode.PL_E_NO_ACTIVE_STEP, null);
            return;
        }

        // A push-permission step is pointless when notifications are already on, so it is passed
        // over and the next step is tried as a non-manual, non-composite trigger.
        if (flowStep.requestPushPermission && NotificationManagerCompat.from(displayActivity).areNotificationsEnabled()) {
            DebugHelper.log("[PL_TRACE] showFlowStep SKIP step: REQUEST_PUSH_PERMISSION but push already enabled -> pop + actOnQueue stepId=" + flowStep.stepId + " flowId=" + activeFlowId);
            DebugHelper.sendDebugEvent(DebugCode.PL_I_PUSH_PERMISSION_ALREADY_ACTIVE, MapBuilder.of("stepId", flowStep.stepId, "flowId", activeFlowId));
            pollActiveStep();
            handleTrigger(displayActivity, null, false);
            return;
        }

        DebugHelper.log("[PL_TRACE] showFlowStep stepId=" + flowStep.stepId + " stepType=" + flowStep.stepType + " flowId=" + activeFlowId);
        try {
            PlotlineFlowController.showFlow(displayActivity, flowStep, new PlotlineFlowController.StepListener() {
                @Override
                public void onStepShown(String stepId) {

                    // Only increment session count for the first step in the queue
                    if (isActiveStep(stepId)) Plotline.getInstance().incrementSessionCount();

                    // Advance past the shown step
                    pollActiveStep();
                    DebugHelper.log("[PL_TRACE] onShow FIRED (view attached) stepId=" + stepId + " flowId=" + activeFlowId);
                    // The flag is true when this was the last step: with three steps, showing
                    // index 2 polls stepIndex to 3, which equals steps.size().
                    APIHelper.saveFlowAction(activeFlowId, stepId, flowStep, journeyId, "show", "", (steps.size() == stepIndex), null, null, null);
                }

                @Override
                public void onStepEnd(String stepId) {
                    DebugHelper.log("[PL_TRACE] FlowStepListener.endFlow stepId=" + stepId + " flowId=" + activeFlowId + " -> clearActiveFlowArray");
                    clearQueue();
                }

                @Override
                public void onStepSkip(String stepId, String skipToId) {
                    DebugHelper.log("[PL_TRACE] FlowStepListener.goToStep from stepId=" + stepId + " to nextStepId=" + skipToId + " flowId=" + activeFlowId);

                    // Linear search by step id over the whole list, so a skip can move forward or
                    // backward; an id matching no step leaves stepIndex unchanged.
                    for (int c = 0; c < steps.size(); c++) {
                        FlowStep s = steps.get(c);
                        if (s.stepId.equals(skipToId)) {
                            DebugHelper.log("[PL_TRACE] FlowStepListener.goToStep matched nextStepId=" + skipToId + " at index=" + c + " flowId=" + activeFlowId);
                            stepIndex = c;
                            return;
                        }
                    }
                    DebugHelper.log("[PL_TRACE] FlowStepListener.goToStep nextStepId=" + skipToId + " NOT FOUND in activeFlowArray flowId=" + activeFlowId);
                }
            });
        } catch (Throwable showTh) {
            DebugHelper.log("[PL_TRACE] showFlowStep Flows.showFlow THREW "
                    + showTh.getClass().getName() + ": " + showTh.getMessage()
                    + " (likely R8-stripped class)");
            DebugHelper.logException(showTh);
        }
    }

    public FlowStep peekActiveFlowStep() {
        // Returns null once the index reaches the end: with two steps, stepIndex 2 gives null.
        if (steps == null || stepIndex == null || steps.size() <= stepIndex) {
            return null;
        }
        return steps.get(stepIndex);
    }

    /**
     * Advances the index past the current step without removing it, returning that step, or null
     * without moving when the flow is finished.
     */
    public FlowStep pollActiveStep() {
        FlowStep activeStep = peekActiveFlowStep();
        if (activeStep == null) {
            return null;
        }
        stepIndex++;
        return activeStep;
    }
}

/*
 * Records an app event and decides whether it should surface a campaign. track() trims long
 * property values and buffers the event if the SDK is not initialized. Otherwise it expands the
 * event name with matching composite events, queues flows, routes metric events for upload,
 * records the occurrence, and gathers candidate flows, studies and journeys keyed by the expanded
 * names. checkEligibilityAndTriggerCampaign may first move to the main thread to dismiss an active
 * flow. The eligible campaigns then reach triggerCampaign, whose server response chooses a NONE,
 * FLOW, STUDY or JOURNEY branch. All state lives in the shared Plotline instance and its stores,
 * and the study-shown flag gates every display.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Crash.BreadcrumbLogger;
import so.plotline.insights.Database.ClearWidgetDataTask;
import so.plotline.insights.Database.EventRecordTask;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.MapBuilder;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.EventPayload;
import so.plotline.insights.Models.FlowModel;
import so.plotline.insights.Models.Journey;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.Study;
import so.plotline.insights.Modal.StudyDialog;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Network.UploadCallback;
import so.plotline.insights.Tasks.AsyncStepTask;
import so.plotline.insights.Tasks.CompositeEventEvaluator;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Holds only static methods and keeps no fields of its own; every piece of state it reads or
 * changes comes from Plotline.getInstance() and the flow, study and journey stores it exposes.
 */
public class Track {
    /**
     * Main pipeline for one event. context may be null, in which case getDisplayActivity later
     * falls back to the resumed activity. properties may be null too: auto-registration then lists
     * no keys, composite matching is skipped and no properties are attached to uploaded metric
     * events.
     */
    public static void track(String eventName, JSONObject properties, Context context) {

        // Remove properties with overly long values
        JSONObject finProperties = PlotlineUtils.removeLongValues(properties);
        DebugHelper.log("[PL_TRACE] track ENTRY event='" + eventName + "' initialized=" + Plotline.getInstance().getInitialized());

        // Return if not initialized
        if(!Plotline.getInstance().getInitialized()) {
            DebugHelper.log("[PL_TRACE] track BAIL: SDK not initialized yet, buffering event='" + eventName + "' as pre-init");

            // Only the trimmed properties are buffered, and nothing after this point runs for a
            // pre-init event, so it gets no breadcrumb, flow processing, upload or campaign lookup
            // here.
            Plotline.getInstance().addPreInitEvent(eventName, finProperties);
            return;
        }

        BreadcrumbLogger.logEvent(eventName);
        Plotline instance = Plotline.getInstance();

        // triggeredEvents always holds the raw name plus any composite names added below. Every
        // later lookup (flows, metrics, studies, journeys) is keyed on this set, and because it is
        // a set, a composite name equal to the raw name is not duplicated.
        Set<String> triggeredEvents = new HashSet<>();
        triggeredEvents.add(eventName);

        // An event is registered only when registration is enabled and the name is not already in
        // getEvents. A name starting with "a:" also needs getShouldRegisterActivityEvents to be
        // true. For example, "a:Home" with that flag false is skipped, while an unknown "checkout"
        // is registered along with its property keys.
        if(Plotline.getInstance().shouldRegisterAttributesEvents()
                && !instance.getEvents().contains(eventName)
                && (Plotline.getInstance().getShouldRegisterActivityEvents() || !eventName.startsWith("a:"))) {
                    // Auto register event
                    ArrayList<String> propertyKeys = new ArrayList<>();
                    // With null properties the event is still registered, just with an empty key
                    // list.
                    if(finProperties != null) {
                        for (Iterator<String> it = finProperties.keys(); it.hasNext(); ) {
                            propertyKeys.add(it.next());
                        }
                    }
                    APIHelper.registerEvent(eventName, propertyKeys, null, null);
        }
        // Match event with composite event conditions
        if(finProperties != null && instance.getCompositeCodeEventsMap().size() > 0) {
            ArrayList<JSONObject> compositeEvents = instance.getCompositeCodeEventsMap().get(eventName);
            if(compositeEvents != null && compositeEvents.size() > 0) {
                // The names of composite events whose conditions these properties satisfy join the
                // set. For example, {purchase} can become {purchase, big_purchase}, and every
                // later stage then treats big_purchase as if it had fired too.
                triggeredEvents.addAll(CompositeEventEvaluator.getMatchingEventNames(compositeEvents, finProperties));
            }
        }

        // queue flows
        Plotline.getInstance().getFlowStore().handleTrigger(context, triggeredEvents, false);

        // Track events even without triggering any flows
        String metricEventsType = Plotline.getInstance().getMetricEventsType();

        // Metric handling runs for type ALL or SELECTED. It also runs when custom metric events
        // are configured under any other type, and in that case only the custom metric names are
        // actually sent by the loop below.
        if (metricEventsType.equals("ALL") || metricEventsType.equals("SELECTED") || Plotline.getInstance().getMetricEvents().size() > 0) {
            DebugHelper.log("[PL_TRACE] track metric-event handling: metricEventsType=" + metricEventsType + " metricEventsCount=" + Plotline.getInstance().getMetricEvents().size() + " eligibleEvents=" + triggeredEvents.size());
            JSONArray priorityMetricEvents = new JSONArray();
            try {
                // Only the raw event carries properties; composite names are sent bare. Custom
                // metric names go to the priority batch. Otherwise ALL sends every name through
                // the batch uploader and SELECTED sends only names in getStoredEvents. Example:
                // type SELECTED, stored {purchase}, metric {big_purchase}, triggered {purchase,
                // big_purchase, other}: big_purchase is priority, purchase is batched and other is
                // dropped.
                for (String trigEvent: triggeredEvents) {
                    JSONObject eventObj = new JSONObject();
                    eventObj.put("eventName", trigEvent);
                    if (finProperties != null && eventName.equals(trigEvent)) {
                        eventObj.put("properties", finProperties);
                    }

                    // check if  custom metric event
                    if(Plotline.getInstance().getMetricEvents().contains(trigEvent)) {
                        priorityMetricEvents.put(eventObj);
                    } else if(metricEventsType.equals("ALL")) {
                        EventsBatchUploader.submitEvent(new EventPayload(eventObj));
                    } else if(metricEventsType.equals("SELECTED") && Plotline.getInstance().getStoredEvents().contains(trigEvent)) {
                        EventsBatchUploader.submitEvent(new EventPayload(eventObj));
                    }
                }
            } catch (JSONException e) {
                // A JSONException ends the loop early, but names already routed stay routed, and
                // whatever reached priorityMetricEvents is still sent below.
                DebugHelper.logException(e);
            }

            // Priority events skip the batch uploader and go out together in one immediate
            // trackEvents call.
            if (priorityMetricEvents.length() > 0) {
                DebugHelper.log("[PL_TRACE] track: sending trackEvent priorityList size=" + priorityMetricEvents.length());
                APIHelper.trackEvents(priorityMetricEvents, new UploadCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonResponse) {
                        try {
                            // The response must contain a data object. If data is missing or
                            // anything in it throws, the exception is swallowed and no widget data
                            // is cleared.
                            JSONObject data = jsonResponse.getJSONObject("data");
                            JSONArray updatedWidgets = data.optJSONArray("updatedWidgets");
                            if (updatedWidgets != null && updatedWidgets.length() > 0) {
                                // Widget data is cleared off the calling thread, only when the
                                // server lists at least one updated widget.
                                TaskRunner.execute(new ClearWidgetDataTask(updatedWidgets, true, true));
                            }
                        } catch (Exception ignored) {}
                    }

                    @Override
                    public void onFailure() {}
                });
            }
        }

        // Record the occurance of this event
        TaskRunner.execute(new EventRecordTask(eventName, triggeredEvents, finProperties));

        // Check if studyTriggerEvents has any of the triggered event names
        Set<String> studyIds = new HashSet<>();
        // The three loops below union the campaign IDs registered against every name in
        // triggeredEvents. Null sets are tolerated, and an ID reached through both the raw and a
        // composite name is kept once.
        for(String trigEvent : triggeredEvents) {
            if(instance.getStudyStore().studyTriggerEvents.containsKey(trigEvent)) {
                Set<String> currentStudyIds = instance.getStudyStore().studyTriggerEvents.get(trigEvent);
                if(currentStudyIds != null) {
                    studyIds.addAll(currentStudyIds);
                }
            }
        }

        // Check if triggerToFlowIds has any of the triggered event names
        Set<String> flowIds = new HashSet<>();
        // Flow IDs are gathered the same way from the flow store's triggerToFlowIds map.
        for(String trigEvent : triggeredEvents) {
            if(instance.getFlowStore().triggerToFlowIds.containsKey(trigEvent)) {
                Set<String> currentFlowIds = instance.getFlowStore().triggerToFlowIds.get(trigEvent);
                if(currentFlowIds != null) {
                    flowIds.addAll(currentFlowIds);
                }
            }
        }

        // Check if journeyTriggerEvents has any of the triggered event names
        Set<String> journeyIds = new HashSet<>();
        // Journey IDs are gathered the same way from the journey store's journeyTriggerEvents map.
        for(String trigEvent : triggeredEvents) {
            if(instance.getJourneyStore().journeyTriggerEvents.containsKey(trigEvent)) {
                Set<String> currentJourneyIds = instance.getJourneyStore().journeyTriggerEvents.get(trigEvent);
                if(currentJourneyIds != null) {
                    journeyIds.addAll(currentJourneyIds);
                }
            }
        }

        // Collect the candidate campaigns
        List<Campaign> campaigns = new ArrayList<>();
        // Flows become candidates here when they are not anchored to an element (no
        // clientElementId and no valid clientElementSelector). Anchored flows are triggered by
        // the ElementSearchTask once their element is on screen.
        if(flowIds.size() > 0) {
            for(String flowId : flowIds) {
                // An ID that is present in the trigger map but missing from the flows map is
                // skipped rather than failing.
                FlowModel flow = instance.getFlowStore().flowsById.get(flowId);
                if(flow == null) continue;
                if((flow.clientElementId == null || flow.clientElementId.isEmpty()) && !ClientElementSelector.isValid(flow.clientElementSelector)) {
                    campaigns.add(flow);
                }
            }
        }

        // Studies and journeys have no extra filter beyond existing in their store.
        if(studyIds.size() > 0) {
            for(String studyId : studyIds) {
                Study study = instance.getStudyStore().studies.get(studyId);
                if(study == null) continue;
                campaigns.add(study);
            }
        }

        if(journeyIds.size() > 0) {
            for(String journeyId : journeyIds) {
                Journey journey = instance.getJourneyStore().journeys.get(journeyId);
                if(journey == null) continue;
                campaigns.add(journey);
            }
        }

        DebugHelper.log("[PL_TRACE] track '" + eventName + "': flowsForEvent=" + flowIds + " candidateCampaigns=" + campaigns.size() + " registeredFlowIds=" + instance.getFlowStore().flowsById.keySet() + " flowTriggerEventKeys=" + instance.getFlowStore().triggerToFlowIds.keySet());
        DebugHelper.log("[PL_TRACE] track '" + eventName + "': candidate breakdown studiesForEvent=" + studyIds + " journeysForEvent=" + journeyIds + " eligibleEvents=" + triggeredEvents);
        // Candidates are ordered flows, then studies, then journeys. Within each type the order
        // follows HashSet iteration and is not defined.
        checkEligibilityAndTriggerCampaign(campaigns, eventName, triggeredEvents,  finProperties, context);
    }

    public static void track(String eventName) {
        track(eventName, null, null);
    }

    public static void track(String eventName, JSONObject properties) {
        track(eventName, properties, null);
    }

    /**
     * If the active flow's dismissEvents share a name with triggeredEvents, the work is posted to
     * the main looper. This lets the dismissal via ActivityCallback.sendScreenEvent happen before
     * eligibility runs. Otherwise processing happens synchronously on the calling thread.
     * Exceptions on either path are logged, never rethrown.
     */
    public static void checkEligibilityAndTriggerCampaign(
            final List<Campaign> campaigns,
            final String eventName,
            final Set<String> triggeredEvents,
            final JSONObject finProperties,
            final Context context
    ) {
        DebugHelper.log("[PL_TRACE] checkEligiblityAndTriggerCampaign ENTRY event='" + eventName + "' campaigns=" + campaigns.size());

        try {
            // Dismiss the active flow first if one of its dismiss events was triggered
            final String activeFlowId = Plotline.getInstance().getFlowStore().activeFlowId;
            // When no flow is active, or getFlow finds nothing for the ID, activeCampaign is null
            // and the normal path is taken.
            final Campaign activeCampaign = Plotline.getInstance().getFlowStore().getFlow(activeFlowId);
            // disjoint returns false when at least one name is shared. For example, dismissEvents
            // {close_cart} and triggered {close_cart, x} overlap and take the dismiss path.
            if(activeCampaign != null && !Collections.disjoint(activeCampaign.dismissEvents, triggeredEvents)) {
                DebugHelper.log("[PL_TRACE] checkEligiblityAndTriggerCampaign DISMISS PATH: activeFlowId=" + activeFlowId + " has dismissEvent overlapping this event; will dismiss active flow if study shown, then process on main thread");
                Handler handler = new Handler(Looper.getMainLooper());
                // The posted lambda runs later, so this method returns before any processing
                // happens. The outer try cannot catch anything thrown inside it, which is why the
                // lambda has its own try.
                handler.post(() -> {
                    try {
                        // sendScreenEvent is only called while a study is marked shown.
                        // Eligibility processing runs after it in both cases.
                        if(Plotline.getInstance().getStudyShown()) {
                            DebugHelper.log("[PL_TRACE] checkEligiblityAndTriggerCampaign dismissing active flow (studyShown=true) for activeFlowId=" + activeFlowId);
                            ActivityCallback.sendScreenEvent();
                        }
                        checkEligibilityAndTriggerCampaignProcess(campaigns, eventName, triggeredEvents, finProperties, context);
                    } catch (Exception e) {
                        DebugHelper.log("[PL_TRACE] checkEligiblityAndTriggerCampaign dismiss-path handler THREW " + e.getClass().getName() + ": " + e.getMessage());
                        DebugHelper.logException(e);
                    }
                });
            } else {
                DebugHelper.log("[PL_TRACE] checkEligiblityAndTriggerCampaign NORMAL PATH: no active flow to dismiss (activeFlow=" + (activeCampaign == null ? "null" : activeFlowId) + "), processing directly");
                checkEligibilityAndTriggerCampaignProcess(campaigns, eventName, triggeredEvents, finProperties, context);
            }
        } catch (Exception e) {
            DebugHelper.log("[PL_TRACE] checkEligiblityAndTriggerCampaign THREW " + e.getClass().getName() + ": " + e.getMessage());
            DebugHelper.logException(e);
        }
    }

    /**
     * Runs Campaign.checkEligibility and hands the eligible subset from its callback to
     * triggerCampaign with triggerManually false. For an empty list it only logs: the second if
     * skips the check, so no callback fires and nothing is triggered.
     */
    public static void checkEligibilityAndTriggerCampaignProcess(
            final List<Campaign> campaigns,
            final String eventName,
            final Set<String> triggeredEvents,
            final JSONObject finProperties,
            final Context context
    ) {
        DebugHelper.log("[PL_TRACE] checkEligibilityAndTriggerCampaignProcess ENTRY event='" + eventName + "' campaigns=" + campaigns.size());
        if(campaigns.size() == 0) {
            DebugHelper.log("[PL_TRACE] checkEligibilityAndTriggerCampaignProcess BAIL: 0 candidate campaigns for event='" + eventName + "', nothing to check");
        }

        if(campaigns.size() > 0) {
            DebugHelper.log("Eligibility check start with " + campaigns.size() + " campaigns");
            Campaign.checkEligibility(campaigns, (eligibleCampaigns, ineligibleCampaigns) -> {
                DebugHelper.log("[PL_TRACE] checkEligibility callback: eligible=" + eligibleCampaigns.size() + " ineligible=" + ineligibleCampaigns.size() + " for event='" + eventName + "'");

                if (eligibleCampaigns.size() == 0) {
                    DebugHelper.log("[PL_TRACE] checkEligibilityAndTriggerCampaignProcess BAIL: 0 eligible campaigns after eligibility check for event='" + eventName + "' (all filtered out by targeting/segment/freq rules)");
                    return;
                }

                try {
                    DebugHelper.log("Campaign Trigger start with " + eligibleCampaigns.size()+ " campaigns");
                    // Exceptions from triggerCampaign are logged inside the callback, so they
                    // never propagate back into checkEligibility.
                    triggerCampaign(eligibleCampaigns, eventName, triggeredEvents, finProperties, context, false);
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            });
        }
    }

    /**
     * Last shared step: it sends the eligible campaigns to the server and acts on whichever one
     * the server picks. Nothing happens if the list is empty or a study is already shown.
     * triggerManually is used only in the FLOW branch, where it is passed to handleTrigger.
     */
    public static void triggerCampaign(
            List<Campaign> eligibleCampaigns,
            String eventName,
            Set<String> triggeredEvents,
            JSONObject finProperties,
            final Context context,
            boolean triggerManually
    ) {
        DebugHelper.log("[PL_TRACE] triggerCampaign entry event='" + eventName + "' eligible=" + eligibleCampaigns.size() + " studyShown=" + Plotline.getInstance().getStudyShown() + " exceededFlowsLimit=" + Plotline.getInstance().hasExceededFlowsLimit());
        if(!eligibleCampaigns.isEmpty() && !Plotline.getInstance().getStudyShown()) {
            // Once the session flow limit is exceeded, only campaigns with shouldIgnoreFreqCap
            // survive. For example, 3 eligible campaigns with one exempt leave 1, and 3 with none
            // exempt leave 0, which bails at the next check. Only the local reference is replaced;
            // the caller's list is not modified.
            if(Plotline.getInstance().hasExceededFlowsLimit()) {
                DebugHelper.log("Exceeded Session Campaign Limit");
                DebugHelper.log("[PL_TRACE] triggerCampaign FREQ-CAP FILTER: session flows limit exceeded, keeping only campaigns with shouldIgnoreFreqCap; before=" + eligibleCampaigns.size());
                List<Campaign> filteredItems = new ArrayList<>();
                for(Campaign campaign : eligibleCampaigns) {
                    if(campaign.shouldIgnoreFreqCap) {
                        filteredItems.add(campaign);
                    }
                }
                eligibleCampaigns = filteredItems;
                DebugHelper.log("[PL_TRACE] triggerCampaign FREQ-CAP FILTER: after=" + eligibleCampaigns.size() + " campaigns survived the freq-cap filter");
            }

            if(eligibleCampaigns.isEmpty()) {
                DebugHelper.log("[PL_TRACE] triggerCampaign BAIL: all campaigns removed by session freq-cap filter");
                return;
            }

            // Load start is recorded for every surviving candidate before the request. The FLOW
            // and STUDY branches record load end only for the ID the server picked.
            PlotlineUtils.recordCampaignLoadStart(eligibleCampaigns);
            PlotlineUtils.showFirstModal(eligibleCampaigns);

            StringBuilder campaignLog = new StringBuilder();
            for(Campaign campaign : eligibleCampaigns) {
                campaignLog.append(campaign.id).append(",");
            }
            DebugHelper.log("[PL_TRACE] triggerCampaign -> calling server /sdk/campaign/trigger with campaigns=[" + campaignLog + "]");

            // A final copy is needed because eligibleCampaigns may be reassigned above and so
            // cannot be captured by the lambda.
            final List<Campaign> finalCampaigns = eligibleCampaigns;
            APIHelper.triggerCampaign(
                    eligibleCampaigns,
                    eventName,
                    finProperties,
                    response -> {
                        try {
                            // data and campaignType are required. A missing field throws
                            // JSONException, which is caught at the bottom and abandons the whole
                            // response.
                            JSONObject data = response.getJSONObject("data");
                            String campaignType = data.getString("campaignType");
                            DebugHelper.log("[PL_TRACE] triggerCampaign server response campaignType=" + campaignType + " (NONE means nothing eligible to show)");

                            // Handle control group assignments
                            // Track events once per campaign when callback receives them
                            if (data.has("newJourneysNotEntered")) {
                                // Control-group events are tracked before the switch and for every
                                // campaignType, one per ID. For example, ["j1","j2"] produces two
                                // "Plotline Control Group Assigned" events, each with its own
                                // journeyId and null labels.
                                JSONArray newJourneysNotEntered = data.getJSONArray("newJourneysNotEntered");
                                DebugHelper.log("[PL_TRACE] triggerCampaign response: newJourneysNotEntered (control group) count=" + newJourneysNotEntered.length() + " - these journeys assigned to control, not entered");
                                // Track once per journey for control group
                                for (int i = 0; i < newJourneysNotEntered.length(); i++) {
                                    JSONObject journeyIdObj = new JSONObject();
                                    journeyIdObj.put("journeyId", newJourneysNotEntered.getString(i));
                                    PlotlineUtils.trackEvent("Plotline Control Group Assigned", journeyIdObj, null);
                                }
                            }
                            if (data.has("newFlowsNotShown")) {
                                // Flow control-group assignments are tracked the same way, each
                                // event carrying a flowId property.
                                JSONArray newFlowsNotShown = data.getJSONArray("newFlowsNotShown");
                                DebugHelper.log("[PL_TRACE] triggerCampaign response: newFlowsNotShown (control group) count=" + newFlowsNotShown.length() + " - these flows assigned to control, not shown");
                                // Track once per flow for control group
                                for (int i = 0; i < newFlowsNotShown.length(); i++) {
                                    JSONObject flowIdObj = new JSONObject();
                                    flowIdObj.put("flowId", newFlowsNotShown.getString(i));
                                    PlotlineUtils.trackEvent("Plotline Control Group Assigned", flowIdObj, null);
                                }
                            }
                            // A campaignType matching none of the cases falls through the switch,
                            // and nothing is shown.
                            switch (campaignType) {
                                case "NONE":
                                    DebugHelper.log("[PL_TRACE] triggerCampaign response case NONE: server said NONE - nothing to show for event='" + eventName + "'");
                                    PlotlineFlowController.getInstance().dismissModalLoader();
                                    // On NONE, candidates for which getFlow returns a model with a
                                    // non-empty journeyId are removed from the flow store. Flows
                                    // without a journeyId stay in memory.
                                    try {
                                        for(Campaign campaign: finalCampaigns) {
                                            FlowModel flowModel = Plotline.getInstance().getFlowStore().getFlow(campaign.id);
                                            if(flowModel != null && flowModel.journeyId != null && !flowModel.journeyId.isEmpty()) {
                                                Plotline.getInstance().getFlowStore().removeFlow(campaign.id);
                                            }
                                        }
                                    } catch(Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                    break;

                                case "FLOW":
                                    JSONObject flowData = data.getJSONObject("flowData");
                                    String flowId = flowData.getString("flowId");
                                    DebugHelper.log("[PL_TRACE] server selected FLOW flowId=" + flowId + " -> queueing + actOnQueue to show");
                                    PlotlineUtils.recordLoadEnd(flowId);
                                    String journeyId = null;
                                    // triggerSource defaults to "FE". When flowData has a
                                    // journeyId or the source is "BE", journeyId comes from
                                    // optString and the flow is dropped from memory. Because
                                    // optString yields an empty string for a missing key, a "BE"
                                    // flow without journeyId ends up with "" rather than null.
                                    String triggerSource = flowData.optString("triggerSource", "FE");
                                    if (flowData.has("journeyId") || triggerSource.equals("BE")) {
                                        journeyId = flowData.optString("journeyId");

                                        // remove the flow from memory
                                        Plotline.getInstance().getFlowStore().removeFlow(flowId);
                                    }

                                    DebugHelper.sendDebugEvent(
                                            DebugCode.PL_I_RESPONSE_RECEIVED,
                                            MapBuilder.of("journeyId", journeyId, "flowId", flowId)
                                    );

                                    // The flow is queued before handleTrigger runs, so that
                                    // processing pass sees the newly queued steps together with
                                    // the same triggeredEvents.
                                    JSONArray steps = flowData.getJSONArray("flowSteps");
                                    Plotline.getInstance().getFlowStore().enqueueFlow(flowId, journeyId, steps);
                                    Plotline.getInstance().getFlowStore().handleTrigger(context, triggeredEvents, triggerManually);

                                    JSONObject tempLabels = new JSONObject();

                                    // Server labels are copied only when a model for flowId is
                                    // still in flows at this point. Otherwise tempLabels stays
                                    // empty and the tracked event goes out with no labels.
                                    if(flowData.has("labels")) {
                                        FlowModel flowModel = Plotline.getInstance().getFlowStore().flowsById.get(flowId);
                                        if(flowModel != null) {
                                            tempLabels = flowData.getJSONObject("labels");
                                            flowModel.labels = tempLabels;
                                        }
                                    }


                                    // track the event 'Plotline target group assigned'
                                    JSONObject properties = new JSONObject()
                                            .put("flowId", flowId);
                                    // journeyId is null only when neither condition above held; an
                                    // empty string is still added as a property.
                                    if(journeyId != null) {
                                        properties.put("journeyId", journeyId);
                                    }

                                    PlotlineUtils.trackEvent(
                                            "Plotline Target Group Assigned",
                                            properties,
                                            tempLabels
                                    );
                                    break;

                                case "STUDY":
                                    DebugHelper.log("[PL_TRACE] triggerCampaign response case CAMPAIGN_STUDY: server selected a study/widget to show");
                                    JSONObject studyData = data.getJSONObject("studyData");
                                    String studyId = studyData.getString("studyId");
                                    DebugHelper.log("[PL_TRACE] CAMPAIGN_STUDY studyId=" + studyId);
                                    PlotlineUtils.recordLoadEnd(studyId);
                                    DebugHelper.sendDebugEvent(
                                            DebugCode.PL_I_RESPONSE_RECEIVED,
                                            MapBuilder.of("studyId", studyId)
                                    );

                                    // showThankYouScreen is required. thankYouScreenText is read
                                    // only when it is true; otherwise the default message stays in
                                    // place.
                                    Boolean isThankyouActive = studyData.getBoolean("showThankYouScreen");
                                    String thankyouMessage = "Thanks for your input!";
                                    if (isThankyouActive) {
                                        thankyouMessage = studyData.getString("thankYouScreenText");
                                    }
                                    JSONArray questions = studyData.getJSONArray("questions");
                                    final List<Question> displayedQuestions = Question.parseQuestions(questions);

                                    // This return leaves only the response lambda. Load end has
                                    // already been recorded, but no dialog is built and no further
                                    // debug event is sent.
                                    if(displayedQuestions.size() == 0) {
                                        DebugHelper.log("[PL_TRACE] CAMPAIGN_STUDY BAIL: studyId=" + studyId + " has 0 questions after parsing, nothing to render");
                                        return;
                                    }

                                    final Boolean hidePlotline;
                                    // hidePlotline is true only when the key is present and set to
                                    // true; a missing key means false.
                                    if(studyData.has("hidePlotline") && studyData.getBoolean("hidePlotline")) {
                                        hidePlotline = Boolean.TRUE;
                                    } else {
                                        hidePlotline = Boolean.FALSE;
                                    }

                                    // delay is required and is the wait AsyncStepTask applies
                                    // before the display attempt.
                                    final int delay = studyData.getInt("delay");

                                    if (studyData.has("labels")) {
                                        // Labels are stored only if a model exists for this ID.
                                        Study studyModel = Plotline.getInstance().getStudyStore().studies.get(studyId);
                                        if(studyModel != null) {
                                            studyModel.labels = studyData.getJSONObject("labels");
                                        }
                                    }

                                    String thankyouImageUrl = "";
                                    int thankyouImageWidth = 0;
                                    // Both presence and non-null are checked. A missing url or
                                    // width falls back to "" and 0.
                                    if (studyData.has("thankYouImageSettings") && !studyData.isNull("thankYouImageSettings")) {
                                        JSONObject imageSettings = studyData.optJSONObject("thankYouImageSettings");
                                        if (imageSettings != null) {
                                            thankyouImageUrl = imageSettings.optString("url", "");
                                            thankyouImageWidth = imageSettings.optInt("width", 0);
                                        }
                                    }

                                    // These final copies exist because the originals are
                                    // reassigned above and the lambda can only capture effectively
                                    // final variables.
                                    final String finalThankyouMessage = thankyouMessage;
                                    final Boolean finalIsThankyouActive = isThankyouActive;
                                    final String finalThankyouImageUrl = thankyouImageUrl;
                                    final int finalThankyouImageWidth = thankyouImageWidth;

                                    // After the delay, the host activity and the study-shown flag
                                    // are checked again, because either may have changed during
                                    // the wait. For example, another study shown in the meantime
                                    // makes this one bail.
                                    TaskRunner.execute(new AsyncStepTask(() -> {
                                        Activity currentActivity = getDisplayActivity(context);
                                        if (currentActivity != null && !Plotline.getInstance().getStudyShown()) {
                                            // Show modal
                                            Plotline.getInstance().incrementSessionCount();

                                            try {
                                                DebugHelper.log("[PL_TRACE] CAMPAIGN_STUDY building StudyDialog + loading resources for studyId=" + studyId + " on activity=" + currentActivity.getClass().getSimpleName());
                                                // The modal loader is dismissed before the dialog is
                                                // built.
                                                PlotlineFlowController.getInstance().dismissModalLoader();

                                                StudyDialog dialogFragment = StudyDialog.create(
                                                        currentActivity,
                                                        studyId,
                                                        displayedQuestions,
                                                        finalIsThankyouActive,
                                                        finalThankyouMessage,
                                                        hidePlotline,
                                                        finalThankyouImageUrl,
                                                        finalThankyouImageWidth
                                                );

                                                // Do not show other Plotline Campaigns until this campaign is seen
                                                Plotline.getInstance().setStudyShown(true);
                                                // The dialog is handed to StudyLoadCallback together
                                                // with the question resources request; nothing in
                                                // this method displays it directly.
                                                // setStudyShown(true) comes first, so no other
                                                // campaign can be triggered while the resources
                                                // load.
                                                ResourceLoader.loadQuestionResources(
                                                        currentActivity, displayedQuestions,
                                                        finalThankyouImageUrl, new StudyLoadCallback(dialogFragment, studyId)
                                                );
                                            } catch (Throwable e) {
                                                DebugHelper.log("[PL_TRACE] CAMPAIGN_STUDY StudyDialog/ResourceLoader THREW " + e.getClass().getName() + ": " + e.getMessage() + " (likely R8-stripped class)");
                                                DebugHelper.logException(e);
                                            }
                                        } else {
                                            DebugHelper.log("[PL_TRACE] CAMPAIGN_STUDY BAIL after delay: studyId=" + studyId + " activityNull=" + (currentActivity == null) + " studyShown=" + Plotline.getInstance().getStudyShown() + " (no host activity or another campaign already showing)");
                                            // The debug event is sent both when no host activity
                                            // was found and when a study is already showing.
                                            DebugHelper.sendDebugEvent(
                                                    DebugCode.PL_E_ACTIVE_CAMPAIGN_SHOWING,
                                                    MapBuilder.of("studyId", studyId)
                                            );
                                        }
                                    }, delay));
                                    break;

                                case "JOURNEY":
                                    DebugHelper.log("[PL_TRACE] triggerCampaign response case CAMPAIGN_JOURNEY: server selected a journey, extracting nextFlow to enqueue");
                                    // journeyData.nextFlow and its journeyId are required; a
                                    // missing key throws and ends the handler.
                                    JSONObject nextFlow = data.getJSONObject("journeyData").getJSONObject("nextFlow");
                                    String journeyIdJourney = nextFlow.getString("journeyId");
                                    DebugHelper.log("[PL_TRACE] CAMPAIGN_JOURNEY journeyId=" + journeyIdJourney);
                                    DebugHelper.sendDebugEvent(
                                            DebugCode.PL_I_RESPONSE_RECEIVED,
                                            MapBuilder.of("journeyId", journeyIdJourney)
                                    );

                                    Plotline.getInstance().getJourneyStore().fetchJourney(journeyIdJourney);

                                    // journeyLabels stays null unless a journey model is stored
                                    // under this ID when the lookup runs.
                                    Journey journey = Plotline.getInstance().getJourneyStore().journeys.get(journeyIdJourney);

                                    JSONObject journeyLabels = null;
                                    if(journey != null) {
                                        journeyLabels = journey.labels;
                                    }

                                    // track the event 'Plotline target group assigned'
                                    JSONObject journeyProperties = new JSONObject()
                                            .put("journeyId", journeyIdJourney);

                                    PlotlineUtils.trackEvent(
                                            "Plotline Target Group Assigned",
                                            journeyProperties,
                                            journeyLabels
                                    );

                                    // The journey's next flow is queued and shown like a FLOW reply.
                                    Plotline.getInstance().getFlowStore().enqueueFlow(nextFlow.getString("flowId"), journeyIdJourney, nextFlow.getJSONArray("flowSteps"));
                                    Plotline.getInstance().getFlowStore().handleTrigger(context, triggeredEvents, triggerManually);
                                    break;
                            }
                        } catch (Throwable e) {
                            DebugHelper.log("[PL_TRACE] triggerCampaign response handler THREW " + e.getClass().getName() + ": " + e.getMessage() + " (likely R8-stripped class or malformed response)");
                            DebugHelper.logException(e);
                        }
                    }
            );
        } else {
            DebugHelper.log("[PL_TRACE] triggerCampaign BAIL: eligibleEmpty=" + eligibleCampaigns.isEmpty() + " studyShown=" + Plotline.getInstance().getStudyShown());
        }
    }

    /**
     * Prefers the passed context and falls back to the resumed activity when it is null. A
     * FragmentActivity must be RESUMED or STARTED, so one in CREATED returns null. A plain
     * Activity is returned without any lifecycle check.
     */
    public static Activity getDisplayActivity(Context passedContext) {

        final Activity currentActivity;
        if(passedContext != null) {
            currentActivity = findActivity(passedContext);
        } else {
            // Get activity from resumed activity
            currentActivity = findActivity(Plotline.getInstance().getResumedActivity());
        }

        if(currentActivity == null) {
            DebugHelper.log("[PL_TRACE] getDisplayActivity -> NULL");
            return null;
        } else if(currentActivity instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) currentActivity;
            if(activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED &&
                    activity.getLifecycle().getCurrentState() != Lifecycle.State.STARTED) {
                DebugHelper.log("[PL_TRACE] getDisplayActivity -> NULL (activity " + currentActivity.getClass().getSimpleName() + " not RESUMED/STARTED, state=" + activity.getLifecycle().getCurrentState() + "); no host to show on");
                return null;
            }
        }

        DebugHelper.log("[PL_TRACE] getDisplayActivity -> " + currentActivity.getClass().getSimpleName());
        return currentActivity;
    }

    // Unwrap the passed context to return the Activity
    public static Activity findActivity(Context context) {
        // Walks the wrapper chain. For example, a ContextThemeWrapper around an Activity is not an
        // Activity itself, but its base context is, so that Activity is returned. The loop ends
        // with null once a base context is not a ContextWrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }

            context = ((ContextWrapper) context).getBaseContext();
        }

        return null;
    }
}

/*
 * Loads the widgets cached for one screen element in the background and hands the eligible ones to
 * a listener on the main thread. doInBackground reads the cached JSON array for elementId, parses
 * each entry into WidgetData and filters it. It skips steps marked failed, push-permission steps
 * whose permission is already granted, entries older than their own expiry and entries failing
 * their conditions. Story groups are cut down to their eligible stories, and control-group widgets
 * are reported and skipped. The result is either a single widget or every eligible widget whose
 * step allows several, and three static collections keep failed steps and already-sent events for
 * the life of the process.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.os.AsyncTask;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.MapBuilder;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.WidgetData;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;

public class WidgetLoadTask extends AsyncTask<Void, Void, List<WidgetData>> {
    public final Context appContext;
    public final WidgetLoadListener listener;
    public final String elementId;

    /**
     * Widget ids whose control-group call has already been made; being static, each id is reported
     * once per process.
     */
    public static final HashSet<String> requestedWidgetIds = new HashSet<>();
    /**
     * Widget ids for which the target-group assignment event has already been tracked in this
     * process.
     */
    public static final HashSet<String> assignedTargetGroupIds = new HashSet<>();

    /**
     * Step ids passed to markStepFailed; the value is always true, so the map acts as a set, and
     * matching widgets are skipped on every later load.
     */
    public static final ConcurrentHashMap<String, Boolean> failedSteps = new ConcurrentHashMap<>();

    public interface WidgetLoadListener {
        void onWidgetsLoaded(List<WidgetData> widgetData);
    }

    public WidgetLoadTask(Context context, String elementId, WidgetLoadTask.WidgetLoadListener listener) {
        this.elementId = elementId;
        this.listener = listener;
        // Holding the application context avoids keeping the passed context alive for the task's
        // lifetime.
        this.appContext = context.getApplicationContext();

        // The database is prepared before the task runs, since doInBackground reads getDb()
        // directly.
        Plotline.getInstance().initializeDb(context);
    }

    public static void markStepFailed(String stepId) {
        failedSteps.put(stepId, true);
    }

    @Override
    public List<WidgetData> doInBackground(Void... voids) {
        List<WidgetData> widgetData = new ArrayList<>();
        try {
            CachedWidget cachedWidget = Plotline.getInstance().getDb().getWidgetsDao().findByElementId(elementId);
            // With no cached row for the element, an empty list still reaches the listener.
            if (cachedWidget == null) {
                return widgetData;
            }
            // The whole element is cached as one JSON array with one timestamp; a parse error
            // falls to the catch and returns whatever was collected so far.
            JSONArray cachedWidgets = new JSONArray(cachedWidget.widgetsJson);

            for (int i = 0; i < cachedWidgets.length(); i++) {
                WidgetData widget = new WidgetData(cachedWidgets.getJSONObject(i));
                FlowStep nextStep = widget.flowStep;
                // An entry is considered if its step is valid, if it has stories, or if it is a
                // control-group widget (not a target group).
                if ((nextStep != null && nextStep.valid) || (widget.storyGroup.hasStories || !widget.isTargetGroup)) {
                    if (nextStep != null && failedSteps.containsKey(nextStep.stepId)) {
                        DebugHelper.log("Skipping failed step " + nextStep.stepId);
                        continue;
                    }

                    // A step flagged to request push permission is skipped when notifications are
                    // already enabled, and a debug event records the reason.
                    if (nextStep != null && nextStep.requestPushPermission && NotificationManagerCompat.from(appContext).areNotificationsEnabled()) {
                        // Push notification permission already active
                        DebugHelper.sendDebugEvent(DebugCode.PL_I_PUSH_PERMISSION_ALREADY_ACTIVE, MapBuilder.of("stepId", nextStep.stepId, "widgetId", widget.widgetId));
                        continue;
                    }

                    // Check for widget validity
                    long cacheTimeStamp = cachedWidget.timestamp;
                    // Expiry is measured from when the whole element was cached, in milliseconds:
                    // a cache written 600000 ms ago with an expiryTime of 300000 is ignored.
                    long timeDifference = System.currentTimeMillis() - cacheTimeStamp;
                    long expiryTime = widget.expiryTime;
                    if (timeDifference > expiryTime) {
                        DebugHelper.log("Widget Data Expired; Not used");
                    } else {
                        DebugHelper.log("Loaded Widget Data Successfully, " + widget.widgetId);
                        // Check Eligibility
                        boolean eligibility = EligibilityTask.checkEligibilityForStudy(widget.conditions, widget.widgetId, null, null);
                        if (eligibility) {
                            // Only the DEFAULT variant of a target-group widget triggers the
                            // assignment event, and the set limits it to one event per widget id.
                            if (widget.isTargetGroup && Objects.equals(widget.variant, "DEFAULT")) {
                                // Target group assignment, tracked once per widget
                                if (!assignedTargetGroupIds.contains(widget.widgetId)) {
                                    PlotlineUtils.trackEvent("Plotline Target Group Assigned", new JSONObject().put("widgetId", widget.widgetId), widget.analyticsData);
                                    assignedTargetGroupIds.add(widget.widgetId);
                                }
                            }
                            // Check Eligibility for Stories
                            if (widget.storyGroup.hasStories) {
                                // Each story is checked against its own conditions; the group's
                                // list is replaced in place so the widget handed on carries only
                                // eligible stories, and an emptied group drops the widget.
                                List<Story> filteredStories = new ArrayList<>();
                                for (Story story : widget.storyGroup.stories) {
                                    if (EligibilityTask.checkEligibilityForStudy(story.conditions, story.id, null, null)) {
                                        filteredStories.add(story);
                                    }
                                }
                                // Keep only the eligible stories
                                widget.storyGroup.stories.clear();
                                widget.storyGroup.stories.addAll(filteredStories);

                                if (widget.storyGroup.stories.isEmpty()) {
                                    continue;
                                }
                            } else if (!widget.isTargetGroup) {
                                // Not in the target group: track the control group once per widget
                                if (!requestedWidgetIds.contains(widget.widgetId)) {
                                    APIHelper.trackControlGroup(widget.widgetId);
                                    requestedWidgetIds.add(widget.widgetId);
                                }
                                continue;
                            }

                            // A single widget is returned at once unless its step allows several
                            if (widgetData.isEmpty() && (nextStep == null || !nextStep.allowsMultiple)) {
                                widgetData.add(widget);
                                PlotlineUtils.recordLoadStart(widget.widgetId);
                                return widgetData;
                            }

                            // Multi-capable widgets accumulate while the scan continues, and
                            // recordLoadStart is called for each one added.
                            if (nextStep != null && nextStep.allowsMultiple) {
                                widgetData.add(widget);
                                PlotlineUtils.recordLoadStart(widget.widgetId);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A parsing or database error is logged, and the widgets gathered before it are still
            // returned.
            DebugHelper.logException(e);
        }
        return widgetData;
    }

    @Override
    public void onPostExecute(List<WidgetData> eligibleWidgets) {
        // Runs on the main thread; because doInBackground always returns its list, the listener
        // receives a list that may be empty but is not null.
        super.onPostExecute(eligibleWidgets);
        if (this.listener != null) {
            this.listener.onWidgetsLoaded(eligibleWidgets);
        }
    }
}

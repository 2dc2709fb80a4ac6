/*
 * start posts search to a main-looper handler, so searches run on the main thread. Each search
 * looks for the element of every untriggered flow for this page and sends the found flows through
 * the eligibility check. It reposts itself only while some flow is still pending. onScroll
 * debounces extra searches, and stop cancels the queued one.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.WebViewManager;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.FlowModel;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;

/**
 * Polls the page (the given activity, else the resumed one, else the one holding the WebView
 * that the app set), every searchIntervalMillis and again scrollIntervalMillis after a scroll, for
 * the anchor elements of the flows triggered on this page. When an element shows up, its flow is
 * checked for eligibility and triggered once. Polling ends when every such flow has been
 * triggered or the task is stopped.
 */
public class ElementSearchTask {
    public final String pageName;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Set<String> triggeredFlowIds = new HashSet<>();
    /**
     * Kept as one object because removeCallbacks matches by identity; a fresh method reference
     * would not remove the search already queued.
     */
    public final Runnable searchRunnable = this::search;
    public WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * Volatile, so a stop from any thread is seen by the next search and by an eligibility
     * callback that is still pending.
     */
    public volatile boolean stopped = false;

    public ElementSearchTask(String pageName) {
        this.pageName = pageName;
    }

    public void start(Activity activity) {
        activityRef = new WeakReference<>(activity);
        handler.post(searchRunnable);
    }

    public void stop() {
        stopped = true;
        handler.removeCallbacks(searchRunnable);
    }

    public void onScroll() {
        if (stopped) {
            return;
        }
        // Each scroll replaces the queued search. With a 300 ms scroll interval, for example,
        // scrolls at 0, 100 and 200 ms lead to a single search at 500 ms.
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, Plotline.getInstance().getScrollIntervalMillis());
    }

    public void search() {
        if (stopped) {
            return;
        }
        boolean pending = false;
        try {
            Plotline plotline = Plotline.getInstance();
            Activity activity = activityRef.get() != null ? activityRef.get() : plotline.getResumedActivity() != null
                    ? plotline.getResumedActivity() : WebViewManager.getInstance().activityRef.get();
            if (activity == null || !plotline.getInitialized()) {
                pending = true;
            } else {
                View rootView = activity.getWindow().getDecorView();
                List<Campaign> foundFlows = new ArrayList<>();
                for (FlowModel flow : plotline.getFlowStore().flowsById.values()) {
                    // Skips flows that this task has already triggered, flows whose trigger events
                    // don't include this page, and flows with neither an element id nor a valid
                    // selector.
                    if (triggeredFlowIds.contains(flow.id) || !flow.triggerEvents.contains(pageName)
                            || ((flow.clientElementId == null || flow.clientElementId.isEmpty())
                                && !ClientElementSelector.isValid(flow.clientElementSelector))) {
                        continue;
                    }
                    // While a study is shown, the flow counts as pending and is looked for again
                    // later instead of being marked.
                    if (!plotline.getStudyShown() && PlotlineUtils.findElementBySelectorOrId(activity, rootView,
                            flow.clientElementId, flow.clientElementSelector) != null) {
                        // Marked before the eligibility check, so a flow found once is never
                        // searched for again by this task, even if the check finds it ineligible.
                        triggeredFlowIds.add(flow.id);
                        foundFlows.add(flow);
                    } else {
                        pending = true;
                    }
                }
                if (!foundFlows.isEmpty()) {
                    Campaign.checkEligibility(foundFlows, (eligibleCampaigns, ineligibleCampaigns) -> {
                        // The check answers later, and a stop in the meantime cancels the trigger.
                        if (!stopped) {
                            Track.triggerCampaign(eligibleCampaigns, pageName, null, null, activity, false);
                        }
                    });
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        // If no flow matches this page, or every matching flow was found, pending stays false and
        // polling ends. An exception leaves pending as it was set so far.
        if (pending && !stopped) {
            handler.postDelayed(searchRunnable, Plotline.getInstance().getSearchIntervalMillis());
        }
    }
}

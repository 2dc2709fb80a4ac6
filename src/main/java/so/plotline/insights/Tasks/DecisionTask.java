/*
 * start registers a flow by its id, replacing any earlier flow with the same id, and makes sure
 * the single scheduler exists. The scheduler calls decide, which prunes flows that are gone from
 * the flow store. While the SDK is initialized and no study is shown, decide then checks the
 * remaining flows and triggers the eligible ones. stop clears the registry and shuts the scheduler
 * down, so a later start creates a new one.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.FlowModel;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;

/**
 * Every interval seconds, checks the eligibility of the registered DECISION flows of journeys and
 * asks the server to trigger the eligible ones. A decision flow is dropped once it has left the
 * flow store (the server has decided on it).
 */
public class DecisionTask {
    public final int interval;
    /**
     * start may add flows from any thread while decide iterates and removes on the scheduler
     * thread. ConcurrentHashMap's iterators allow removal during the loop without a
     * ConcurrentModificationException.
     */
    public final Map<String, FlowModel> decisionFlows = new ConcurrentHashMap<>();
    public ScheduledExecutorService scheduler;

    public DecisionTask(int interval) {
        this.interval = interval;
    }

    public static void start(FlowModel flow) {
        DecisionTask decisionTask = Plotline.getInstance().getDecisionTask();
        if (decisionTask == null) {
            DebugHelper.log("DecisionTask not created, skipping decision flow " + flow.id);
            return;
        }
        decisionTask.decisionFlows.put(flow.id, flow);
        decisionTask.schedule();
    }

    public static void stop() {
        DecisionTask decisionTask = Plotline.getInstance().getDecisionTask();
        if (decisionTask == null) {
            return;
        }
        decisionTask.decisionFlows.clear();
        // Locks the same monitor as the synchronized schedule method, so the null check and
        // shutdown never interleave with the scheduler's creation.
        synchronized (decisionTask) {
            if (decisionTask.scheduler != null) {
                decisionTask.scheduler.shutdownNow();
                decisionTask.scheduler = null;
            }
        }
    }

    public synchronized void schedule() {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // With a fixed delay, a slow decide pushes the next run back instead of overlapping
            // it. The first run waits a full interval, which must be positive because
            // scheduleWithFixedDelay rejects a delay of zero or less.
            scheduler.scheduleWithFixedDelay(this::decide, interval, interval, TimeUnit.SECONDS);
        }
    }

    public void decide() {
        // Caught here because an exception escaping a periodic task cancels all its later runs.
        try {
            Plotline plotline = Plotline.getInstance();
            List<Campaign> campaigns = new ArrayList<>();
            for (FlowModel flow : decisionFlows.values()) {
                if (plotline.getFlowStore().getFlow(flow.id) == null) {
                    decisionFlows.remove(flow.id);
                } else {
                    campaigns.add(flow);
                }
            }
            if (campaigns.isEmpty() || !plotline.getInitialized() || plotline.getStudyShown()) {
                return;
            }
            String currentPage = plotline.getCurrentPage();
            Campaign.checkEligibility(campaigns, (eligibleCampaigns, ineligibleCampaigns) ->
                    Track.triggerCampaign(eligibleCampaigns, currentPage, null, null, null, true));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}

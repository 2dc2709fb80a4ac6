/*
 * Shows a study dialog once its resources have loaded, then tracks a "Plotline Study Shown" event
 * with the study id, its labels and any load timings. If loading fails, it reports the failure and
 * clears the study-shown flag instead.
 */
package so.plotline.insights;

import android.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import so.plotline.insights.Helpers.AnalyticsCode;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.MapBuilder;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Modal.StudyDialog;
import so.plotline.insights.Models.Study;

public class StudyLoadCallback implements ResourceLoader.ResourceLoaderListener {

    public final StudyDialog dialog;
    public final String studyId;

    public StudyLoadCallback(StudyDialog dialog, String studyId) {
        this.dialog = dialog;
        this.studyId = studyId;
    }

    @Override
    public void onResourcesLoaded() {
        try {
            // The dialog is shown before tracking, so if show throws no event is sent; every
            // exception in this block is logged and swallowed.
            dialog.show();
            Study study = Plotline.getInstance().getStudyStore().studies.get(studyId);
            // The study's labels become the event's second property object; a study missing from
            // the store gives null there.
            JSONObject props = study != null ? study.labels : null;
            JSONObject eventProps = new JSONObject();
            eventProps.put("studyId", studyId);
            // first becomes apiTime and second loadTime, each added only when non-null, so a pair
            // of 120 and null yields only apiTime=120.
            Pair<?, ?> timing = PlotlineUtils.getCampaignLoadTimes(studyId);
            if (timing != null) {
                if (timing.first != null) eventProps.put("apiTime", timing.first);
                if (timing.second != null) eventProps.put("loadTime", timing.second);
            }
            PlotlineUtils.trackEvent("Plotline Study Shown", eventProps, props);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onResourcesFailed(String errorDetails) {
        DebugHelper.log("Failed to load campaign: " + errorDetails);

        Map<String, String> debugParams = MapBuilder.of(
                "studyId", studyId
        );
        DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, debugParams);
        DebugHelper.trackAnalytics(AnalyticsCode.PL_E_RESOURCE_LOADING_FAILED, new LinkedHashMap<>(MapBuilder.of(
                "studyId", studyId
        )));
        // The dialog is never shown on this path; only the flag is reset.
        Plotline.getInstance().setStudyShown(false);
    }
}

/*
 * Holds parsed studies keyed by id, plus an index from each trigger event name to the ids of the
 * studies it triggers. addData fills both maps and clear empties both, which keeps them in step.
 */
package so.plotline.insights.Models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

import so.plotline.insights.Helpers.DebugHelper;

public class StudyStore {
    public Map<String, Study> studies = new ConcurrentHashMap<>();
    public Map<String, Set<String>> studyTriggerEvents = new HashMap<>(); // Map of eventName to relevant study ids

    public void clear() {
        studies.clear();
        studyTriggerEvents.clear();
    }

    public void addData(JSONArray data) {
        for (int i = 0; i < data.length(); i++) {
            try {
                Study study = new Study(data.getJSONObject(i));
                // Studies missing an id, trigger events or user filter are skipped before either
                // map is touched.
                if (study.id == null || study.triggerEvents == null || study.userFilter == null || study.id.equals("")) {
                    DebugHelper.log("[PL_TRACE] addData SKIP study (missing fields): id=" + study.id);
                    continue;
                }
                // Entries are kept across calls: a repeated id replaces the study, while its
                // earlier event names remain in the index. An event listed twice adds the id once,
                // since the index holds sets.
                studies.put(study.id, study);
                for (String s : study.triggerEvents) {
                    if (!studyTriggerEvents.containsKey(s)) studyTriggerEvents.put(s, new HashSet<String>());
                    studyTriggerEvents.get(s).add(study.id);
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
    }
}

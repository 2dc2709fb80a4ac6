/*
 * Holds parsed journeys keyed by id, plus an index from each trigger event name to the ids of the
 * journeys it triggers. addData fills both maps and clear empties both, which keeps them in step;
 * fetchJourney looks a journey up by id and returns null when none is stored.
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

public class JourneyStore {
    public Map<String, Journey> journeys = new ConcurrentHashMap<>();
    public Map<String, Set<String>> journeyTriggerEvents = new HashMap<>(); // Map of eventName to relevant journey ids

    public void clear() {
        journeys.clear();
        journeyTriggerEvents.clear();
    }

    public void addData(JSONArray data) {
        for (int i = 0; i < data.length(); i++) {
            try {
                Journey journey = new Journey(data.getJSONObject(i));
                // Entries lacking an id, trigger events or user filter are skipped before either
                // map is touched, so every id in the index also has an entry in journeys.
                if (journey.id == null || journey.triggerEvents == null || journey.userFilter == null || journey.id.equals("")) {
                    DebugHelper.log("[PL_TRACE] addData SKIP journey (missing fields): id=" + journey.id);
                    continue;
                }
                // addData does not clear first: a repeated id replaces the stored journey, but
                // event names from its earlier version stay in the index pointing at that id. An
                // event listed twice adds the id only once, since the index holds sets.
                journeys.put(journey.id, journey);
                for (String s : journey.triggerEvents) {
                    if (!journeyTriggerEvents.containsKey(s)) journeyTriggerEvents.put(s, new HashSet<String>());
                    journeyTriggerEvents.get(s).add(journey.id);
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
    }

    public Journey fetchJourney(String journeyId) {
        return journeys.get(journeyId);
    }
}

/*
 * Records one occurrence of each event in a set into the local event table, off the main thread.
 * For every name in eventNames it either inserts a new EventAggregate with a count of one and a
 * one-element timestamp list, or reads the stored aggregate, appends the current time to its JSON
 * timestamp list and writes back the raised count. Properties are stored only for the name equal
 * to eventName; the other names keep what they already had. Any exception is logged and ends the
 * loop, so later names in the set are not recorded.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

public class EventRecordTask extends AsyncTask<Void, Void, Void> {
    public String eventName;
    public Set<String> eventNames;
    public JSONObject properties;

    public EventRecordTask(String eventName, Set<String> eventNames, JSONObject properties) {
        this.eventName = eventName;
        this.eventNames = eventNames;
        this.properties = properties;
    }

    @Override
    public Void doInBackground(Void... voids) {
        Plotline plInsights = Plotline.getInstance();
        // If the database has not been set up, the whole batch is dropped without logging
        // anything.
        if(plInsights.getDb() == null){
            return null;
        }
        try {
            EventDao dao = plInsights.getDb().eventDao();

            for (String eventName: eventNames){
                EventAggregate aggregate = dao.findByName(eventName);
                // Check if event exists
                if(aggregate == null) {
                    aggregate = new EventAggregate();
                    aggregate.name = eventName;
                    aggregate.count = 1;
                    aggregate.firstUsed = System.currentTimeMillis();
                    aggregate.lastUsed = System.currentTimeMillis();
                    // The timestamps column holds a JSON array of epoch milliseconds; a new row
                    // starts with only this instant.
                    List<Long> tmpList = new ArrayList<>(Collections.singletonList(aggregate.lastUsed));
                    aggregate.timestamps = EligibilityTask.gson.toJson(tmpList);
                    // Properties belong only to the primary event; other names in the set are
                    // stored without them.
                    if(eventName.equals(this.eventName)){
                        if(properties != null){
                            aggregate.properties = this.properties.toString();
                        }
                    }
                    dao.insert(aggregate);
                } else {
                    // Update the event
                    long timestamp = System.currentTimeMillis();
                    // A row may have a null timestamps column; treating it as an empty JSON array
                    // gives Gson a list to append to.
                    if(aggregate.timestamps == null){
                        aggregate.timestamps = "[]";
                    }
                    DebugHelper.log("Event Data: " + eventName + ", " + aggregate.count + ", " + aggregate.timestamps + ", " + aggregate.properties);
                    // Aggregate timestamps
                    List<Long> tmpList = EligibilityTask.gson.fromJson(aggregate.timestamps, EligibilityTask.longListType);
                    tmpList.add(timestamp);
                    // This keeps a sliding window by dropping at most the oldest entry per call:
                    // with a limit of 3 and stored [a, b, c], the result is [b, c, now].
                    if(tmpList.size() > plInsights.getEventTimestampsLimit()){
                        tmpList.remove(0);
                    }
                    int count = aggregate.count + 1;
                    String updatedProperties = aggregate.properties;
                    if(properties != null && eventName.equals(this.eventName)){
                        updatedProperties = properties.toString();
                    }
                    // The stored count saturates at 50, so a 51st occurrence still writes 50 while
                    // the timestamp list keeps rolling.
                    if(count > 50){
                        count = 50;
                    }
                    // The update is keyed by name and writes count, the new timestamp, the trimmed
                    // list and the chosen properties in one call.
                    dao.update(aggregate.name, count, timestamp, EligibilityTask.gson.toJson(tmpList),
                            updatedProperties);
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }
}

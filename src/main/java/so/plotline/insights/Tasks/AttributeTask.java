/*
 * Runs both database reads in doInBackground and hands the collected results to the callback in
 * onPostExecute. If there is no database, or a read throws, the callback still gets whatever was
 * gathered, which may be an empty list and an empty map.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import so.plotline.insights.Database.AttributeData;
import so.plotline.insights.Database.EventAggregate;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Reads the stored values of the given user attributes and, for each event name in
 * eventAttributeKeys, the listed properties of the last occurrence of that event
 * ({eventName: {property: value}}). The callback always runs, on the main thread.
 */
public class AttributeTask extends AsyncTask<Void, Void, Void> {
    public interface Callback {
        void onAttributesLoaded(List<AttributeData> attributes, Map<String, JSONObject> eventAttributes);
    }

    public final List<String> attributeKeys;
    public final Map<String, Set<String>> eventAttributeKeys;
    public final Callback callback;
    /**
     * Not final, because it is replaced wholesale by the DAO's result when attributeKeys is
     * non-empty; otherwise it stays the empty list.
     */
    public List<AttributeData> attributes = new ArrayList<>();
    public final Map<String, JSONObject> eventAttributes = new HashMap<>();

    public AttributeTask(List<String> attributeKeys, Map<String, Set<String>> eventAttributeKeys, Callback callback) {
        this.attributeKeys = attributeKeys;
        this.eventAttributeKeys = eventAttributeKeys;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        UserDatabase db = Plotline.getInstance().getDb();
        if (db == null) {
            return null;
        }
        try {
            if (!attributeKeys.isEmpty()) {
                attributes = db.getAttributesDao().getAttributesByKeys(attributeKeys);
            }
            if (eventAttributeKeys != null && !eventAttributeKeys.isEmpty()) {
                // One query fetches the rows for every event name in the map at once, rather than
                // one query per event.
                List<EventAggregate> events = db.eventDao().getEventsByKeys(new ArrayList<>(eventAttributeKeys.keySet()));
                for (EventAggregate event : events) {
                    // Properties are stored as a JSON string. A null string gives an empty object,
                    // so no property matches.
                    JSONObject properties = event.properties != null ? new JSONObject(event.properties) : new JSONObject();
                    JSONObject values = new JSONObject();
                    // Copies only the requested properties that the event actually has. For
                    // example, asking {"Purchase": {"amount"}} of properties {"amount": 5, "sku":
                    // "x"} stores {"Purchase": {"amount": 5}}.
                    for (String property : eventAttributeKeys.get(event.name)) {
                        if (properties.has(property)) {
                            values.put(property, properties.get(property));
                        }
                    }
                    // An event with none of the requested properties still gets an entry, as an
                    // empty object.
                    eventAttributes.put(event.name, values);
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        callback.onAttributesLoaded(attributes, eventAttributes);
    }
}

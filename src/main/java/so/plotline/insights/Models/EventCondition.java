/*
 * Parses one condition object, or an array of them, from JSON into public string fields plus an
 * optional time range and reference event. toJson writes the same fields back out, and toString
 * uses it. Fields whose keys are absent stay null.
 */
package so.plotline.insights.Models;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class EventCondition {
    public String type;
    public String key;
    public String aggregate;
    public String relation;
    public String value;
    public String operator;

    public Long timerange;
    public String refevent;

    public EventCondition(JSONObject condition) {
        try {
            // Keys are read in order inside one try. If a read throws, fields already read keep
            // their values, the rest stay null, and the object is still constructed.
            if (condition.has("type"))
                this.type = condition.getString("type");
            if (condition.has("key"))
                this.key = condition.getString("key");
            if (condition.has("aggregate"))
                this.aggregate = condition.getString("aggregate");
            if (condition.has("relation"))
                this.relation = condition.getString("relation");
            if (condition.has("value"))
                this.value = condition.getString("value");
            if (condition.has("operator"))
                this.operator = condition.getString("operator");

            // getString renders any value as text, so a JSON null or the literal string "null"
            // skips getLong and leaves timerange null; a value such as 3600 is stored as 3600L.
            if (condition.has("timerange") && !condition.getString("timerange").equals("null"))
                this.timerange = condition.getLong("timerange");

            // refevent stays null when its value is null, "null" or empty.
            if (condition.has("refevent"))
                if (!condition.getString("refevent").equals("null") && !condition.getString("refevent").isEmpty())
                    this.refevent = condition.getString("refevent");

        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Array entries that are not objects throw on getJSONObject and are logged and skipped, so the
     * returned list can be shorter than the input but is never null.
     */
    public static List<EventCondition> fromJsonArray(JSONArray conditionsJson) {
        List<EventCondition> conditions = new ArrayList<>();
        for (int i = 0; i < conditionsJson.length(); i++) {
            try {
                JSONObject conditionJson = conditionsJson.getJSONObject(i);
                EventCondition condition = new EventCondition(conditionJson);
                conditions.add(condition);

            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }

        return conditions;
    }

    public EventCondition(String eventType, String key, String aggregate, String relation, String value, String operator) {
        this.type = eventType;
        this.key = key;
        this.aggregate = aggregate;
        this.relation = relation;
        this.value = value;
        this.operator = operator;
    }

    public JSONObject toJson() {
        JSONObject output = new JSONObject();
        try {
            output.put("type", type);
            output.put("key", key);
            output.put("aggregate", aggregate);
            output.put("relation", relation);
            output.put("value", value);
            output.put("operator", operator);
            // Android's put removes the key when the value is null, so unset fields such as
            // timerange are left out of the output rather than written as null.
            output.put("timerange", timerange);
            output.put("refevent", refevent);

        } catch (JSONException ignored) {}

        return output;
    }

    @Override
    @NonNull
    public String toString() {
        return this.toJson().toString();
    }
}

package so.plotline.insights.Models;

import org.json.JSONObject;

public class EventPayload {
    public String eventName;
    public JSONObject properties;

    public EventPayload(JSONObject event) {
        this.eventName = event.optString("eventName");
        JSONObject props = event.optJSONObject("properties");
        this.properties = props != null ? props : new JSONObject();
    }

    public EventPayload(String eventName, JSONObject properties) {
        this.eventName = eventName;
        this.properties = properties != null ? properties : new JSONObject();
    }
}

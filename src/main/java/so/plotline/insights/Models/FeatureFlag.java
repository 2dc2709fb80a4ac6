package so.plotline.insights.Models;

import androidx.annotation.NonNull;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class FeatureFlag {
    public String studyId;
    public String name;
    public Boolean enabled;
    public String variant;
    public String value;
    public String payload;
    public boolean excludeFromSync = false;
    public List<EventCondition> campaigns;

    public FeatureFlag(JSONObject flag) {
        try {
            if (flag.has("studyId"))
                this.studyId = flag.getString("studyId");
            if (flag.has("name"))
                this.name = flag.getString("name");
            if (flag.has("enabled"))
                this.enabled = flag.getBoolean("enabled");
            if (flag.has("variant"))
                this.variant = flag.getString("variant");
            if (flag.has("value"))
                this.value = flag.getString("value");
            if (flag.has("payload"))
                this.payload = flag.getString("payload");
            this.excludeFromSync = flag.optBoolean("excludeFromSync", false);
            if (flag.has("campaigns") && !flag.isNull("campaigns"))
                this.campaigns = EventCondition.fromJsonArray(flag.getJSONArray("campaigns"));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public JSONObject toJson() {
        JSONObject output = new JSONObject();
        try {
            output.put("studyId", studyId);
            output.put("name", name);
            output.put("enabled", enabled);
            output.put("variant", variant);
            output.put("value", value);
            output.put("payload", payload);
        } catch (JSONException ignored) {}

        return output;
    }

    @Override
    @NonNull
    public String toString() {
        return this.toJson().toString();
    }
}

package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class TimerConfig {
    // With this type endTime is a wall-clock time in ms; with any other type it is a duration in ms
    public static final String TYPE_DEFAULT = "DEFAULT";

    public String timerType = TYPE_DEFAULT;
    public long endTime = 0;

    public TimerConfig(JSONObject config) {
        try {
            this.timerType = config.optString("timerType", TYPE_DEFAULT);
            this.endTime = config.optLong("endTime", 0);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public TimerConfig() {
    }
}

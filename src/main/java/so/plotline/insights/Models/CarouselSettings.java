package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class CarouselSettings {
    public int flipInterval = 3000;

    public CarouselSettings(JSONObject settings) {
        try {
            this.flipInterval = settings.optInt("flipInterval", 3000);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public CarouselSettings() {
    }
}

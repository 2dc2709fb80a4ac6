package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class CardContent {
    public String imageUrl = "", title = "", subtitle = "", badge = "";

    public CardContent(JSONObject content) {
        try {
            this.imageUrl = content.optString("imageUrl", "");
            this.title = content.optString("title", "");
            this.subtitle = content.optString("subtitle", "");
            this.badge = content.optString("badge", "");
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public CardContent() {
    }
}

package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class CardStyle {
    public String bgColor = "", titleColor = "", subtitleColor = "", badgeColor = "", badgeBgColor = "";
    public Float titleFontSize, subtitleFontSize, badgeFontSize;

    public CardStyle(JSONObject style) {
        try {
            this.bgColor = style.optString("bgColor", "");
            this.titleColor = style.optString("titleColor", "");
            this.subtitleColor = style.optString("subtitleColor", "");
            this.badgeColor = style.optString("badgeColor", "");
            this.badgeBgColor = style.optString("badgeBgColor", "");
            if (style.has("titleFontSize") && !style.isNull("titleFontSize"))
                this.titleFontSize = (float) style.getDouble("titleFontSize");
            if (style.has("subtitleFontSize") && !style.isNull("subtitleFontSize"))
                this.subtitleFontSize = (float) style.getDouble("subtitleFontSize");
            if (style.has("badgeFontSize") && !style.isNull("badgeFontSize"))
                this.badgeFontSize = (float) style.getDouble("badgeFontSize");
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public CardStyle() {
    }
}

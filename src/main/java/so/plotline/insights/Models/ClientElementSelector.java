package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class ClientElementSelector {
    public String text;
    public String type;
    public int nthParent = 0;

    public ClientElementSelector(JSONObject selector) {
        try {
            if (selector.has("text"))
                this.text = selector.getString("text");
            if (selector.has("type"))
                this.type = selector.getString("type");
            this.nthParent = selector.optInt("nthParent", 0);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static boolean isValid(ClientElementSelector selector) {
        return selector != null && selector.type != null && selector.text != null && !selector.text.isEmpty();
    }
}

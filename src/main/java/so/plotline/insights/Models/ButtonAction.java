package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class ButtonAction {
    public String action = "";
    public String effect = "NONE";
    public String target = "";
    public String platform = "";
    public Boolean requireDismiss;
    public Boolean isDismissed;

    public ButtonAction() {
    }

    public ButtonAction(JSONObject buttonAction) {
        try {
            if (buttonAction.has("action"))
                this.action = buttonAction.optString("action");
            if (buttonAction.has("effect"))
                this.effect = buttonAction.optString("effect");
            if (buttonAction.has("target"))
                this.target = buttonAction.optString("target");
            if (buttonAction.has("platform"))
                this.platform = buttonAction.optString("platform");
            if (buttonAction.has("requireDismiss") && !buttonAction.isNull("requireDismiss"))
                this.requireDismiss = buttonAction.getBoolean("requireDismiss");
            if (buttonAction.has("isDismissed") && !buttonAction.isNull("isDismissed"))
                this.isDismissed = buttonAction.getBoolean("isDismissed");
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}

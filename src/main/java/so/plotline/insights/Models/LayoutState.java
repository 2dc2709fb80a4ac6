/*
 * Reads a layout state's id and revealed flag from JSON, defaulting to an empty id and false; the
 * empty constructor keeps those defaults.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class LayoutState {
    public String id = "";
    public boolean revealed = false;

    public LayoutState(JSONObject state) {
        try {
            this.id = state.optString("id", "");
            this.revealed = state.optBoolean("revealed", false);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public LayoutState() {
    }
}

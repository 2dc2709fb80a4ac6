/*
 * Reads a single enabled flag from a modal configuration JSON object, defaulting to false.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class ModalConfig {
    public boolean enabled = false;

    public ModalConfig(JSONObject modalConfig) {
        this.enabled = modalConfig.optBoolean("enabled", false);
    }
}

/*
 * Reads a grid's row and column counts and spacings from JSON, each defaulting to 0. The
 * no-argument constructor keeps those zeros, and a parse exception is logged and keeps the fields
 * read so far.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class GridSettings {
    public int rows = 0, columns = 0;
    public float rowSpacing = 0.0f, columnSpacing = 0.0f;

    public GridSettings(JSONObject settings) {
        try {
            this.rows = settings.optInt("rows", 0);
            this.columns = settings.optInt("columns", 0);
            this.rowSpacing = (float) settings.optDouble("rowSpacing", 0);
            this.columnSpacing = (float) settings.optDouble("columnSpacing", 0);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public GridSettings() {
    }
}

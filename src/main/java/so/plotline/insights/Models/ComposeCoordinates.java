package so.plotline.insights.Models;

import android.graphics.RectF;

public class ComposeCoordinates {
    public String tabId;
    public RectF coordinates;
    public long timestamp;

    public ComposeCoordinates(String tabId, RectF coordinates, long timestamp) {
        this.tabId = tabId;
        this.coordinates = coordinates;
        this.timestamp = timestamp;
    }
}

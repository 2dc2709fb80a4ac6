/*
 * A cached widget payload in widget_data, keyed by client element id, with its JSON text and a
 * last-updated timestamp.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "widget_data")
public class CachedWidget {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "clientElementId")
    public String widgetId;
    @ColumnInfo(name = "widgetData")
    public String widgetsJson;
    @ColumnInfo(name = "lastUpdated")
    public Long timestamp;
}

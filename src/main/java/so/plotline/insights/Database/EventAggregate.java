/*
 * Per-event-name summary row in the events table: a count, first and last use times, and
 * timestamps and properties kept as text.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "events")
public class EventAggregate {
    @PrimaryKey
    @NonNull
    public String name;
    public int count;
    public long firstUsed;
    public long lastUsed;
    public String timestamps;
    public String properties;
}

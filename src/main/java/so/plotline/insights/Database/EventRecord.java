/*
 * One queued event in stored_events: an auto-numbered eventId that orders the queue, the event
 * name, its properties as text and a timestamp.
 */
package so.plotline.insights.Database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "stored_events")
public class EventRecord {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "eventId")
    public int id;
    public String eventName;
    @ColumnInfo(name = "eventProperties")
    public String properties;
    public Long timestamp;
}

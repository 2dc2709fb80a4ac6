/*
 * One cached init response in the init_data table: its JSON body, the ttl read from that body, and
 * the time it was saved in epoch milliseconds.
 */
package so.plotline.insights.Database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "init_data")
public class CachedResponse {
    @PrimaryKey(autoGenerate = true)
    public int id;
    @ColumnInfo(name = "initData")
    public String body;
    @ColumnInfo(name = "ttl")
    public Long ttlMillis;
    @ColumnInfo(name = "lastInitTime")
    public Long savedAt;
}

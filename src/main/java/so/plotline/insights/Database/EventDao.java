package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface EventDao {
    @Insert
    void insert(EventRecord... events);

    @Query("SELECT * FROM stored_events ORDER BY eventId ASC LIMIT :limit")
    List<EventRecord> getEvents(int limit);

    /**
     * Ids returned by getEvents can be passed back here to drop exactly the rows that were read.
     */
    @Query("DELETE FROM stored_events WHERE eventId IN (:ids)")
    void delete(List<Integer> ids);

    @Query("SELECT * FROM events WHERE name IN (:keys)")
    List<EventAggregate> getEventsByKeys(List<String> keys);

    @Query("SELECT * FROM events WHERE name = :name LIMIT 1")
    EventAggregate findByName(String name);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EventAggregate aggregate);

    /**
     * firstUsed keeps its stored value; only the count, last use, timestamps and properties
     * change.
     */
    @Query("UPDATE events SET `count` = :count, lastUsed = :timestamp, timestamps = :timestamps, properties = :properties WHERE name = :name")
    void update(String name, int count, long timestamp, String timestamps, String properties);
}

/*
 * Room access to widget_data: read all rows or one by client element id, clear the table, or bulk
 * insert rows that replace those with the same id, so clearing first replaces the whole set.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface WidgetsDao {
    @Query("SELECT * FROM widget_data")
    List<CachedWidget> getAllWidgets();

    @Query("SELECT * FROM widget_data WHERE clientElementId = :elementId LIMIT 1")
    CachedWidget findByElementId(String elementId);

    @Query("DELETE FROM widget_data")
    void deleteAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(CachedWidget... widgets);
}

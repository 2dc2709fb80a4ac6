/*
 * Room access to init_data: getLatest picks the row with the highest id, and InitDataStore clears
 * the table before each insert.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface InitDataDao {
    @Query("SELECT * FROM init_data ORDER BY id DESC LIMIT 1")
    CachedResponse getLatest();

    @Query("DELETE FROM init_data")
    void deleteAll();

    @Insert
    void insert(CachedResponse response);
}

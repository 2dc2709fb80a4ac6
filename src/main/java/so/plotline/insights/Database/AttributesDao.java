/*
 * Room access to the attributes table: reads by one key or many, an insert that replaces a row
 * with the same key, and an update that changes nothing when the key has no row.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AttributesDao {
    @Query("SELECT * FROM attributes WHERE `key` IN (:keys)")
    List<AttributeData> getAttributesByKeys(List<String> keys);

    @Query("SELECT * FROM attributes WHERE `key` = :key LIMIT 1")
    AttributeData findAttribute(String key);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAttribute(AttributeData attribute);

    @Query("UPDATE attributes SET value = :value WHERE `key` = :key")
    void updateAttribute(String key, String value);
}

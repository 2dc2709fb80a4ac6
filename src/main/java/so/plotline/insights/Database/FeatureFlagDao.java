/*
 * Room access to feature_flags, keyed by featureFlagId: a lookup, an insert that replaces an
 * existing row, and an in-place update that leaves a missing id untouched.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface FeatureFlagDao {
    @Query("SELECT * FROM feature_flags WHERE featureFlagId = :studyId LIMIT 1")
    FeatureFlagRecord findFlagByKey(String studyId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertFlag(FeatureFlagRecord flag);

    /**
     * Parameters map to columns: name to key, enabled to inTargetGroup, variant to variantId, and
     * value to experimentType.
     */
    @Query("UPDATE feature_flags SET `key` = :name, inTargetGroup = :enabled, variantId = :variant, experimentType = :value, payload = :payload WHERE featureFlagId = :studyId")
    void updateFlag(String studyId, String name, Boolean enabled, String variant, String value, String payload);
}

/*
 * One feature flag row. The Java field names differ from the column names, so queries must use the
 * columns: studyId is featureFlagId, name is key, enabled is inTargetGroup and value is
 * experimentType.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "feature_flags")
public class FeatureFlagRecord {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "featureFlagId")
    public String studyId;
    @ColumnInfo(name = "key")
    public String name;
    @ColumnInfo(name = "inTargetGroup")
    public Boolean enabled;
    @ColumnInfo(name = "experimentType")
    public String value;
    @ColumnInfo(name = "variantId")
    public String variant;
    public String payload;
}

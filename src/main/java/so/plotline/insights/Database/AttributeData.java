/*
 * One stored user attribute: a row in the attributes table keyed by name, with its value kept as
 * text.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "attributes")
public class AttributeData {
    @PrimaryKey
    @NonNull
    public String key;
    public String value;
}

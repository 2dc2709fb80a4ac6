/*
 * Last viewed slide per story, one row per storyId, with the slide index and an update time in
 * epoch milliseconds.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "storyview")
public class StoryView {
    @PrimaryKey
    @NonNull
    public String storyId;
    @ColumnInfo(name = "last_viewed_slide_index")
    public Integer lastViewedSlideIndex;
    public Long lastUpdated;
}

/*
 * Reads story progress rows for a set of ids; insert replaces any existing row for the same story,
 * keeping one per story.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface StoryViewDao {
    @Query("SELECT * FROM storyview WHERE storyId IN (:storyIds)")
    List<StoryView> getByStoryIds(List<String> storyIds);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(StoryView storyView);
}

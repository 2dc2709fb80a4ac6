/*
 * Room database over the seven SDK tables at schema version 7, exposing six DAOs, with eventDao
 * covering both event tables; exportSchema is off, so no schema file is written.
 */
package so.plotline.insights.Database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {EventAggregate.class, AttributeData.class, CachedWidget.class, CachedResponse.class,
        StoryView.class, EventRecord.class, FeatureFlagRecord.class}, version = 7, exportSchema = false)
public abstract class UserDatabase extends RoomDatabase {
    public abstract EventDao eventDao();

    public abstract AttributesDao getAttributesDao();

    public abstract WidgetsDao getWidgetsDao();

    public abstract FeatureFlagDao getFeatureFlagDao();

    public abstract InitDataDao initDataDao();

    public abstract StoryViewDao storyViewDao();
}

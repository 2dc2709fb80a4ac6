/*
 * Records off the main thread which slide of a story was last viewed. The new row replaces the
 * story's previous one, since storyId is the primary key and the insert replaces. Nothing is
 * written when the database is unavailable, and write errors are only logged.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

public class SlideViewEvent extends AsyncTask<Void, Void, Void> {
    public final String storyId;
    public final int slideIndex;

    public SlideViewEvent(String storyId, int slideIndex) {
        this.storyId = storyId;
        this.slideIndex = slideIndex;
    }

    @Override
    public Void doInBackground(Void... voids) {
        UserDatabase db = Plotline.getInstance().getDb();
        if (db == null) {
            return null;
        }
        try {
            StoryView storyView = new StoryView();
            storyView.storyId = storyId;
            storyView.lastViewedSlideIndex = slideIndex;
            storyView.lastUpdated = System.currentTimeMillis();
            db.storyViewDao().insert(storyView);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }
}

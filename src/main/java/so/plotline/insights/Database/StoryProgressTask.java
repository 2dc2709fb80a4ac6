/*
 * Loads the last-viewed slide index for a list of stories. The constructor collects their ids,
 * doInBackground reads the matching storyview rows, and onPostExecute hands the map to the
 * listener on the main thread. Stories never viewed, or stored without an index, are absent from
 * the map. A missing database or a failed read gives an empty map rather than an error.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Plotline;

public class StoryProgressTask extends AsyncTask<Void, Void, Map<String, Integer>> {
    public final List<String> storyIds = new ArrayList<>();
    public final StoryProgressListener listener;

    public interface StoryProgressListener {
        void onProgressLoaded(Map<String, Integer> progress);
    }

    public StoryProgressTask(List<Story> stories, StoryProgressListener listener) {
        for (Story story : stories) {
            storyIds.add(story.id);
        }
        this.listener = listener;
    }

    @Override
    public Map<String, Integer> doInBackground(Void... voids) {
        Map<String, Integer> progress = new HashMap<>();
        UserDatabase db = Plotline.getInstance().getDb();
        if (db == null) {
            return progress;
        }
        try {
            // Example: ids [a, b] with only a stored, at index 3, give {a=3}.
            for (StoryView storyView : db.storyViewDao().getByStoryIds(storyIds)) {
                if (storyView.lastViewedSlideIndex != null) {
                    progress.put(storyView.storyId, storyView.lastViewedSlideIndex);
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return progress;
    }

    @Override
    public void onPostExecute(Map<String, Integer> progress) {
        super.onPostExecute(progress);
        listener.onProgressLoaded(progress);
    }
}

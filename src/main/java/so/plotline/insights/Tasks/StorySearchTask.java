/*
 * Searches cached widget JSON off the main thread for a story ID and an optional slide ID.
 * doInBackground parses each cached widget's JSON array into WidgetData, skips expired or
 * ineligible widgets and keeps only eligible stories. When a story's ID matches, it records that
 * filtered list, the group's settings, the story's position and, given a slide ID, the slide's
 * position. onPostExecute passes these fields to the listener on the main thread; a later match
 * overwrites an earlier one, and with no match the list and settings stay null and both indexes 0.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import so.plotline.insights.Database.CachedWidget;
import so.plotline.insights.Database.EligibilityTask;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.Models.WidgetData;

/**
 * Async task which parses cached widget JSON data, converts it into classes and searches for the requested
 * story ID and optionally the slide ID, set in the constructor. If found, story or index values are retrieved and stored to send out
 * on the callback.
 */

public class StorySearchTask extends AsyncTask<Void, Void, Void> {
    
    public String storyId;
    public String slideId;
    public final List<CachedWidget> widgets;
    public List<Story> matchedStories;
    public StorySettings template;
    /**
     * Both start at 0, so the indexes alone cannot show whether anything matched; a null list
     * means no match.
     */
    public int storyIndex, slideIndex;
    public final StorySearchListener listener;

    public interface StorySearchListener {
        void onSearchResult(List<Story> stories, StorySettings template, int storyIndex, int slideIndex);
    }

    public StorySearchTask(String storyId, String slideId, List<CachedWidget> widgetDataList, StorySearchListener storySearchListener) {
        this.slideIndex = 0;
        this.storyIndex = 0;
        this.storyId = storyId;
        this.slideId = slideId;
        this.widgets = widgetDataList;
        this.listener = storySearchListener;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            for (CachedWidget widget: this.widgets) {

                // A parse error here or anywhere below ends the whole search through the outer
                // catch; results already found are still delivered.
                JSONArray widgetsJSON = new JSONArray(widget.widgetsJson);

                for (int j = 0; j < widgetsJSON.length(); j++) {
                    WidgetData widgetData = new WidgetData(widgetsJSON.getJSONObject(j));

                    if (widgetData.storyGroup.hasStories) {

                        // Checking if this data has expired
                        if (System.currentTimeMillis() - widget.timestamp > widgetData.expiryTime) {
                            DebugHelper.log("Widget Data Expired; Not used");
                        }

                        else {
                            // Widget-level eligibility; only eligible widgets have their stories
                            // filtered and searched.
                            if (EligibilityTask.checkEligibilityForStudy(widgetData.conditions, widgetData.widgetId, null, null)
                                    && widgetData.storyGroup.hasStories) {
                                List<Story> filteredStories = new ArrayList<>();
                                for (Story story : widgetData.storyGroup.stories) {
                                    if (EligibilityTask.checkEligibilityForStudy(story.conditions, story.id, null, null)) {
                                        filteredStories.add(story);
                                    }
                                }
                                // Simply overwrite the widget content now
                                widgetData.storyGroup.stories.clear();
                                widgetData.storyGroup.stories.addAll(filteredStories);
                                // A widget with no eligible stories is skipped.
                                if (widgetData.storyGroup.stories.size() == 0) {   // If no stories in data
                                    continue;
                                }

                                for (Story story : widgetData.storyGroup.stories) {
                                    if (story.id.equals(this.storyId)) {
                                        matchedStories = widgetData.storyGroup.stories;
                                        template = widgetData.storyGroup.settings;

                                        storyIndex = widgetData.storyGroup.stories.indexOf(story);

                                        if (slideId != null) {
                                            // The loop does not stop on a match, so with repeated
                                            // slide IDs the last index wins; an unmatched ID
                                            // leaves slideIndex unchanged.
                                            for (Slide slide : story.slides) {
                                                if (slide.id.equals(slideId)) {
                                                    slideIndex = story.slides.indexOf(slide);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }

        } catch (Exception ignored) {
        }

        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the main thread after doInBackground; the listener is called even when nothing
        // matched.
        if (this.listener != null) this.listener.onSearchResult(matchedStories, template, storyIndex, slideIndex);
    }
}

/*
 * Reads one story from JSON, building a Slide for each entry of slides and its targeting
 * conditions from the userFilter array through EventCondition.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class Story {
    public String id = "";
    public String title = "";
    public String thumbnailUrl = "";
    public String backgroundImageUrl = "";
    public boolean isFavourite = false;
    public List<Slide> slides = new ArrayList<>();
    public List<EventCondition> conditions = new ArrayList<>();

    public Story(JSONObject story) {
        try {
            this.id = story.optString("id", "");
            this.title = story.optString("title", "");
            this.thumbnailUrl = story.optString("thumbnailUrl", "");
            this.backgroundImageUrl = story.optString("backgroundImageUrl", "");
            this.isFavourite = story.optBoolean("isFavourite", false);
            JSONArray slidesJson = story.optJSONArray("slides");
            if (slidesJson != null) {
                // A non-object slide entry throws to the catch. That keeps the slides already
                // added, but it also skips the userFilter parsing that follows, which leaves
                // conditions empty.
                for (int i = 0; i < slidesJson.length(); i++) {
                    slides.add(new Slide(slidesJson.getJSONObject(i)));
                }
            }
            if (story.has("userFilter") && !story.isNull("userFilter"))
                this.conditions = EventCondition.fromJsonArray(story.getJSONArray("userFilter"));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}

/*
 * Parses a widget's story group: each element of "stories" becomes a Story, and "settings", when
 * present and not null, replaces the default StorySettings. A missing "enabled" reads as true,
 * unlike the false left by the no-argument constructor.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class WidgetContent {
    public boolean enabled = false;
    public boolean hasStories = false;
    public List<Story> stories = new ArrayList<>();
    public StorySettings settings = new StorySettings();

    public WidgetContent(JSONObject content) {
        try {
            this.enabled = content.optBoolean("enabled", true);
            JSONArray storiesJson = content.optJSONArray("stories");
            if (storiesJson != null) {
                for (int i = 0; i < storiesJson.length(); i++) {
                    stories.add(new Story(storiesJson.getJSONObject(i)));
                }
            }
            // Set after the loop, so an exception while parsing a story skips this line and leaves
            // hasStories false even when earlier stories were already added.
            this.hasStories = !stories.isEmpty();
            if (content.has("settings") && !content.isNull("settings"))
                this.settings = new StorySettings(content.getJSONObject("settings"));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public WidgetContent() {
    }
}

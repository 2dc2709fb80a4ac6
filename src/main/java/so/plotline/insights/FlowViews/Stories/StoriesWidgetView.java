/*
 * Shows a widget's story group as a horizontally scrolling RecyclerView, with items supplied by a
 * StoriesAdapter built from the widget's storyGroup.
 */
package so.plotline.insights.FlowViews.Stories;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import so.plotline.insights.Models.WidgetData;

public class StoriesWidgetView extends RecyclerView {

    public StoriesWidgetView(Context context, WidgetData widget) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setAdapter(new StoriesAdapter(widget.storyGroup));
    }
}

/*
 * Collects what a coachmark needs. The target bounds, title and description are fixed at
 * construction; the highlight radius, step, activity and action listener are set through chained
 * setters that each return the same builder. CoachmarkView reads radius, step and listener in its
 * constructor, so they must be set before the view is created.
 */
package so.plotline.insights.FlowViews.CoachmarkViews;

import android.app.Activity;
import android.graphics.Rect;

import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.PlotlineFlowController.ActionListener;

public class CoachmarkBuilder {
    /**
     * CoachmarkView treats these bounds as screen coordinates and subtracts its own on-screen
     * origin from them.
     */
    public final Rect bounds;
    public final String title;
    public final String description;
    // Radius of the highlight around the target, in dp
    public int radius;
    public FlowStep step;
    public Activity activity;
    public ActionListener actionListener;

    public CoachmarkBuilder(Rect bounds, String title, String description) {
        this.bounds = bounds;
        this.title = title;
        this.description = description;
    }

    public static CoachmarkBuilder forRect(Rect bounds, String title, String description) {
        return new CoachmarkBuilder(bounds, title, description);
    }

    public CoachmarkBuilder setRadius(int radius) {
        this.radius = radius;
        return this;
    }

    /**
     * The activity is stored together with the step, and both are replaced on every call.
     */
    public CoachmarkBuilder setStep(FlowStep step, Activity activity) {
        this.step = step;
        this.activity = activity;
        return this;
    }

    public CoachmarkBuilder setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }
}

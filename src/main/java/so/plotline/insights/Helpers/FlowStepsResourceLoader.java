/*
 * Starts resource preloading for several flow steps at once, after their external content is
 * ready. It merges the image, font, video, text label, Lottie and web view entries of every step's
 * layout into combined lists and loads all the images in one call. The remaining lists go to a
 * FlowStepsLoadedCallback, which chains the other stages. Failures are logged and forwarded to the
 * listener.
 */
package so.plotline.insights.Helpers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.ResourceLoader.ResourceLoaderListener;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StepLayout;

public class FlowStepsResourceLoader implements ResourceLoaderListener {

    public final List<FlowStep> steps;
    public final Context context;
    public final ResourceLoaderListener listener;

    public FlowStepsResourceLoader(List<FlowStep> aSteps, Context aContext, ResourceLoaderListener aListener) {
        steps = aSteps;
        context = aContext;
        listener = aListener;
    }

    @Override
    public void onResourcesLoaded() {
        // Collect what all steps need; images load first, the rest is chained in the callback
        List images = new ArrayList<>();
        List fonts = new ArrayList<>();
        List videos = new ArrayList<>();
        List textLabels = new ArrayList<>();
        List lottie = new ArrayList<>();
        List webViews = new ArrayList<>();
        // Entries are appended step by step with no dedupe, so an image used by two steps appears
        // twice; with no steps, every list is empty.
        for (FlowStep step : steps) {
            StepLayout layout = step.layout;
            images.addAll(FlowViewBuilder.collectImageUrls(layout));
            fonts.addAll(FlowViewBuilder.collectFontRequests(layout));
            videos.addAll(FlowViewBuilder.collectVideoLayouts(layout));
            textLabels.addAll(FlowViewBuilder.collectTextLabels(layout));
            lottie.addAll(FlowViewBuilder.collectLottieUrls(layout));
            webViews.addAll(FlowViewBuilder.collectWebViewLayouts(layout));
        }

        // The callback reads the context, the steps and the final listener back from this loader.
        ResourceLoader.loadImageResources(context, images, new FlowStepsLoadedCallback(this,
                fonts, videos, textLabels, webViews, lottie));

    }

    @Override
    public void onResourcesFailed(String err) {
        DebugHelper.log("[PL_TRACE] ResourceLoader.loadResources(flowSteps) FAILED (external content) reason=" + err);
        listener.onResourcesFailed(err);
    }
}

/*
 * Runs once the images for a list of flow steps have loaded, and preloads the rest of their
 * resources. It chains font, video, per-step, text-label liquid-attribute, web view and Lottie
 * loading in that order. The context, the steps and the final listener are read from its
 * FlowStepsResourceLoader. An image-stage failure is logged and handed to that listener.
 */
package so.plotline.insights.Helpers;

import android.content.Context;

import java.util.List;

import so.plotline.insights.Helpers.ResourceLoader.ResourceLoaderListener;

public class FlowStepsLoadedCallback implements ResourceLoaderListener {

    public final List fonts;
    public final FlowStepsResourceLoader flowStepsLoader;
    public final List webViews;
    public final List videos;
    public final List textLabels;
    public final List lotties;

    public FlowStepsLoadedCallback(FlowStepsResourceLoader flowStepsLoader, List fonts, List videos,
                                   List textLabels, List webViews, List lotties) {
        this.flowStepsLoader = flowStepsLoader;
        this.fonts = fonts;
        this.videos = videos;
        this.textLabels = textLabels;
        this.webViews = webViews;
        this.lotties = lotties;
    }

    @Override
    public void onResourcesLoaded() {
        final Context context = flowStepsLoader.context;
        final List steps = flowStepsLoader.steps;
        // There is no audio stage in this chain; loadStepsResources and
        // loadLiquidAttributesForSteps each receive the whole step list, and only the Lottie stage
        // gets the outer listener.
        ResourceLoader.loadFontResources(context, fonts, () -> ResourceLoader.loadVideoResources(context, videos,
                () -> ResourceLoader.loadStepsResources(context, steps,
                        () -> ResourceLoader.loadLiquidAttributesForSteps(context, textLabels, steps,
                                () -> ResourceLoader.loadWebViews(context, webViews,
                                        () -> ResourceLoader.loadLottieResources(context, lotties, flowStepsLoader.listener))))));
    }

    @Override
    public void onResourcesFailed(String err) {
        DebugHelper.log("[PL_TRACE] ResourceLoader.loadResources(flowSteps) FAILED (images/fonts/etc) reason=" + err);
        flowStepsLoader.listener.onResourcesFailed(err);
    }
}

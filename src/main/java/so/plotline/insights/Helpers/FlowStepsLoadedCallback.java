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
        final List fontsFinal = fonts;
        final List videosFinal = videos;
        final List stepsFinal = flowStepsLoader.steps;
        final List textLabelsFinal = textLabels;
        final List webViewsFinal = webViews;
        final List lottiesFinal = lotties;
        final ResourceLoaderListener listenerFinal = flowStepsLoader.listener;
        ResourceLoader.loadFontResources(context, fontsFinal, () -> ResourceLoader.loadVideoResources(context, videosFinal,
                () -> ResourceLoader.loadStepsResources(context, stepsFinal,
                        () -> ResourceLoader.loadLiquidAttributesForSteps(context, textLabelsFinal, stepsFinal,
                                () -> ResourceLoader.loadWebViews(context, webViewsFinal,
                                        () -> ResourceLoader.loadLottieResources(context, lottiesFinal, listenerFinal))))));
    }

    @Override
    public void onResourcesFailed(String err) {
        DebugHelper.log("[PL_TRACE] ResourceLoader.loadResources(flowSteps) FAILED (images/fonts/etc) reason=" + err);
        flowStepsLoader.listener.onResourcesFailed(err);
    }
}

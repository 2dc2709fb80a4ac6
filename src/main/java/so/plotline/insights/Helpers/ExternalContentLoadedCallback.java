/*
 * Runs once a single flow step's images have loaded, and fetches the rest of its resources.
 * onResourcesLoaded chains font, video, audio, text-label liquid-attribute, web view and Lottie
 * loading. Each stage starts from the completion callback of the stage before it, and the final
 * completion goes to the ExternalContentLoader's listener. A failure in the image stage is logged
 * and passed straight to that same listener.
 */
package so.plotline.insights.Helpers;

import android.content.Context;

import java.util.List;

import so.plotline.insights.Helpers.ResourceLoader.ResourceLoaderListener;
import so.plotline.insights.Models.FlowStep;

public class ExternalContentLoadedCallback implements ResourceLoaderListener {

    public final ExternalContentLoader externalLoader;
    public final List fonts;
    public final String audioSource;
    public final List webViews;
    public final List videos;
    public final List textLabels;
    public final List lotties;

    public ExternalContentLoadedCallback(ExternalContentLoader externalLoader, List fonts,
                                         List videos, String audioSource,
                                         List textLabels, List webViews, List lotties) {
        this.externalLoader = externalLoader;
        this.fonts = fonts;
        this.videos = videos;
        this.audioSource = audioSource;
        this.textLabels = textLabels;
        this.webViews = webViews;
        this.lotties = lotties;
    }

    @Override
    public void onResourcesLoaded() {
        final Context context = externalLoader.context;
        final FlowStep step = externalLoader.step;
        // The stages run in order: fonts, videos, audio, text labels, web views, Lottie. Only the
        // last stage receives the outer listener, so success reaches that listener once, after the
        // final stage completes.
        ResourceLoader.loadFontResources(context, fonts, () -> ResourceLoader.loadVideoResources(context, videos,
                () -> ResourceLoader.loadAudioResources(context, audioSource, step,
                        () -> ResourceLoader.loadLiquidAttributesResources(context, textLabels, step,
                                () -> ResourceLoader.loadWebViews(context, webViews,
                                        () -> ResourceLoader.loadLottieResources(context, lotties, externalLoader.listener))))));
    }

    @Override
    public void onResourcesFailed(String err) {
        // Failures skip every later stage; the outer listener hears only the error.
        DebugHelper.log("[PL_TRACE] ResourceLoader FAILED (images/fonts/etc) reason=" + err + " -> modal will NOT show");
        externalLoader.listener.onResourcesFailed(err);
    }
}

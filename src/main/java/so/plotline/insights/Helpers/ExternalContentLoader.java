/*
 * Starts the resource fetch for one flow step once its external content is ready. When notified,
 * it collects the image, font, video, text label, Lottie and web view entries from the step layout
 * and logs their counts. It then loads the images with an ExternalContentLoadedCallback, which
 * holds the other lists and chains the remaining stages. Its step, context and listener are public
 * so that the callback can read them, and failures are forwarded to the listener.
 */
package so.plotline.insights.Helpers;

import android.content.Context;

import java.util.List;

import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.ResourceLoader.ResourceLoaderListener;
import so.plotline.insights.Models.FlowStep;

public class ExternalContentLoader implements ResourceLoaderListener {

    public final FlowStep step;
    public final Context context;
    public final ResourceLoaderListener listener;

    public ExternalContentLoader(FlowStep aStep, Context aContext, ResourceLoaderListener aListener) {
        step = aStep;
        context = aContext;
        listener = aListener;
    }

    @Override
    public void onResourcesLoaded() {
        // Collect everything the step layout needs; images load first, the rest is chained in the callback
        List images = FlowViewBuilder.collectImageUrls(step.layout);
        List fonts = FlowViewBuilder.collectFontRequests(step.layout);
        List videos = FlowViewBuilder.collectVideoLayouts(step.layout);
        List textLabels = FlowViewBuilder.collectTextLabels(step.layout);
        List lottie = FlowViewBuilder.collectLottieUrls(step.layout);
        List webViews = FlowViewBuilder.collectWebViewLayouts(step.layout);
        String audioSource = step.audioSource;
        // Audio counts as present only for a non-null, non-empty source; this flag is used only in
        // the log line, and the raw source, possibly null, still goes to the audio stage.
        boolean hasAudio = audioSource != null && !audioSource.isEmpty();
        DebugHelper.log("[PL_TRACE] ResourceLoader externalContent loaded, fetching resources: images=" + images.size() + " fonts=" + fonts.size() + " videos=" + videos.size() + " lottie=" + lottie.size() + " webviews=" + webViews.size() + " audio=" + hasAudio);

        // The callback keeps a reference to this loader for the context, the step and the final
        // listener.
        ResourceLoader.loadImageResources(context, images, new ExternalContentLoadedCallback(this, fonts, videos, audioSource, textLabels, webViews, lottie));
    }

    @Override
    public void onResourcesFailed(String err) {
        // A failure here means no resource stage runs for this step.
        DebugHelper.log("[PL_TRACE] ResourceLoader FAILED (external content) reason=" + err + " -> modal will NOT show");
        listener.onResourcesFailed(err);
    }
}

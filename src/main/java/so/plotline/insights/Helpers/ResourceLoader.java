/*
 * Preloads everything a flow step, slide or question set needs before it is shown: remote step
 * layouts, images, fonts, videos, attribute values, web views, Lottie animations and audio. Each
 * per-kind loader takes a list, handles its head, removes it and calls itself again, so items load
 * one at a time and the caller's list is emptied as it goes. Slide and question loading chain the
 * kinds in a fixed order, and each stage starts the next from its success callback. Multi-step
 * loaders run one loader per step at once and count completions. Results are written back into the
 * passed FlowStep and StepLayout objects.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import so.plotline.insights.Database.AttributeData;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.LottieLoadCallback;
import so.plotline.insights.FlowViews.Stories.StoryVideoCallback;
import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Modal.StudyDialog;
import so.plotline.insights.Models.CanvasElement;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FontRequest;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.VideoSettings;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.AttributeTask;
import so.plotline.insights.Tasks.TaskRunner;

public class ResourceLoader {

    /**
     * Callback contract shared by every loader here. It has one abstract method, so the lambdas
     * used in the stage chains implement only onResourcesLoaded and inherit the logging-only
     * failure handler.
     */
    public interface ResourceLoaderListener {
        public void onResourcesLoaded();
        /**
         * A failure reaching this default is only logged and goes no further; callers that must
         * react to failures override it.
         */
        default public void onResourcesFailed(String error) {
            DebugHelper.log(error);
        }
    }

    /**
     * Starts one audio download per step at the same time and merges their callbacks. Success is
     * forwarded when the counter reaches the list size. For three steps, the third success brings
     * the counter to 3 and the outer listener fires. After any failure, success is no longer
     * forwarded.
     */
    public static void loadStepsResources(Context ctx, List<FlowStep> flowSteps, ResourceLoader.ResourceLoaderListener resourceLoaderListener) {
        if (flowSteps.isEmpty()) {
            resourceLoaderListener.onResourcesLoaded();
            return;
        }
        AtomicInteger completedSteps = new AtomicInteger(0);
        AtomicBoolean hasError = new AtomicBoolean(false);

        for (FlowStep flowStep: flowSteps) {
            ResourceLoader.loadAudioResources(ctx, flowStep.audioSource, flowStep, new ResourceLoaderListener() {
                @Override
                public void onResourcesLoaded() {
                    // A failed step never increments the counter, so after a failure the count
                    // cannot reach the size; the hasError check also stops success if it had been
                    // set.
                    if (completedSteps.incrementAndGet() == flowSteps.size() && !hasError.get())
                        resourceLoaderListener.onResourcesLoaded();
                }

                @Override
                public void onResourcesFailed(String error) {
                    // Later failures seen after the flag is set are dropped, so the outer listener
                    // gets the first error rather than one per step.
                    if (!hasError.get()) {
                        hasError.set(true);
                        resourceLoaderListener.onResourcesFailed(error);
                    }
                }
            });
        }
    }

    /**
     * Same fan-out and merge as loadStepsResources, but each step gets the whole attribute list,
     * and each step's own attribute map is filled in.
     */
    public static void loadLiquidAttributesForSteps(Context ctx, List<String> liquidAttributes, List<FlowStep> flowSteps, ResourceLoader.ResourceLoaderListener resourceLoaderListener) {
        // With no steps or no attributes there is nothing to resolve, so success is reported at
        // once on the caller's thread.
        if (flowSteps.isEmpty() || liquidAttributes.isEmpty()) {
            resourceLoaderListener.onResourcesLoaded();
            return;
        }
        AtomicInteger completedSteps = new AtomicInteger(0);
        AtomicBoolean hasError = new AtomicBoolean(false);

        for (FlowStep flowStep: flowSteps) {
            loadLiquidAttributesResources(ctx, liquidAttributes, flowStep, new ResourceLoaderListener() {
                @Override
                public void onResourcesLoaded() {
                    if (completedSteps.incrementAndGet() == flowSteps.size() && !hasError.get())
                        resourceLoaderListener.onResourcesLoaded();
                }

                @Override
                public void onResourcesFailed(String error) {
                    if (!hasError.get()) {
                        hasError.set(true);
                        resourceLoaderListener.onResourcesFailed(error);
                    }
                }
            });
        }
    }

    /**
     * Resolves remote layouts for all steps at once with the same counting merge. Steps without
     * external content succeed immediately and still count toward the total.
     */
    public static void loadStepListResources(List<FlowStep> flowSteps, ResourceLoader.ResourceLoaderListener resourceLoaderListener) {
        if (flowSteps.isEmpty()) {
            resourceLoaderListener.onResourcesLoaded();
            return;
        }
        AtomicInteger completedSteps = new AtomicInteger(0);
        AtomicBoolean hasError = new AtomicBoolean(false);

        for (FlowStep flowStep: flowSteps) {
            ResourceLoader.loadExternalContent(flowStep, new ResourceLoaderListener() {
                @Override
                public void onResourcesLoaded() {
                    if (completedSteps.incrementAndGet() == flowSteps.size() && !hasError.get())
                        resourceLoaderListener.onResourcesLoaded();
                }

                @Override
                public void onResourcesFailed(String error) {
                    if (!hasError.get()) {
                        hasError.set(true);
                        resourceLoaderListener.onResourcesFailed(error);
                    }
                }
            });
        }
    }

    /**
     * First resolves external layouts for every step, then hands off to FlowStepsResourceLoader
     * with the context and the caller's listener, so later work sees the resolved layouts.
     */
    public static void loadFlowStepsResources(Context ctx, List<FlowStep> flowSteps, ResourceLoader.ResourceLoaderListener resourceLoaderListener) {
        DebugHelper.log("[PL_TRACE] ResourceLoader.loadResources(flowSteps) start steps=" + (flowSteps != null ? flowSteps.size() : 0));
        loadStepListResources(flowSteps,
                new FlowStepsResourceLoader(flowSteps, ctx, resourceLoaderListener));
    }

    /**
     * Collects images, fonts, Lottie URLs and web view layouts from the questions through
     * StudyDialog. It then loads them in the order images, fonts, web views, Lottie. Only the
     * image stage has a failure handler that reaches the caller; the caller's listener is handed
     * to the final Lottie stage.
     */
    public static void loadQuestionResources(Context ctx, List<Question> questions, String imageURL, ResourceLoader.ResourceLoaderListener resourceLoaderListener) {
        DebugHelper.log("[PL_TRACE] ResourceLoader.loadResources(questions) start questions=" + (questions != null ? questions.size() : 0));
        List<String> imageUrls = StudyDialog.collectImageUrls(questions, imageURL);
        List<FontRequest> fontRequests = StudyDialog.getValidStyles();
        List<String> lottieUrls = StudyDialog.getLottieUrls(questions);
        List<StepLayout> webViewUrls = StudyDialog.getWebViewContents(questions);
        DebugHelper.log("[PL_TRACE] ResourceLoader.loadResources(questions) fetched images=" + imageUrls.size()
                + " fonts=" + fontRequests.size() + " lottie=" + lottieUrls.size() + " webviews=" + webViewUrls.size());

        ResourceLoader.loadImageResources(ctx, imageUrls, new ResourceLoaderListener() {
            // Runs only after every image has loaded or been skipped. The lambdas inherit the
            // default failure handler, so a failure reported at a middle stage would only be
            // logged.
            @Override
            public void onResourcesLoaded() {
                // then load fonts
                ResourceLoader.loadFontResources(ctx, fontRequests, () ->
                        // then load webviews
                        ResourceLoader.loadWebViews(ctx, webViewUrls, () ->
                                // then load lottie stuff
                                ResourceLoader.loadLottieResources(ctx, lottieUrls, resourceLoaderListener)));
            }

            @Override
            public void onResourcesFailed(String error) {
                // A failed image aborts the chain: fonts, web views and Lottie are not attempted.
                DebugHelper.log("[PL_TRACE] ResourceLoader.loadResources(questions) FAILED reason=" + error);
                resourceLoaderListener.onResourcesFailed(error);
            }
        });
    }

    /**
     * Resolves the step's remote layout first, so ExternalContentLoader receives the step with its
     * layout filled in.
     */
    public static void loadStepResources(Context ctx, FlowStep flowStep, ResourceLoader.ResourceLoaderListener resourceLoaderListener) {
        DebugHelper.log("[PL_TRACE] ResourceLoader.loadResources start stepId=" + FlowStep.getStepId(flowStep));
        ResourceLoader.loadExternalContent(flowStep, new ExternalContentLoader(flowStep, ctx, resourceLoaderListener));
    }

    /**
     * Gathers six resource lists from the slide layout and from each canvas element's layout. It
     * then loads them strictly in the order images, fonts, videos, attribute values, web views,
     * Lottie, each stage starting from the previous stage's success.
     */
    public static void loadSlideResources(Context ctx, Slide slide, FlowStep flowStep, ResourceLoader.ResourceLoaderListener resourceLoaderListener) {
        DebugHelper.log("[PL_TRACE] ResourceLoader.loadResources(slide) start");
        List<String> imageUrls = new ArrayList<>();
        List<FontRequest> fontRequests = new ArrayList<>();
        List<StepLayout> videoUrlsWithLayout = new ArrayList<>();
        List<String> liquidAttributes = new ArrayList<>();
        List<String> lottieUrls = new ArrayList<>();
        List<StepLayout> webViewUrlsWithLayout = new ArrayList<>();

        // A slide may have only canvas elements; a null layout simply adds nothing, and empty
        // lists make their stages finish at once.
        if (slide.layout != null) {
            imageUrls.addAll(FlowViewBuilder.collectImageUrls(slide.layout));
            fontRequests.addAll(FlowViewBuilder.collectFontRequests(slide.layout));
            videoUrlsWithLayout.addAll(FlowViewBuilder.collectVideoLayouts(slide.layout));
            liquidAttributes.addAll(FlowViewBuilder.collectTextLabels(slide.layout));
            lottieUrls.addAll(FlowViewBuilder.collectLottieUrls(slide.layout));
            webViewUrlsWithLayout.addAll(FlowViewBuilder.collectWebViewLayouts(slide.layout));
        }

        // Elements without a layout are skipped. Their resources are appended after the slide's
        // own, so the slide's images load first.
        if (slide.canvasElements != null) {
            for (CanvasElement canvasElement : slide.canvasElements) {
                if (canvasElement.layout != null) {
                    imageUrls.addAll(FlowViewBuilder.collectImageUrls(canvasElement.layout));
                    fontRequests.addAll(FlowViewBuilder.collectFontRequests(canvasElement.layout));
                    videoUrlsWithLayout.addAll(FlowViewBuilder.collectVideoLayouts(canvasElement.layout));
                    liquidAttributes.addAll(FlowViewBuilder.collectTextLabels(canvasElement.layout));
                    lottieUrls.addAll(FlowViewBuilder.collectLottieUrls(canvasElement.layout));
                    webViewUrlsWithLayout.addAll(FlowViewBuilder.collectWebViewLayouts(canvasElement.layout));
                }
            }
        }

        // first load images
        ResourceLoader.loadImageResources(ctx, imageUrls, new ResourceLoaderListener() {
            // Reached after all images are done. The attribute stage writes into flowStep, so it
            // must run before anything that reads flowStep.attributeValues.
            @Override
            public void onResourcesLoaded() {
                // then load fonts
                ResourceLoader.loadFontResources(ctx, fontRequests, () ->
                        // then load videos
                        ResourceLoader.loadVideoResources(ctx, videoUrlsWithLayout, () ->
                                // then load liquid attributes
                                ResourceLoader.loadLiquidAttributesResources(ctx, liquidAttributes, flowStep, () ->
                                        // then load webviews
                                        ResourceLoader.loadWebViews(ctx, webViewUrlsWithLayout, () ->
                                        // then load lottie stuff
                                        ResourceLoader.loadLottieResources(ctx, lottieUrls, resourceLoaderListener)))));
            }

            @Override
            public void onResourcesFailed(String error) {
                DebugHelper.log("[PL_TRACE] ResourceLoader.loadResources(slide) FAILED reason=" + error);
                // An image failure skips every later stage, including video and attribute loading.
                resourceLoaderListener.onResourcesFailed(error);
            }
        });
    }

    /**
     * Builds web views one after another, each time for the head of the list. Each view is stored
     * on its StepLayout and marked preloaded. The next view is created only when the current page
     * finishes, so the listener fires once every page has loaded. The list must be non-null and is
     * emptied in place.
     */
    public static void loadWebViews(Context ctx, List<StepLayout> webViewUrlsWithLayout, ResourceLoaderListener resourceLoaderListener) {
        DebugHelper.log("[PL_TRACE] ResourceLoader.loadWebViews entry count=" + (webViewUrlsWithLayout != null ? webViewUrlsWithLayout.size() : 0));
        // This is the end of the recursion: reached directly for an empty list, or after the last
        // page finished or was skipped.
        if (webViewUrlsWithLayout.size() == 0) {
            DebugHelper.log("[PL_TRACE] ResourceLoader.loadWebViews done (no webviews)");
            resourceLoaderListener.onResourcesLoaded();
            return;
        }

        PlotlineWebView webView;
        // A constructor failure does not fail the whole chain. The layout keeps no preloaded view
        // and loading moves on to the next entry.
        try {
            webView = new PlotlineWebView(ctx, webViewUrlsWithLayout.get(0));
        } catch (Throwable t) {
            DebugHelper.log("[PL_TRACE] ResourceLoader.loadWebViews new PlotlineWebView THREW "
                    + t.getClass().getName() + ": " + t.getMessage() + " -> skipping this webview");
            DebugHelper.logException(t);
            // skip this webview and continue with the rest
            webViewUrlsWithLayout.remove(0);
            loadWebViews(ctx, webViewUrlsWithLayout, resourceLoaderListener);
            return;
        }

        // The view is stored on the layout before its page finishes, so the renderer can pick it
        // up even if loading is still in progress.
        webView.setPreloaded(true);
        webViewUrlsWithLayout.get(0).preloadedWebView = webView;
        // A page that redirects finishes more than once: go on to the next web view once
        AtomicBoolean finished = new AtomicBoolean(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // getAndSet returns the old value, so only the first finish event removes an
                // entry. Without it, a redirect would remove and skip a layout that has not been
                // loaded.
                if (finished.getAndSet(true)) return;
                DebugHelper.log("[PL_TRACE] ResourceLoader.loadWebViews onPageFinished, advancing remaining=" + (webViewUrlsWithLayout.size() - 1));
                // Removing the head before recursing is what moves the chain on. The recursive
                // call then builds the next layout's view.
                webViewUrlsWithLayout.remove(0);
                loadWebViews(ctx, webViewUrlsWithLayout, resourceLoaderListener);
            }
        });
    }

    /**
     * Replaces a step's layout with one fetched from the server when the step is marked as having
     * external content. Steps without it, or without a flowId, succeed immediately and keep their
     * existing layout.
     */
    public static void loadExternalContent(FlowStep flowStep, ResourceLoaderListener resourceLoaderListener) {
        DebugHelper.log("[PL_TRACE] ResourceLoader.loadExternalContent entry stepId=" + FlowStep.getStepId(flowStep) + " hasExternalContent=" + flowStep.hasExternalContent);
        if (!flowStep.hasExternalContent) {
            DebugHelper.log("[PL_TRACE] ResourceLoader.loadExternalContent done (no external content)");
            resourceLoaderListener.onResourcesLoaded();
            return;
        }

        String flowId = flowStep.flowId;
        if (flowId != null && !flowId.isEmpty()) {
            // resolve widget content
            DebugHelper.log("[PL_TRACE] ResourceLoader.loadExternalContent resolving widget content flowId=" + flowId);
            // The fetch is asynchronous. The step is only changed on the success path, so a failed
            // or aborted fetch leaves flowStep.layout as it was.
            APIHelper.fetchFlowStep(flowStep, flowId, (stepData, abort) -> {
                // Abort is checked before the data, so an aborted fetch reports "Content resolve
                // aborted" even if data came back.
                if (abort) {
                    DebugHelper.log("[PL_TRACE] ResourceLoader.loadExternalContent FAILED reason=aborted");
                    resourceLoaderListener.onResourcesFailed("Content resolve aborted");
                    return;
                }

                if (stepData == null) {
                    DebugHelper.log("[PL_TRACE] ResourceLoader.loadExternalContent FAILED reason=null stepData");
                    resourceLoaderListener.onResourcesFailed("Content resolve failed");
                    return;
                }
                // optJSONObject returns null when "layout" is absent or is not a JSON object, and
                // both cases are treated as a failed resolve.
                JSONObject layoutJson = stepData.optJSONObject("layout");
                if (layoutJson == null) {
                    DebugHelper.log("[PL_TRACE] ResourceLoader.loadExternalContent FAILED reason=null layout in stepData");
                    resourceLoaderListener.onResourcesFailed("Content resolve failed");
                    return;
                }
                // The new layout must be stored before success is signalled, because the next
                // loaders collect resources from flowStep.layout.
                flowStep.layout = new StepLayout(layoutJson);
                DebugHelper.log("[PL_TRACE] ResourceLoader.loadExternalContent resolved, posting onResourceLoaded to main");
                // Success is posted to the main looper, so the listener runs on the main thread.
                // The failure branches above call the listener directly on the thread that ran the
                // fetch callback.
                new Handler(Looper.getMainLooper()).post(resourceLoaderListener::onResourcesLoaded);
            });

        } else {
            // A step marked external without a flowId is treated as loaded. Its existing layout,
            // possibly null, is kept.
            DebugHelper.log("[PL_TRACE] ResourceLoader.loadExternalContent done (no flowId/parentCampaignID)");
            resourceLoaderListener.onResourcesLoaded();
        }
    }

    /**
     * Looks up stored values for the given attribute keys in a background task and attaches them
     * to the step as a key-to-value map, together with the requested key list.
     */
    public static void loadLiquidAttributesResources(final Context ctx, final List<String> attributes,
                                                     final FlowStep flowStep, final ResourceLoaderListener resourceLoaderListener) {
        DebugHelper.log("[PL_TRACE] ResourceLoader.loadLiquidAttributesResources entry count=" + (attributes != null ? attributes.size() : 0));
        // With no listener the method returns without starting the lookup, so flowStep is left
        // unchanged.
        if (resourceLoaderListener == null) {
            DebugHelper.log("[PL_TRACE] ResourceLoader.loadLiquidAttributesResources EARLY-RETURN null listener");
            return;
        }
        if (attributes == null || attributes.isEmpty()) {
            DebugHelper.log("[PL_TRACE] ResourceLoader.loadLiquidAttributesResources done (no attributes)");
            resourceLoaderListener.onResourcesLoaded();
        } else {
            // AttributeTask is given null as its second argument, and eventAttributesData is
            // ignored below; only the attributesData results are used.
            TaskRunner.execute(new AttributeTask(attributes, null, (attributesData, eventAttributesData) -> {
                Map<String, String> attrMap = new HashMap<>();
                // If the results hold the same key twice, HashMap.put keeps the last value. Keys
                // with no stored value are simply missing from the map.
                for (AttributeData attr : attributesData) {
                    attrMap.put(attr.key, attr.value);
                }
                // The whole map is replaced rather than merged, so values from an earlier load of
                // this step are dropped. monitoredAttributes holds the caller's list itself, not a
                // copy.
                flowStep.attributeValues = attrMap;
                flowStep.monitoredAttributes = attributes;
                DebugHelper.log("[PL_TRACE] ResourceLoader.loadLiquidAttributesResources done replacements=" + attrMap.size());
                resourceLoaderListener.onResourcesLoaded();
            }));
        }
    }

    // Loading Audios
    public static void loadAudioResources(final Context ctx, final String audioUrl, final FlowStep flowStep,
                                          final ResourceLoaderListener resourceLoaderListener) {
        DebugHelper.log("[PL_TRACE] ResourceLoader.loadAudioResources entry hasAudio=" + (audioUrl != null && !audioUrl.isEmpty()));
        // Null and empty URLs are handled the same way: no download, and isAudioCorrupted is left
        // untouched.
        if (audioUrl == null || audioUrl.isEmpty()) {
            DebugHelper.log("[PL_TRACE] ResourceLoader.loadAudioResources done (no audio)");
            resourceLoaderListener.onResourcesLoaded();
        } else {
            // The task always reports success to the listener, whether or not the download works.
            // The result is carried only in flowStep.isAudioCorrupted.
            TaskRunner.execute(new AudioDownloadTask(ctx, audioUrl, resourceLoaderListener, flowStep));
        }
    }

    // Loading Videos
    public static void loadVideoResources(final Context ctx, final List<StepLayout> videoUrls,
                                          final ResourceLoaderListener resourceLoaderListener) {
        // Uses only the head of the list. The download result is written into that layout's
        // videoSettings.
        DebugHelper.log("[PL_TRACE] ResourceLoader.loadVideoResources entry count=" + (videoUrls != null ? videoUrls.size() : 0));
        if (videoUrls.size() == 0) {
            DebugHelper.log("[PL_TRACE] ResourceLoader.loadVideoResources done (no videos)");
            resourceLoaderListener.onResourcesLoaded();
            return;
        }

        // videoLayout.videoSettings is written in both callbacks, so the head layout must carry
        // non-null video settings.
        StepLayout videoLayout = videoUrls.get(0);

        // resolveVideoUrl picks the URL that is downloaded. It is also the key used for the local
        // file path, so the same URL reuses the cached file.
        TaskRunner.execute(new VideoDownloadTask(ctx, VideoSettings.resolveVideoUrl(videoLayout), new StoryVideoCallback() {
            @Override
            public void onVideoReady(String videoPath, int videoHeight, int videoWidth) {
                // The real dimensions replace the layout's values so rendering can size the
                // player. The close button is hidden for a video that is ready.
                videoLayout.videoSettings.videoWidth = videoWidth;
                videoLayout.videoSettings.videoHeight = videoHeight;
                videoLayout.videoSettings.showCloseButton = false;
                DebugHelper.log("[PL_TRACE] ResourceLoader.loadVideoResources done (download complete) w=" + videoWidth + " h=" + videoHeight);
                resourceLoaderListener.onResourcesLoaded();
            }

            @Override
            public void onVideoFailed(Exception e) {
                DebugHelper.log("[PL_TRACE] ResourceLoader.loadVideoResources download failed (marked corrupted, continuing): " + (e != null ? e.getMessage() : "null"));
                // A failed or oversized video does not stop the chain. The layout is flagged
                // through showCloseButton and loading goes on with success.
                videoLayout.videoSettings.showCloseButton = true;
                resourceLoaderListener.onResourcesLoaded();
            }
        }));
    }

    /**
     * Fetches a URL with a plain GET and streams it into filePath, replacing any existing file.
     * Errors from connecting or reading propagate to the caller. A null path is a silent no-op.
     */
    public static void downloadFile(String url, String filePath) throws Exception {
        if (filePath == null)
            return;

        File file = new File(filePath);

        // Deleting first means a failed download cannot leave the old file mixed with new bytes.
        if (file.exists()) {
            file.delete();
        }

        URL downloadUrl = new URL(url);
        HttpURLConnection c = (HttpURLConnection) downloadUrl.openConnection();
        c.setRequestMethod("GET");
        c.connect();
        // The output file is opened before the input stream. If getInputStream throws, for example
        // on an HTTP error status, an empty file is left behind. The try-with-resources closes
        // both streams and the finally always releases the connection.
        try (FileOutputStream f = new FileOutputStream(file); InputStream in = c.getInputStream()) {
            byte[] buffer = new byte[1024];
            int len1;

            // read returns -1 at end of stream. Each pass writes only the len1 bytes actually
            // read, so the last partial buffer is not padded.
            while ((len1 = in.read(buffer)) != -1) {
                f.write(buffer, 0, len1);
            }
        } finally {
            c.disconnect();
        }
    }

    // Loading Images
    public static void loadImageResources(final Context ctx, final List<String> imageUrls,
                                          final ResourceLoaderListener resourceLoaderListener) {
        // Prefetches images one at a time from the head of a mutable list, removing each one once
        // it is ready. The listener fires when the list is empty. Whether an image failure aborts
        // or is skipped depends on the global Plotline setting.
        DebugHelper.log("[PL_TRACE] ResourceLoader.loadImageResources entry count=" + (imageUrls != null ? imageUrls.size() : 0));
        // A null listener means nothing is loaded and no callback ever fires.
        if (resourceLoaderListener == null) {
            DebugHelper.log("[PL_TRACE] ResourceLoader.loadImageResources EARLY-RETURN null listener");
            return;
        }
        if (imageUrls == null || imageUrls.size() == 0) {
            DebugHelper.log("[PL_TRACE] ResourceLoader.loadImageResources done (no images)");
            resourceLoaderListener.onResourcesLoaded();
            return;
        }

        String resource = imageUrls.get(0);
        try {
            DimensionUtils.prefetchImageResource(resource, ctx, new DimensionUtils.ImageLoadCallback() {
                @Override
                public void onImageReady() {
                    // remove deletes only the first equal entry, so duplicates are loaded once per
                    // copy. With ["a","a"], "a" is prefetched twice before success. A ready
                    // callback for a resource that is no longer listed reports completion instead
                    // of advancing.
                    if (imageUrls.contains(resource)) {
                        // Pop the list and load the rest of the images
                        imageUrls.remove(resource);
                        loadImageResources(ctx, imageUrls, resourceLoaderListener);
                    } else {
                        // We are done
                        DebugHelper.log("[PL_TRACE] ResourceLoader.loadImageResources done (image ready)");
                        resourceLoaderListener.onResourcesLoaded();
                    }
                }

                @Override
                public void onImageFailed() {
                    // With the setting enabled, the first failed image ends the whole load with a
                    // failure. With it disabled, the image is dropped and loading continues, so a
                    // broken URL cannot block the chain.
                    DebugHelper.log("[PL_TRACE] ResourceLoader.loadImageResources onImageFailed resource=" + resource
                            + " shouldEnableImageFail=" + Plotline.getInstance().getShouldEnableImageFail());
                    DebugHelper.log("Image Failed for resource: " + resource);
                    // so give a callback
                    if (Plotline.getInstance().getShouldEnableImageFail()) {
                        resourceLoaderListener.onResourcesFailed("Failed to load image: " + resource);
                    } else {
                        // or ignore the error and load the rest of the images
                        imageUrls.remove(resource);
                        loadImageResources(ctx, imageUrls, resourceLoaderListener);
                    }
                }
            });
        } catch (Throwable t) {
            // If prefetch throws after its callback already removed the resource, the chain has
            // moved on and nothing more is reported. Otherwise the listener gets a failure.
            DebugHelper.log("[PL_TRACE] ResourceLoader.loadImageResources prefetchImageResource THREW "
                    + t.getClass().getName() + ": " + t.getMessage());
            DebugHelper.logException(t);
            // thrown before the image called back
            if (imageUrls.contains(resource))
                resourceLoaderListener.onResourcesFailed("Failed to load image: " + resource);
        }
    }

    // Loading Fonts
    public static void loadFontResources(Context ctx, List<FontRequest> fontURLs, ResourceLoaderListener resourceLoaderListener) {
        // Loads fonts one at a time from the head of a mutable list. Every outcome advances the
        // chain, so this stage only ever ends with onResourcesLoaded.
        DebugHelper.log("[PL_TRACE] ResourceLoader.loadFontResources entry count=" + (fontURLs != null ? fontURLs.size() : 0));
        if (resourceLoaderListener == null) {
            DebugHelper.log("[PL_TRACE] ResourceLoader.loadFontResources EARLY-RETURN null listener");
            return;
        }
        if (fontURLs == null || fontURLs.size() == 0) {
            DebugHelper.log("[PL_TRACE] ResourceLoader.loadFontResources done (no fonts)");
            resourceLoaderListener.onResourcesLoaded();
            return;
        }

        // FontRequest is matched with contains and remove, so duplicates and removal follow its
        // equals method.
        FontRequest fontRequest = fontURLs.get(0);
        try {
            // The typeface argument is not used here. The callback only advances the list, so a
            // font that loads as null counts the same as a loaded one.
            FontLoader.loadFont(ctx, fontRequest, typeface -> {
                if (fontURLs.contains(fontRequest)) {
                    // Pop the list and load the rest of the fonts
                    fontURLs.remove(fontRequest);
                    loadFontResources(ctx, fontURLs, resourceLoaderListener);
                } else {
                    // We are done
                    DebugHelper.log("[PL_TRACE] ResourceLoader.loadFontResources done (typeface loaded)");
                    resourceLoaderListener.onResourcesLoaded();
                }
            });
        } catch (Throwable t) {
            DebugHelper.log("[PL_TRACE] ResourceLoader.loadFontResources loadTypeface THREW "
                    + t.getClass().getName() + ": " + t.getMessage());
            DebugHelper.logException(t);
            // thrown before the font called back: go on without it, as with a font that loads as null
            if (fontURLs.remove(fontRequest))
                loadFontResources(ctx, fontURLs, resourceLoaderListener);
        }
    }

    /**
     * Preloads Lottie animations one at a time from the head of the list and ends the chain with
     * the caller's listener. Only onLoaded is handled, so the chain advances only when that
     * callback fires or preloadAnimation throws.
     */
    public static void loadLottieResources(final Context ctx, final List<String> lottieUrls,
                                           final ResourceLoaderListener resourceLoaderListener) {
        DebugHelper.log("[PL_TRACE] ResourceLoader.loadLottieResources entry count=" + (lottieUrls != null ? lottieUrls.size() : 0));
        if (resourceLoaderListener == null) {
            DebugHelper.log("[PL_TRACE] ResourceLoader.loadLottieResources EARLY-RETURN null listener");
            return;
        }
        if (lottieUrls == null || lottieUrls.isEmpty()) {
            DebugHelper.log("[PL_TRACE] ResourceLoader.loadLottieResources done (no lottie)");
            resourceLoaderListener.onResourcesLoaded();
            return;
        }

        String resource = lottieUrls.get(0);
        try {
            LottieLoader.getInstance().preloadAnimation(ctx, resource, new LottieLoadCallback() {
                @Override
                public void onLoaded() {
                    // A repeat onLoaded for an animation already removed reports completion
                    // instead of removing another entry.
                    if (lottieUrls.contains(resource)) {
                        lottieUrls.remove(resource);
                        loadLottieResources(ctx, lottieUrls, resourceLoaderListener);
                    } else {
                        DebugHelper.log("[PL_TRACE] ResourceLoader.loadLottieResources done (animation loaded)");
                        resourceLoaderListener.onResourcesLoaded();
                    }
                }
            });
        } catch (Throwable t) {
            DebugHelper.log("[PL_TRACE] ResourceLoader.loadLottieResources preloadAnimation THREW "
                    + t.getClass().getName() + ": " + t.getMessage());
            DebugHelper.logException(t);
            // thrown before the animation called back: go on without it, as with one that fails to load
            if (lottieUrls.remove(resource))
                loadLottieResources(ctx, lottieUrls, resourceLoaderListener);
        }
    }

    /**
     * Resolves a video's dimensions on a background thread and reports the result on the main
     * thread. HLS streams are measured from their variant list. Direct URLs are downloaded once
     * into a cached file and measured from its metadata. The outcome is passed between the two
     * phases through the videoWidth, videoHeight and error fields.
     */
    public static class VideoDownloadTask extends AsyncTask<Void, Void, Void> {
        public Context context;
        public StoryVideoCallback callback;
        public String storyUrl;
        public int videoWidth = 0;
        public int videoHeight = 0;
        /**
         * Limit on files kept in the storyVideos directory by deleteOldVideos. It is checked
         * before each new download, so the directory can reach one more than this.
         */
        public int maxStoredVideos = 15;
        /**
         * Set by doInBackground and read by onPostExecute. A non-null value means failure no
         * matter what the dimensions say.
         */
        public Exception error;

        public VideoDownloadTask(Context ctx, String storyUrl, StoryVideoCallback callback) {
            this.context = ctx;
            this.storyUrl = storyUrl;
            this.callback = callback;
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // Calculate Story Size
                Pair<Integer, Integer> dimensions = DimensionUtils.getScreenSize();

                // HLS streams are never downloaded. Only the dimensions are chosen here, and the
                // stream URL itself is returned to the player.
                if (VideoSettings.isHlsUrl(storyUrl)) {
                    // For HLS streams, read the variant dimensions
                    List<HlsParser.Variant> variants = HlsParser.fetchVariants(storyUrl);
                    // The larger screen side is the bound for both width and height, so
                    // orientation does not matter. On a 1080x2400 screen the bound is 2400.
                    int screenMax = Math.max(dimensions.first, dimensions.second);
                    if (!variants.isEmpty()) {
                        // Pick the first variant not exceeding the screen size
                        for (HlsParser.Variant variant : variants) {
                            // Variants are tried in playlist order. With a bound of 2400, a
                            // 3840x2160 variant is skipped and a following 1920x1080 one is used.
                            // If none fits, or the list is empty, both dimensions stay 0.
                            if (variant.width <= screenMax && variant.height <= screenMax) {
                                videoWidth = variant.width;
                                videoHeight = variant.height;
                                break;
                            }
                        }
                    }
                    return null;
                }

                // Download file for direct video URLs
                String videoFilename = DimensionUtils.getVideoFilePath(context, storyUrl);
                // A null path means nothing is downloaded or measured, and both dimensions stay 0.
                if (videoFilename != null) {
                    File storyVideoFile = new File(videoFilename);

                    // An existing file is used as a cache hit and is not downloaded again. Old
                    // videos are pruned only when a new download is about to happen.
                    if (!storyVideoFile.exists()) {
                        deleteOldVideos();
                        ResourceLoader.downloadFile(storyUrl, videoFilename);
                    }

                    MediaMetadataRetriever media = new MediaMetadataRetriever();
                    try {
                        media.setDataSource(videoFilename);
                        // extractMetadata can return null, which makes parseInt throw. The catch
                        // below then deletes the file, so an unreadable cache entry is not reused.
                        videoWidth = Integer.parseInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        videoHeight = Integer.parseInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    } finally {
                        media.release();
                    }
                }

            } catch (Exception e) {
                // no partial or unreadable file is kept to be taken for the video next time
                String videoFilename = DimensionUtils.getVideoFilePath(context, storyUrl);
                // Deleting here also removes the empty file downloadFile leaves when the server
                // returns an error.
                if (videoFilename != null)
                    new File(videoFilename).delete();
                error = e;
            }
            return null;
        }


        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // A stored exception wins over the dimension checks below.
                if (error != null) {
                    callback.onVideoFailed(error);
                    return;
                }
                // Dimensions above the screen bound are treated as a corrupt video. 0x0 passes
                // this check, so an HLS stream with no fitting variant is still reported ready
                // with zero dimensions.
                Pair<Integer, Integer> dimensions = DimensionUtils.getScreenSize();
                int screenMax = Math.max(dimensions.first, dimensions.second);
                //Check if video corrupted
                if (videoWidth > screenMax || videoHeight > screenMax) {
                    callback.onVideoFailed(new Exception("Video Corrupted"));
                    return;
                }

                // For HLS, return the stream URL directly
                if (VideoSettings.isHlsUrl(storyUrl)) {
                    // The height is passed before the width, matching the order of onVideoReady's
                    // parameters.
                    callback.onVideoReady(storyUrl, videoHeight, videoWidth);
                    return;
                }

                // The path is computed again from the same URL so it names the file measured in
                // doInBackground.
                String videoFilename = DimensionUtils.getVideoFilePath(context, storyUrl);
                //send callback to load screen with all the data
                callback.onVideoReady(videoFilename, videoHeight, videoWidth);
            } catch (Exception e) {
                callback.onVideoFailed(e);
            }
        }

        /**
         * Keeps only the maxStoredVideos most recently modified files in storyVideos. If the
         * directory is missing, listFiles returns null, and the exception that follows is caught
         * and logged, so nothing is deleted.
         */
        public final void deleteOldVideos() {
            File fileDir = context.getFilesDir();
            File storyDir = new File(fileDir, "storyVideos");
            try {
                File[] files = storyDir.listFiles();
                DebugHelper.log("Number of files: " + files.length);

                if (files.length > maxStoredVideos) {
                    // The comparator sorts newest first: o2 is compared before o1.
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File o1, File o2) {
                            return Long.compare(o2.lastModified(), o1.lastModified());
                        }
                    });
                    // Every file after the first maxStoredVideos is deleted. With 18 files and a
                    // limit of 15, the three oldest go. A file that fails to delete is only
                    // logged.
                    List<File> filesToDelete = Arrays.asList(Arrays.copyOfRange(files, maxStoredVideos, files.length));
                    for (File file : filesToDelete) {
                        if (!file.delete())
                            DebugHelper.log("Error Removing File:" + file.getPath());
                    }
                }
            } catch (Exception e) {
                DebugHelper.log("Error reading contents of storyVideos directory: " + e.getMessage());
            }
        }
    }

    /**
     * Downloads a step's audio file in the background and always notifies the listener on the main
     * thread afterwards. Success is recorded only by clearing flowStep.isAudioCorrupted.
     */
    public static class AudioDownloadTask extends AsyncTask<Void, Void, Void> {

        public Context context = null;
        public ResourceLoaderListener listener;
        public String audioUrl;
        public FlowStep flowStep;

        public AudioDownloadTask(Context ctx, String audioUrl, ResourceLoaderListener resourceLoaderListener, FlowStep flowStep) {
            this.context = ctx;
            this.listener = resourceLoaderListener;
            this.audioUrl = audioUrl;
            this.flowStep = flowStep;
        }

        @Override
        public Void doInBackground(Void... files) {
            try {
                // With no file path, nothing is downloaded and the corrupted flag keeps whatever
                // value it had before.
                String audioFilename = DimensionUtils.getAudioFilePath(context, audioUrl);
                if (audioFilename == null) return null;

                File audioFile = new File(audioFilename);

                // Unlike videos, audio is not cached: any existing file is deleted and downloaded
                // again on every load.
                if (audioFile.exists()) {
                    audioFile.delete();
                }

                ResourceLoader.downloadFile(audioUrl, audioFilename);
                // The flag is cleared only after downloadFile returns without throwing. On any
                // exception the empty catch leaves it unchanged.
                flowStep.isAudioCorrupted = false;
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            DebugHelper.log("[PL_TRACE] ResourceLoader.AudioResourceLoader onPostExecute done isAudioCorrupted=" + flowStep.isAudioCorrupted);
            // This is called even when the download failed, so steps never fail because of audio.
            // Readers must check isAudioCorrupted instead.
            listener.onResourcesLoaded();
        }
    }
}

/*
 * Records a replay of the app session. startRecording checks the config, network and current page,
 * resets per-session state, registers lifecycle callbacks and starts main-thread timers that
 * capture frames, flush events and end the session after a maximum duration. Each capture reads
 * the resumed activity's decor view on the main thread and collects rectangles of sensitive views.
 * It then hands the bitmap to a background handler thread that masks, scales, WebP-compresses and
 * de-duplicates it before uploadFrame requests an upload URL and sends the bytes. Successful
 * uploads append screenshot events, and once per page a viewport event, to pendingEvents under
 * eventLock, and flushEvents drains them into numbered chunks sent on a single-thread executor.
 * Upload callbacks compare the session ID captured at request time with the current one and drop
 * results from a session that has ended.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import so.plotline.insights.ActivityCallback;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.SessionReplay.SessionEvent;
import so.plotline.insights.SessionReplay.ViewType;

/**
 * SessionRecorder - Handles session replay recording
 * Supports:
 * - Screenshot capture on page changes
 * - Frame capture at a configurable interval (minimum 500ms)
 * - Privacy masking for configured view types
 * - WiFi-only mode support
 * - Direct S3 upload for images
 * - Chunked upload for events
 */
public class SessionRecorder {

    /**
     * Configuration for session recording
     */
    public static class RecordingConfig {
        /**
         * Read only by startRecording; when false that call returns before any recorder state
         * changes.
         */
        public boolean enabled = false;
        /**
         * Copied unchanged into sessionId when recording starts, so it is used as the whole
         * session ID.
         */
        public String sessionIdPrefix = "";
        /**
         * Seconds until stopRecording("MAX_DURATION") fires; zero or less schedules no such timer,
         * and the default 1800 becomes 1800 * 1000 = 1,800,000 ms.
         */
        public long maxDurationSeconds = 1800L; // 30 minutes default
        /**
         * Substrings matched against page names; null or empty excludes nothing, and an entry
         * "Login" would match both "LoginActivity" and "SocialLoginActivity".
         */
        public List<String> excludedPages = null;
        /**
         * startTimers turns zero or negative values into 1000 and raises anything below 500 to
         * 500, so 200 becomes 500 while 2000 stays 2000.
         */
        public long frameIntervalMs = 1000L; // Interval between frame captures (ms)
        /**
         * An empty set makes collectMaskRects skip the view walk entirely; a null set still lets
         * explicit sensitive tags mask views, since only the type checks consult it.
         */
        public Set<ViewType> maskedViewTypes = new HashSet<>(Arrays.asList(ViewType.INPUT)); // Privacy masking
        /**
         * Checked only when recording starts: if true and isOnWifi is false, startRecording
         * returns without recording.
         */
        public boolean wifiOnly = true; // Whether to only record on WiFi

        /**
         * Check if a view type should be masked
         */
        public boolean isViewTypeMasked(ViewType viewType) {
            // A null set masks no view type.
            return maskedViewTypes != null && maskedViewTypes.contains(viewType);
        }
    }

    
    /**
     * Created lazily by getInstance.
     */
    public static SessionRecorder instance;

    /**
     * Gates captures, timer reposting and upload callbacks; set true only after startRecording
     * passes its checks, and false in stopRecording.
     */
    public boolean recording = false;
    public RecordingConfig config;
    /**
     * Null while no session is active; flushEvents, captureScreenshot, stopRecording and the
     * upload callbacks return early on null.
     */
    public String sessionId;
    /**
     * Number of the next event chunk, read and incremented under eventLock so each flush in a
     * session gets a distinct index starting at 0.
     */
    public int chunkIndex = 0;
    /**
     * Simple class name of the last recorded activity; the resume callback compares it with the
     * current activity to detect page changes.
     */
    public String pageName = "";

    /**
     * Events awaiting the next flush; every access in this class holds eventLock.
     */
    public final List<SessionEvent> pendingEvents = new ArrayList<>();

    public Handler mainHandler;
    /**
     * Bound to handlerThread, so bitmap copying, masking, scaling and compression run off the main
     * thread, one post at a time in posting order.
     */
    public Handler frameHandler;
    public HandlerThread handlerThread; // Background thread for heavy operations
    /**
     * A single thread, so chunk uploads start in the order flushEvents queued them.
     */
    public ExecutorService uploadExecutor; // Background thread for uploads

    // Timers
    public Runnable flushTask;
    public Runnable frameTask;
    public Runnable maxDurationTask;

    /**
     * Index given to the next non-duplicate frame; incremented only in posts on frameHandler's
     * thread.
     */
    public int frameCount = 0;
    /**
     * Holds the sample from sampleBytes of the last uploaded frame, at most 256 bytes; null makes
     * the next frame count as new.
     */
    public byte[] lastFrame = null;
    /**
     * Whether the current page's viewport event has already been queued; reset on page change so
     * each page gets one.
     */
    public boolean viewportSent = false;

    // Viewport dimensions (screen dimensions)
    public int viewportWidth = 0;
    /**
     * Display size in pixels, refreshed at start and on each resume callback, and reported in the
     * viewport event.
     */
    public int viewportHeight = 0;

    // Callback references for cleanup
    public Runnable sizeTask;
    public Runnable backgroundTask;
    public WeakReference<Runnable> sizeTaskRef;
    /**
     * Only these weak wrappers are handed to ActivityCallback; the sizeTask and backgroundTask
     * fields hold the strong references that keep the lambdas reachable while registered.
     */
    public WeakReference<Runnable> backgroundTaskRef;

    public final Set<WeakReference<View>> sensitiveViewRefs = new HashSet<>();
    public final Object sensitiveViewLock = new Object();

    // Configuration
    private static final long FLUSH_INTERVAL_SECONDS = 10; // Flush events every 10 seconds
    /**
     * Once a screenshot event brings the pending list to this size, it is flushed at once instead
     * of waiting for the timer.
     */
    private static final int MAX_EVENTS_PER_FLUSH = 100;

    /**
     * The looper thread is started before frameHandler is built on it, so frames can be posted
     * from the first capture.
     */
    public SessionRecorder() {
        mainHandler = new Handler(Looper.getMainLooper());
        uploadExecutor = Executors.newSingleThreadExecutor();

        // Create background thread for frame processing (bitmap scaling, hashing, etc.)
        handlerThread = new HandlerThread("SessionRecordingThread");
        handlerThread.start();
        frameHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Synchronized so concurrent first calls cannot create two recorders.
     */
    public static synchronized SessionRecorder getInstance() {
        if (instance == null) {
            instance = new SessionRecorder();
        }
        return instance;
    }

    /**
     * Check if a view is sensitive based on tags or view type
     */
    public final boolean isSensitive(View view) {
        // Without a config nothing is masked, not even tagged views.
        if (view == null || config == null) return false;
        
        // Check explicit tag
        Object tag = view.getTag(R.id.plotline_replay_sensitive);
        // An explicit Boolean tag wins over the type rules both ways: false unmasks an EditText
        // even when INPUT is masked.
        if (tag != null && tag instanceof Boolean) {
            return (Boolean) tag;
        }
        
        // Check view type
        if (view instanceof android.widget.EditText && config.isViewTypeMasked(ViewType.INPUT)) return true;
        // EditText extends TextView, so with TEXT masked an EditText is masked even when INPUT is
        // not, and other TextView subclasses such as Button are caught here too.
        if (view instanceof android.widget.TextView && config.isViewTypeMasked(ViewType.TEXT)) return true;
        if (view instanceof android.widget.ImageView && config.isViewTypeMasked(ViewType.IMAGE)) return true;
        if (view instanceof android.webkit.WebView && config.isViewTypeMasked(ViewType.WEBVIEW)) return true;
        
        return false;
    }

    /**
     * Check if currently on WiFi
     */
    public final boolean isOnWifi() {
        try {
            // A missing context, service or active network, or any exception, yields false, which
            // in WiFi-only mode keeps recording from starting.
            Application app = Plotline.getInstance().getApplicationContext();
            if (app == null) return false;
            
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null) return false;
            
            // A WiFi network that is not yet connected counts as not on WiFi.
            return networkInfo.isConnected() && 
                   networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return false;
        }
    }

    /**
     * Collect all sensitive view rects that should be masked
     * @param rootView The root view to search from
     * @return List of rectangles to mask in window coordinates
     */
    public final List<Rect> collectMaskRects(View rootView) {
        // Returns a new list on every call, empty when there is no root view.
        List<Rect> rectsToMask = new ArrayList<>();
        if (rootView == null) return rectsToMask;
        
        // Early return if no view types are configured for masking
        if (config.maskedViewTypes != null && config.maskedViewTypes.isEmpty()) {
            return rectsToMask;
        }

        collectMasks(rootView, rectsToMask);
        return rectsToMask;
    }

    /**
     * Recursive helper to traverse view hierarchy and collect masks
     */
    public final void collectMasks(View view, List<Rect> rectsToMask) {
        // Returning here for a hidden view also skips its whole subtree, so children of a GONE or
        // INVISIBLE container are never masked.
        if (view == null || view.getVisibility() != View.VISIBLE) return;

        // Check if this view is sensitive
        if (isSensitive(view)) {
            int[] location = new int[2];
            // Window coordinates, which applyPrivacyMasks draws onto the bitmap before
            // processFrame scales it.
            view.getLocationInWindow(location);
            Rect screenRect = new Rect(
                location[0],
                location[1],
                location[0] + view.getWidth(),
                location[1] + view.getHeight()
            );
            // A view with zero width or height, such as one not yet laid out, adds no rectangle.
            if (screenRect.width() > 0 && screenRect.height() > 0) {
                rectsToMask.add(screenRect);
            }
        }

        // Traverse children if this is a ViewGroup
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectMasks(group.getChildAt(i), rectsToMask);
            }
        }
    }

    /**
     * Draw gray rectangles over masked areas on the bitmap
     * @param bitmap The bitmap to modify (must be mutable)
     * @param rectsToMask List of rectangles to mask in full-size coordinates
     */
    public final void applyPrivacyMasks(Bitmap bitmap, List<Rect> rectsToMask) {
        if (rectsToMask == null || rectsToMask.isEmpty()) return;

        // Canvas needs a mutable bitmap; processFrame passes its ARGB_8888 copy.
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(0xFF808080); // Gray color for masking
        paint.setStyle(Paint.Style.FILL);

        for (Rect rect : rectsToMask) {
            // Ensure rect is within bitmap bounds
            Rect clampedRect = new Rect(
                Math.max(0, rect.left),
                Math.max(0, rect.top),
                Math.min(bitmap.getWidth(), rect.right),
                Math.min(bitmap.getHeight(), rect.bottom)
            );
            // A rectangle wholly outside the bitmap clamps to a non-positive size and is skipped.
            if (clampedRect.width() > 0 && clampedRect.height() > 0) {
                canvas.drawRect(clampedRect, paint);
            }
        }
    }

    /**
     * Capture a screenshot of the current activity
     * Checks that the page is not excluded and the activity is valid, then captures on the main thread.
     */
    public final void captureScreenshot() {
        // These checks on the calling thread avoid posting work when nothing could be captured.
        if (!recording || sessionId == null) return;
        
        // An excluded page yields no frame, but the frame timer keeps running, so capture resumes
        // once the page changes.
        if (isPageExcluded(Plotline.getInstance().getCurrentPage())) return;

        Activity activity = Plotline.getInstance().getResumedActivity();
        if (activity == null) return;
        if (activity.isFinishing()) return;
        if (activity.isDestroyed()) return;

        // The activity is checked again inside the post because it may have finished or been
        // replaced between posting and running.
        mainHandler.post(() -> {
            try {
                Activity currentActivity = Plotline.getInstance().getResumedActivity();
                if (currentActivity == null) return;
                if (currentActivity.isFinishing()) return;
                if (currentActivity.isDestroyed()) return;

                // View reads happen here on the main thread; only the bitmap and the rectangle
                // list cross to the background thread.
                View rootView = currentActivity.getWindow().getDecorView();
                List<Rect> rectsToMask = collectMaskRects(rootView);
                int width = rootView.getWidth();
                int height = rootView.getHeight();
                
                // Calculate scaled dimensions
                int[] dims = fitDimensions(width, height);
                int destWidth = dims[0];
                int destHeight = dims[1];

                // Capture screenshot at original size, then process on background thread
                PlotlineInternal.getInstance().getScreenshotHelper().onScreenshot(currentActivity, bitmap -> {
                    // A null bitmap from the helper drops this frame without logging.
                    if (bitmap != null) {
                        processFrame(bitmap, destWidth, destHeight, rectsToMask);
                    }
                });
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    /**
     * Process frame in background thread - applies masks, scales, compresses and uploads
     */
    public final void processFrame(Bitmap originalBitmap, int destWidth, int destHeight, List<Rect> rectsToMask) {
        frameHandler.post(() -> {
            try {
                // Create mutable copy for privacy masking
                Bitmap mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                originalBitmap.recycle(); // Free original immediately
                
                // copy returns null when allocation fails; the original is already recycled, so
                // this frame is lost.
                if (mutableBitmap == null) {
                    DebugHelper.log("[SessionRecording] Failed to copy bitmap - out of memory");
                    return;
                }
                
                // Apply privacy masks (modifies bitmap in place)
                if (rectsToMask != null && !rectsToMask.isEmpty()) {
                    applyPrivacyMasks(mutableBitmap, rectsToMask);
                    DebugHelper.log("[SessionRecording] Applied " + rectsToMask.size() + " privacy masks");
                }
                
                // Scale down to the target dimensions
                if (mutableBitmap.getWidth() != destWidth || mutableBitmap.getHeight() != destHeight) {
                    Bitmap scaled = Bitmap.createScaledBitmap(mutableBitmap, destWidth, destHeight, true);
                    // createScaledBitmap may return the same instance, which must not be recycled
                    // here.
                    if (scaled != mutableBitmap) {
                        mutableBitmap.recycle();
                    }
                    mutableBitmap = scaled;
                }
                
                // Compress to WebP
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // WEBP_LOSSY exists from API 30 (R); older releases use the plain WEBP format,
                // both at quality 70.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    mutableBitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY, 70, outputStream);
                } else {
                    mutableBitmap.compress(Bitmap.CompressFormat.WEBP, 70, outputStream);
                }
                
                byte[] compressedBytes = outputStream.toByteArray();
                int width = mutableBitmap.getWidth();
                int height = mutableBitmap.getHeight();
                // Width and height are read before recycling because a recycled bitmap must not be
                // used.
                mutableBitmap.recycle(); // Free immediately after getting dimensions
                
                // Check if frame has changed (sparse hashing)
                byte[] hash = sampleBytes(compressedBytes);
                // Equal samples mean the frame is treated as unchanged: it is not uploaded and
                // takes no index.
                boolean isDuplicate = lastFrame != null && Arrays.equals(hash, lastFrame);
                
                if (isDuplicate) {
                    DebugHelper.log("[SessionRecording] Skipping duplicate frame");
                    return;
                }
                
                lastFrame = hash;
                // The index is taken before incrementing, so uploaded frames are numbered 0, 1, 2
                // in capture order.
                int frameIndex = frameCount;
                frameCount++;
                
                // Upload the frame
                uploadFrame(compressedBytes, frameIndex, width, height, System.currentTimeMillis());
                
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    /**
     * Sample bytes from array for frame change detection (sparse hashing)
     */
    public final byte[] sampleBytes(byte[] bytes) {
        // Null or empty input gives an empty sample.
        if (bytes == null || bytes.length == 0) return new byte[0];
        // For 1000 bytes: limit 256, step 1000 / 256 = 3, sampling indices 0, 3, 6 and so on up to
        // 765; for 100 bytes the step is 1 and every byte is copied.
        int limit = Math.min(256, bytes.length);
        byte[] sample = new byte[limit];
        int step = Math.max(1, bytes.length / limit);
        for (int i = 0; i < limit; i++) {
            sample[i] = bytes[Math.min(i * step, bytes.length - 1)];
        }
        return sample;
    }

    /**
     * Calculate dimensions that fit within MAX_SIZE while preserving aspect ratio
     */
    public final int[] fitDimensions(int originalWidth, int originalHeight) {
        final int MAX_SIZE = 720;
        
        // A size within 720 on both sides is kept, and processFrame then skips scaling.
        if (originalWidth <= MAX_SIZE && originalHeight <= MAX_SIZE) {
            return new int[]{originalWidth, originalHeight};
        }

        // The smaller ratio makes the longer side fit exactly: 1080x2400 gives min(0.667, 0.3) =
        // 0.3, so 324x720.
        float ratio = Math.min(
            (float) MAX_SIZE / originalWidth,
            (float) MAX_SIZE / originalHeight
        );

        // Casting truncates, so a side can come out one pixel below the exact scaled value.
        int newWidth = (int) (originalWidth * ratio);
        int newHeight = (int) (originalHeight * ratio);

        return new int[]{newWidth, newHeight};
    }

    /**
     * Upload a frame directly to S3 using chunk-upload endpoint
     */
    public final void uploadFrame(byte[] compressedBytes, int frameCount, int width, int height, long timestamp) {
        // The session ID at request time; each callback compares it with the current one and drops
        // results that arrive after stopRecording or a restart.
        final String sessionAtStart = sessionId;
        
        DebugHelper.log("[SessionRecording] Requesting upload URL for screenshot " + frameCount + 
                       " (size: " + (compressedBytes.length / 1024) + "KB)");
        
        // Two steps: first obtain an upload URL and storage key for this frame, then send the WebP
        // bytes to that URL; an event is queued only after both succeed.
        APIHelper.requestChunkUpload(sessionAtStart, frameCount, (uploadUrl, s3Key) -> {
            // Bail if session ended or changed while waiting for URL
            if (!recording || sessionId == null || !sessionId.equals(sessionAtStart)) {
                DebugHelper.log("[SessionRecording] Ignoring stale upload callback for session " + sessionAtStart);
                return;
            }
            
            if (uploadUrl == null || s3Key == null) {
                DebugHelper.log("[SessionRecording] Failed to get upload URL for screenshot " + frameCount + 
                               " (uploadUrl=" + uploadUrl + ", s3Key=" + s3Key + ")");
                return;
            }
            
            DebugHelper.log("[SessionRecording] Got upload URL for screenshot " + frameCount + ", uploading...");
            
            // Upload the image bytes to the returned URL
            APIHelper.uploadToS3(uploadUrl, compressedBytes, "image/webp", success -> {
                // Bail if session ended or changed while uploading
                if (!recording || sessionId == null || !sessionId.equals(sessionAtStart)) {
                    DebugHelper.log("[SessionRecording] Ignoring stale post-upload callback for session " + sessionAtStart);
                    return;
                }
                
                if (success) {
                    try {
                        // Events handling is thread-safe
                        synchronized (eventLock) {
                            // Checked again while holding eventLock, the same lock stopRecording
                            // takes to clear the list.
                            if (!recording || sessionId == null || !sessionId.equals(sessionAtStart)) {
                                return;
                            }
                            // The first uploaded screenshot of a page is preceded by one viewport
                            // event with the current display size and the screenshot's timestamp.
                            if (!viewportSent) {
                                SessionEvent viewportEvent = SessionEvent.createViewportEvent(pageName, viewportWidth, viewportHeight, timestamp);
                                pendingEvents.add(viewportEvent);
                                viewportSent = true;
                            }

                            SessionEvent event = SessionEvent.createScreenshotEvent(s3Key, width, height, "webp", compressedBytes.length, timestamp);
                            pendingEvents.add(event);

                            // flushEvents takes eventLock again; Java monitors are reentrant, so
                            // this nested call does not block.
                            if (pendingEvents.size() >= MAX_EVENTS_PER_FLUSH) {
                                flushEvents(false);
                            }
                        }

                        DebugHelper.log("[SessionRecording] Screenshot uploaded: " + s3Key + " (" + (compressedBytes.length / 1024) + "KB)");
                        
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                } else {
                    DebugHelper.log("[SessionRecording] Failed to upload screenshot to S3");
                }
            });
        });
    }

    /**
     * Check if a page should be excluded from recording
     */
    public final boolean isPageExcluded(String pageName) {
        // When exclusions exist, pageName must be non-null because contains is called on it.
        if (config == null || config.excludedPages == null || config.excludedPages.isEmpty()) {
            return false;
        }

        for (String excludedPage : config.excludedPages) {
            // Substring match; the first matching entry decides.
            if (pageName.contains(excludedPage)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Start all timers
     */
    public final void startTimers() {
        // Flush timer - runs every 10 seconds
        flushTask = new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper; the upload itself happens on uploadExecutor.
                flushEvents(false);
                // Reposting only while recording lets the loop end by itself once recording is
                // false.
                if (recording) {
                    mainHandler.postDelayed(this, FLUSH_INTERVAL_SECONDS * 1000);
                }
            }
        };
        // The first flush comes 10,000 ms after start, then every 10,000 ms.
        mainHandler.postDelayed(flushTask, FLUSH_INTERVAL_SECONDS * 1000);

        // Frame capture timer
        long configuredInterval = config.frameIntervalMs > 0 ? config.frameIntervalMs : 1000L;
        long interval = Math.max(500L, configuredInterval); // Minimum 500ms

        frameTask = new Runnable() {
            @Override
            public void run() {
                captureScreenshot();
                if (recording) {
                    // The delay counts from the end of each run, so capture requests are at least
                    // interval ms apart.
                    mainHandler.postDelayed(this, interval);
                }
            }
        };
        mainHandler.postDelayed(frameTask, interval);

        // Max duration timer
        if (config.maxDurationSeconds > 0) {
            // Runs on the main looper like the other timers.
            maxDurationTask = () -> stopRecording("MAX_DURATION");
            mainHandler.postDelayed(maxDurationTask, config.maxDurationSeconds * 1000);
        }
    }

    /**
     * Stop all timers
     */
    public final void stopTimers() {
        // removeCallbacks cancels a pending repost, and nulling the fields lets stopTimers run
        // twice without effect.
        if (flushTask != null) {
            mainHandler.removeCallbacks(flushTask);
            flushTask = null;
        }
        if (frameTask != null) {
            mainHandler.removeCallbacks(frameTask);
            frameTask = null;
        }
        if (maxDurationTask != null) {
            mainHandler.removeCallbacks(maxDurationTask);
            maxDurationTask = null;
        }
    }

    /**
     * Guards pendingEvents, the chunkIndex snapshot in flushEvents and the viewportSent check in
     * upload callbacks.
     */
    public final Object eventLock = new Object();

    /**
     * Flush pending events to server
     */
    public final void flushEvents(boolean isFinal) {
        List<SessionEvent> eventsToFlush;
        String sessionAtChunkStart;
        int currentChunkIndex;
        
        synchronized (eventLock) {
            // With no events or no session nothing is sent and chunkIndex is not advanced.
            if (pendingEvents.isEmpty() || sessionId == null) return;

            // Copy defensively to prevent concurrent modification
            eventsToFlush = new ArrayList<>(pendingEvents);
            pendingEvents.clear();
            
            // Session and chunk number are fixed here so the later upload uses the values from
            // when the chunk was cut.
            sessionAtChunkStart = sessionId;
            currentChunkIndex = chunkIndex;
            chunkIndex++;
        }

        // Convert events to JSON array
        org.json.JSONArray eventsArray = new org.json.JSONArray();
        for (SessionEvent event : eventsToFlush) {
            try {
                // An event whose JSON conversion fails is logged and left out; the rest of the
                // chunk is still sent.
                eventsArray.put(event.toJson());
            } catch (org.json.JSONException e) {
                DebugHelper.logException(e);
            }
        }

        // Upload to server
        uploadExecutor.execute(() -> {
            // pageName is read when this task runs on the executor, not when the chunk was cut.
            APIHelper.uploadSessionChunk(sessionAtChunkStart, currentChunkIndex, eventsArray, pageName, (response) -> {
                // A null response is only logged; the chunk's events were already removed from
                // pendingEvents.
                if (response != null) {
                    DebugHelper.log("[SessionRecording] Chunk " + currentChunkIndex + " uploaded (" + eventsToFlush.size() + " events)");
                } else {
                    DebugHelper.log("[SessionRecording] Failed to upload chunk " + currentChunkIndex);
                }
            });
        });
    }

    /**
     * Register callbacks for lifecycle events
     */
    public final void registerCallbacks() {
        // Without the activity callback nothing is registered, so page changes and backgrounding
        // are not tracked for this session.
        ActivityCallback callback = Plotline.getInstance().getActivityCallback();
        if (callback == null) {
            return;
        }

        // Size callback - record page changes
        sizeTask = () -> {
            // Runs on each resume callback; refreshing the viewport here lets a later viewport
            // event report the current display size.
            Activity currentActivity = Plotline.getInstance().getResumedActivity();
            if (currentActivity == null) return;

            // Update viewport dimensions
            DisplayMetrics displayMetrics = currentActivity.getResources().getDisplayMetrics();
            viewportWidth = displayMetrics.widthPixels;
            viewportHeight = displayMetrics.heightPixels;

            String currentActivityName = currentActivity.getClass().getSimpleName();
            // Pages are compared by simple class name, so resuming the same activity class records
            // no page change.
            if (recording && !currentActivityName.equals(pageName)) {
                recordPageChange(currentActivityName);
            }
        };
        sizeTaskRef = new WeakReference<>(sizeTask);
        callback.addResumeCallback(sizeTaskRef);

        // Background callback - stop on backgrounding
        backgroundTask = () -> {
            if (recording) {
                // Backgrounding ends the session; recording starts again only through another
                // startRecording call.
                stopRecording("APP_BACKGROUND");
            }
        };
        backgroundTaskRef = new WeakReference<>(backgroundTask);
        callback.addBackgroundCallback(backgroundTaskRef);
    }

    /**
     * Unregister callbacks
     */
    public final void unregisterCallbacks() {
        ActivityCallback callback = Plotline.getInstance().getActivityCallback();
        if (callback == null) {
            return;
        }

        // Each registration is removed with the same WeakReference object that was added.
        if (sizeTaskRef != null) {
            callback.removeResumeCallback(sizeTaskRef);
            sizeTaskRef = null;
            sizeTask = null;
        }

        if (backgroundTaskRef != null) {
            callback.removeBackgroundCallback(backgroundTaskRef);
            backgroundTaskRef = null;
            backgroundTask = null;
        }
    }

    /**
     * Start recording session
     */
    public void startRecording(RecordingConfig config) {
        if (recording) {
            DebugHelper.log("[SessionRecording] Already recording");
            return;
        }

        // These checks read the passed config, since this.config is assigned only after they pass.
        if (!config.enabled) {
            DebugHelper.log("[SessionRecording] Recording not enabled");
            return;
        }

        // Check WiFi-only mode
        if (config.wifiOnly && !isOnWifi()) {
            DebugHelper.log("[SessionRecording] WiFi only mode enabled but not connected to WiFi, skipping recording");
            return;
        }

        // Check if current page is excluded
        Activity currentActivity = Plotline.getInstance().getResumedActivity();
        // With no resumed activity the exclusion check is skipped, and pageName and the viewport
        // keep their earlier values.
        if (currentActivity != null) {
            String currentActivityName = currentActivity.getClass().getSimpleName();
            if (config.excludedPages != null && !config.excludedPages.isEmpty()) {
                for (String excludedPage : config.excludedPages) {
                    // Same substring rule as isPageExcluded, applied to the activity's simple
                    // class name.
                    if (currentActivityName.contains(excludedPage)) {
                        DebugHelper.log("[SessionRecording] Current page is excluded: " + currentActivityName);
                        return;
                    }
                }
            }
            // Set initial page name and viewport dimensions
            pageName = currentActivityName;
            DisplayMetrics displayMetrics = currentActivity.getResources().getDisplayMetrics();
            viewportWidth = displayMetrics.widthPixels;
            viewportHeight = displayMetrics.heightPixels;
        }

        this.config = config;
        this.sessionId = config.sessionIdPrefix;
        // recording must be true before recordPageChange and captureScreenshot below, since both
        // return when it is false.
        this.recording = true;
        this.chunkIndex = 0;
        this.frameCount = 0;
        this.lastFrame = null;
        this.viewportSent = false;

        synchronized (eventLock) {
            // Drops any events left over from an earlier session.
            pendingEvents.clear();
        }

        // Callbacks are registered before the timers start, so page changes and backgrounding are
        // tracked from the first frame.
        registerCallbacks();
        startTimers();

        // Record initial screen change
        recordPageChange(pageName);

        // Capture initial screenshot
        captureScreenshot();

        DebugHelper.log("[SessionRecording] Started recording with sessionId: " + sessionId);
    }

    /**
     * Stop recording session
     */
    public void stopRecording(String reason) {
        if (!recording || sessionId == null) return;

        // The final flush must run before sessionId is nulled below, because flushEvents returns
        // without sending when sessionId is null.
        DebugHelper.log("[SessionRecording] Stopping recording: " + reason);

        // Flush remaining events
        flushEvents(true);

        stopTimers();
        unregisterCallbacks();

        // After these are cleared, pending upload callbacks see a finished session and drop their
        // results.
        recording = false;
        sessionId = null;
        
        synchronized (eventLock) {
            pendingEvents.clear();
        }
        
        // Counters reset so the next session numbers its chunks and frames from 0.
        chunkIndex = 0;
        frameCount = 0;
        lastFrame = null;
        viewportSent = false;
    }

    /**
     * Record a page change (screen change)
     */
    public void recordPageChange(String pageName) {
        if (!recording) return;

        // this is needed because the parameter shadows the field.
        this.pageName = pageName;
        long timestamp = System.currentTimeMillis();

        try {
            HashMap<String, String> customParams = new HashMap<>();
            customParams.put("pageName", pageName);
            // The page name is sent under both keys.
            customParams.put("url", pageName);
            SessionEvent event = SessionEvent.createCustomEvent("screen_change", customParams, timestamp);
            synchronized (eventLock) {
                pendingEvents.add(event);
            }
            // Reset viewport state and lastFrame so the viewport event is sent again
            // and the next frame is not skipped as a duplicate.
            viewportSent = false;
            lastFrame = null;

            // Capture screenshot on page change
            captureScreenshot();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

}

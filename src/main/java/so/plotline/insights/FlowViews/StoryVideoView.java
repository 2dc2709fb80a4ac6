/*
 * Plays a story or in-app video on a TextureView through a Media3 ExoPlayer and reports how far
 * and how fast it loads. The constructor builds the player at once. setVideoURI prepares the
 * media: http and https links go through HLS with a process-wide disk cache, and any other scheme
 * plays as a progressive file. Playback starts only once both the player is ready and the surface
 * texture exists, whichever comes second. When the texture is destroyed, the view releases the
 * player, the surface and its volume hooks, and also the shared cache if no other player is still
 * alive. Watched-percentage milestones go to a VideoDepthListener, and time to first frame goes to
 * analytics.
 */
package so.plotline.insights.FlowViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import so.plotline.insights.FlowViews.Stories.VideoDepthListener;
import so.plotline.insights.Helpers.AnalyticsCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.Models.VideoSettings;
import so.plotline.insights.Plotline;

/**
 * Implements its own SurfaceTextureListener, so the texture lifecycle drives when the player is
 * attached, started and torn down.
 */
@SuppressLint("UnsafeOptInUsageError")
public class StoryVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private final VideoSettings videoSettings;
    private final StorySettings storySettings;
    private ExoPlayer exoPlayer;
    /**
     * Unboxed in onMeasure, so it must be non-null by the first layout pass.
     */
    private Boolean isFullScreen;
    private int screenWidth, screenHeight;
    /**
     * A value of -1 means the video size is unknown; onMeasure then falls back to the default
     * TextureView measuring.
     */
    private int videoWidth = -1, videoHeight = -1;
    /**
     * The activity callback receives these weak references, so it can drop the runnables once the
     * strong fields below go away with the view.
     */
    private WeakReference<Runnable> volumeUpRunnable;
    private WeakReference<Runnable> volumeDownRunnable;
    // The activity callback holds the runnables weakly; these keep them alive as long as the view
    private Runnable volumeUpAction, volumeDownAction;
    private Surface videoSurface;
    private Uri videoUri;
    private Player.Listener playerListener;
    private VideoStatusListener statusListener;
    private Boolean isPictureInPictureEnabled = false;
    private VideoDepthListener videoDepthCallback;

    /**
     * These buffer values are static, so they are shared by every instance. A view built with no
     * settings reuses whatever values the last configured view wrote.
     */
    private static int minBufferMs = 2_000;
    private static int maxBufferMs = 60000;
    private static int bufferForPlaybackMs = 500;
    private static int bufferForPlaybackAfterRebufferMs = 1_000;

    private long durationMs;
    private int progressIntervalMs;
    private Handler handler;
    private Runnable progressRunnable;
    /**
     * A milestone is reported when progress falls in (milestone - 10, milestone], giving ten
     * buckets from 10 to 100.
     */
    private final int percentStep = 10; // report every 10%
    /**
     * Never cleared, so each milestone is reported at most once for this view's lifetime, even if
     * the user seeks back.
     */
    private HashSet<Integer> reportedPercentages = new HashSet<>();
    private int counter = 0;
    private boolean muted = false;
    private Long firstLoadStartTime = null;
    private String stepId = null;
    private String slideId = null;
    private boolean firstFrameLogged = false;
    private Player.Listener firstFrameListener = null;

    /**
     * One disk cache for the whole process. Media3 does not allow two SimpleCache instances on the
     * same folder, so every view shares this one.
     */
    private static SimpleCache sharedCache;
    private static LeastRecentlyUsedCacheEvictor cacheEvictor;
    private static DatabaseProvider databaseProvider;
    // Players built and not yet released; the shared cache is released with the last of them
    private static int livePlayers = 0;

    /**
     * Creates the cache lazily on first use. If construction throws, it logs the error and returns
     * null, and the next call tries again.
     */
    public static SimpleCache getCache(Context context) {
        if (sharedCache == null) {
            try {
                File cacheDir = new File(context.getCacheDir(), "exoplayer");
                // Least-recently-used entries are evicted once the cache passes 100 MiB
                // (104,857,600 bytes).
                cacheEvictor = new LeastRecentlyUsedCacheEvictor(100 * 1024 * 1024);
                databaseProvider = new StandaloneDatabaseProvider(context);
                sharedCache = new SimpleCache(cacheDir, cacheEvictor, databaseProvider);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }

        return sharedCache;
    }

    /**
     * Screen size is captured once, here. The player is created before any surface exists, so
     * play() stays a no-op until onSurfaceTextureAvailable runs.
     */
    public StoryVideoView(Context context, AttributeSet attrs,
                          Boolean isFullscreen, Boolean isPictureInPictureModeEnabled,
                          VideoDepthListener videoDepthCallbacks, VideoSettings videoConfig,
                          StorySettings storyConfig) {
        super(context, attrs);
        this.isFullScreen = isFullscreen;
        this.screenHeight = DimensionUtils.getScreenHeight();
        this.screenWidth = DimensionUtils.getScreenWidth();
        setPadding(0,0,0,0);
        setSurfaceTextureListener(this);
        this.isPictureInPictureEnabled = isPictureInPictureModeEnabled;
        this.videoDepthCallback = videoDepthCallbacks;
        this.videoSettings = videoConfig;
        this.storySettings = storyConfig;
        initPlayer();
    }

    /**
     * Picks the buffer durations, builds the load control and player, and registers the internal
     * state listener. storySettings is applied second, so its values win when both settings
     * objects are given.
     */
    private void initPlayer() {
        if (videoSettings != null){
            minBufferMs = videoSettings.minBufferMs;
            maxBufferMs = videoSettings.maxBufferMs;
            bufferForPlaybackMs = videoSettings.bufferForPlaybackMs;
            bufferForPlaybackAfterRebufferMs = videoSettings.bufferForPlaybackAfterRebufferMs;
        }

        if (storySettings != null){
            minBufferMs = storySettings.minBufferMs;
            maxBufferMs = storySettings.maxBufferMs;
            bufferForPlaybackMs = storySettings.bufferForPlaybackMs;
            bufferForPlaybackAfterRebufferMs = storySettings.bufferForPlaybackAfterRebufferMs;
        }

        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        minBufferMs,
                        maxBufferMs,
                        bufferForPlaybackMs,
                        bufferForPlaybackAfterRebufferMs
                ).setPrioritizeTimeOverSizeThresholds(true)
                .build();

        exoPlayer = new ExoPlayer.Builder(getContext()).setLoadControl(loadControl).build();
        // Paired with the decrement in onSurfaceTextureDestroyed, which releases the shared cache
        // when the count falls to zero.
        livePlayers++;
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                switch (state) {
                    case ExoPlayer.STATE_BUFFERING:
                        DebugHelper.log("[HLS] ExoPlayer Buffering");
                        if (statusListener != null) statusListener.onBuffering();
                        break;
                    case ExoPlayer.STATE_READY:
                        DebugHelper.log("[HLS] ExoPlayer Ready");
                        // play() needs a surface texture, so on READY before the texture exists
                        // this does nothing, and playback is started later from
                        // onSurfaceTextureAvailable.
                        if (!isPlaying()) play();
                        durationMs = exoPlayer.getDuration();
                        // Sets the progress poll to a twentieth of the duration. For example,
                        // 60,000 ms gives a tick every 3,000 ms.
                        progressIntervalMs = (int) (durationMs/20);
                        // Start time-based tracking
                        if (durationMs/1000 > Plotline.getInstance().getMinVideoAnalyticsDuration()){
                            startProgressTracking();
                        }
                        if (statusListener != null) statusListener.onReady();
                        break;
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Resumes milestone polling when playback restarts and cancels the pending tick on
                // any pause, stall or end.
                if (isPlaying && durationMs/1000 > Plotline.getInstance().getMinVideoAnalyticsDuration()) startProgressTracking();
                else stopProgressTracking();
            }
        });
    }

    public ExoPlayer getExoPlayer(){
        return exoPlayer;
    }

    public void setVideoStatusListener(VideoStatusListener listener) {
        this.statusListener = listener;
    }

    // Backgrounds are ignored on this view
    @Override
    public void setBackground(@Nullable Drawable background) {}

    /**
     * TextureView throws on a non-null background drawable, so these no-op overrides let layout
     * inflation or callers pass one without crashing.
     */
    @Override
    public void setBackgroundDrawable(@Nullable Drawable background) {}

    @Override
    public void setBackgroundResource(int resid) {}

    /**
     * Each setter triggers a new layout so onMeasure can apply the video's aspect ratio.
     */
    public void setWidthVideo(int width) { videoWidth = width; requestLayout(); }
    public void setHeightVideo(int height) { videoHeight = height; requestLayout(); }

    public boolean isPlaying() {
        return (exoPlayer != null && exoPlayer.isPlaying());
    }

    public void play() {
        // Guarded on the surface texture so the video never starts with nowhere to render.
        if (exoPlayer != null && !exoPlayer.isPlaying() && getSurfaceTexture() != null) {
            exoPlayer.play();
        }
    }

    public void pause() {
        if (exoPlayer != null && exoPlayer.isPlaying()) {
            exoPlayer.pause();
        }
    }

    /**
     * The muted flag outlives this call: it stops the volume-up runnable from undoing the mute.
     */
    public void mute() {
        muted = true;
        setVolume(0);
    }

    public void unmute() {
        muted = false;
        setVolume(100);
    }

    private void setVolume(int percentage) {
        if (exoPlayer != null) {
            exoPlayer.setVolume((float) percentage / 100f);
        }
    }

    /**
     * Keeps at most one external listener attached; any earlier one is removed before the new one
     * is added. The internal state listener is not affected.
     */
    public void setOnPlayerListener(Player.Listener listener) {
        if (this.playerListener != null && this.exoPlayer != null) {
            this.exoPlayer.removeListener(this.playerListener);
        }
        this.playerListener = listener;
        if (this.exoPlayer != null) {
            this.exoPlayer.addListener(listener);
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    public void setVideoURI(Uri uri) {
        videoUri = uri;
        if (exoPlayer != null) {
            MediaItem item = MediaItem.fromUri(uri);
            MediaSource source;

            if (uri.getScheme() != null && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))) {
                DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory().setUserAgent("exoplayer-app");
                // Segments are served from the shared cache and fetched over HTTP on a miss.
                // FLAG_IGNORE_CACHE_ON_ERROR makes a failed cache read fall back to the network
                // instead of failing playback.
                CacheDataSource.Factory cacheFactory = new CacheDataSource.Factory().setCache(getCache(getContext())).setUpstreamDataSourceFactory(httpFactory).setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
                // Chunkless preparation lets the player prepare from the playlist alone, without
                // downloading a first segment to learn track formats.
                source = new HlsMediaSource.Factory(cacheFactory).setAllowChunklessPreparation(true).createMediaSource(item);
            } else {
                // Handles local schemes such as file, asset and content without HTTP caching.
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), "exoplayer-app");
                source = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(item);
            }

            exoPlayer.setMediaSource(source);
            // Preparing starts buffering at once. The player still plays only after READY and a
            // surface are both present.
            exoPlayer.prepare();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            // Wraps the texture in a Surface that the player renders into. It is released again in
            // onSurfaceTextureDestroyed.
            videoSurface = new Surface(surface);
            if (exoPlayer != null) {
                exoPlayer.setVideoSurface(videoSurface);
                play();
            }

            // Runnables handed to the activity callback to restore or silence the volume
            volumeUpAction = () -> {
                if (!muted && exoPlayer != null) {
                    exoPlayer.setVolume(1f);
                }
            };
            volumeDownAction = () -> {
                if (exoPlayer != null) {
                    exoPlayer.setVolume(0f);
                }
            };
            volumeUpRunnable = new WeakReference<>(volumeUpAction);
            volumeDownRunnable = new WeakReference<>(volumeDownAction);

            // Registration is skipped if the SDK instance or its activity callback is absent, so
            // volume keys then have no effect on this view.
            if (Plotline.getInstance() != null && Plotline.getInstance().getActivityCallback() != null) {
                Plotline.getInstance().getActivityCallback().addVolumeUpRunnable(volumeUpRunnable);
                Plotline.getInstance().getActivityCallback().addVolumeDownRunnable(volumeDownRunnable);
            }
        } catch(Exception e) { DebugHelper.logException(e); }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (this.firstFrameListener != null && this.exoPlayer != null) {
            this.exoPlayer.removeListener(this.firstFrameListener);
            this.firstFrameListener = null;
        }

        if (this.exoPlayer != null) {
            this.exoPlayer.release();
            this.exoPlayer = null;
            livePlayers--;
        }
        if (videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }

        try {
            // Releases the cache only after the last live player is gone. A later getCache call
            // then builds a new one.
            if (sharedCache != null && livePlayers == 0) {
                sharedCache.release();
                sharedCache = null;
            }
        } catch (Exception e) { DebugHelper.logException(e); }

        try {
            if (volumeUpRunnable != null && volumeDownRunnable != null && Plotline.getInstance() != null && Plotline.getInstance().getActivityCallback() != null) {
                Plotline.getInstance().getActivityCallback().removeVolumeUpRunnable(volumeUpRunnable);
                Plotline.getInstance().getActivityCallback().removeVolumeDownRunnable(volumeDownRunnable);
            }
        } catch (Exception e) { DebugHelper.logException(e); }

        stopProgressTracking();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In fullscreen, the height follows the video's aspect ratio at screen width. A 720x1280
        // video on a 1080-wide screen gives 1280*1080/720 = 1920.
        if (isFullScreen && this.videoWidth > 0) {
            this.screenHeight = this.videoHeight * this.screenWidth / this.videoWidth;
        }

        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        // Uses the fullscreen size only when the parent offers exactly the screen width; otherwise
        // it falls through to aspect fitting.
        if (isFullScreen && specSize == this.screenWidth) {
            setMeasuredDimension(this.screenWidth, screenHeight);
        } else if (this.videoWidth > 0 && this.videoHeight > 0 && specSize > 0) {
            // Integer division truncates. A 540-wide spec for a 1920x1080 video gives
            // 540*1080/1920 = 303.
            int specHeight = specSize * this.videoHeight / this.videoWidth;
            super.onMeasure(MeasureSpec.makeMeasureSpec(specSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void startProgressTracking() {
        // The new Handler binds to the calling thread's looper, which is where the player's
        // listener callbacks arrive.
        handler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (exoPlayer != null && exoPlayer.isPlaying()) {
                        long currentMs = exoPlayer.getCurrentPosition();
                        // Progress is a whole percentage. For example, 37,500 ms of 100,000 ms
                        // gives 37, which falls in bucket 40.
                        int progress = (int) ((currentMs * 100) / durationMs);

                        for (int milestone = percentStep; milestone <= 100; milestone += percentStep) {
                            // At most one bucket matches per tick. Progress 0 matches none, and
                            // buckets skipped by a seek or a long interval are never reported.
                            if (progress <= milestone && progress > milestone - percentStep) {
                                if (!reportedPercentages.contains(milestone)) {
                                    reportProgress(milestone);
                                    reportedPercentages.add(milestone);
                                }
                            }
                        }

                        // The tick reschedules itself only while playing, so the loop ends by
                        // itself when playback stops.
                        handler.postDelayed(this, progressIntervalMs);
                    }
                } catch (Exception e) {DebugHelper.logException(e);}
            }
        };
        handler.post(progressRunnable);
    }

    private void stopProgressTracking() {
        if (handler != null && progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
        }
    }

    private void reportProgress(int milestone) {
        // The milestone is sent as a string, such as "40".
        if (milestone > 0 && milestone <= 100 && this.videoDepthCallback != null) this.videoDepthCallback.onVideoWatched(String.valueOf(milestone));
    }

    /**
     * Starts a load-time measurement tagged with a step id and clears any slide id, so each report
     * carries at most one of the two. It does nothing unless PL_I_VIDEO_LOADED analytics is
     * enabled.
     */
    public void trackStep(String id) {
        try {
            if (!Plotline.getInstance().getEnabledAnalyticsCodes().contains(AnalyticsCode.PL_I_VIDEO_LOADED.name())) return;
            this.stepId = id;
            this.slideId = null;
            this.firstLoadStartTime = System.currentTimeMillis();
            this.firstFrameLogged = false;
            this.registerFirstFrameListener();
        } catch(Exception e) {DebugHelper.logException(e);}
    }

    /**
     * Same as trackStep but tags the measurement with a slide id. Calling either one again
     * restarts the timer and re-arms the first-frame listener.
     */
    public void trackSlide(String id) {
        try {
            if (!Plotline.getInstance().getEnabledAnalyticsCodes().contains(AnalyticsCode.PL_I_VIDEO_LOADED.name())) return;
            this.slideId = id;
            this.stepId = null;
            this.firstLoadStartTime = System.currentTimeMillis();
            this.firstFrameLogged = false;
            this.registerFirstFrameListener();
        } catch(Exception e) {DebugHelper.logException(e);}
    }

    private void registerFirstFrameListener() {
        try {
            if (!Plotline.getInstance().getEnabledAnalyticsCodes().contains(AnalyticsCode.PL_I_VIDEO_LOADED.name())) return;
            if (exoPlayer == null) return;
            // Detaches any earlier first-frame listener, so repeated tracking calls leave only one
            // attached.
            if (firstFrameListener != null) exoPlayer.removeListener(firstFrameListener);

            firstFrameListener = new Player.Listener() {
                @Override
                public void onRenderedFirstFrame() {
                    onFirstFrame();
                }
            };

            exoPlayer.addListener(firstFrameListener);
        } catch(Exception e) {DebugHelper.logException(e);}
    }

    /**
     * Reports the time from the last trackStep or trackSlide call to the first rendered frame, at
     * most once per tracking call.
     */
    private void onFirstFrame() {
        try {
            if (!Plotline.getInstance().getEnabledAnalyticsCodes().contains(AnalyticsCode.PL_I_VIDEO_LOADED.name())) return;
            if (this.firstFrameLogged) return;
            // Without a tracking call there is no start time to measure from, so nothing is
            // logged.
            if (this.firstLoadStartTime == null) return;

            this.firstFrameLogged = true;

            // Remove the listener so this never fires again
            if (firstFrameListener != null && exoPlayer != null) {
                exoPlayer.removeListener(firstFrameListener);
                firstFrameListener = null;
            }

            long loadTime = System.currentTimeMillis() - this.firstLoadStartTime;
            DebugHelper.log("VIDEO_PLAYER: First frame loaded in " + loadTime + "ms");

            // A LinkedHashMap keeps firstLoadTime first in the payload, followed by whichever id
            // was set.
            Map<String,Object> data = new LinkedHashMap<>();
            data.put("firstLoadTime", loadTime);
            if (this.stepId != null) {
                data.put("stepId", this.stepId);
            } else if (this.slideId != null) {
                data.put("slideId", this.slideId);
            }
            DebugHelper.trackAnalytics(AnalyticsCode.PL_I_VIDEO_LOADED, data);
        } catch(Exception e) {DebugHelper.logException(e);}
    }

    /**
     * Driven only by the internal state listener in initPlayer: onBuffering on STATE_BUFFERING,
     * and onReady on STATE_READY after playback and tracking are kicked off.
     */
    public interface VideoStatusListener {
        void onReady();
        void onBuffering();
    }
}

/*
 * Tracks the host app's activity lifecycle, configuration changes and media volume to drive screen
 * tracking and the flow UI. On resume it records the current activity, tracks a page, attaches
 * flow listeners and a back-press handler, then runs the registered resume callbacks; on pause it
 * sends a screen event, stops element search and runs the pause callbacks. A started-activity
 * counter decides foreground versus background: when it reaches zero, a delayed task resets the
 * session count, flushes batched events and runs the background callbacks, unless another activity
 * starts first. Callback lists hold weak references, so a listener is skipped once collected
 * rather than kept alive here.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Crash.BreadcrumbLogger;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;

public class ActivityCallback implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    /**
     * Copy-on-write lists let a runnable add or remove entries while a dispatch loop iterates,
     * without a ConcurrentModificationException. Collected entries are skipped during dispatch but
     * stay in the list until removed.
     */
    public List<WeakReference<Runnable>> resumeCallbacks = new CopyOnWriteArrayList<>();
    public List<WeakReference<Runnable>> pauseCallbacks = new CopyOnWriteArrayList<>();
    public List<WeakReference<Runnable>> backgroundCallbacks = new CopyOnWriteArrayList<>();
    public List<WeakReference<Runnable>> volumeUpRunnables = new CopyOnWriteArrayList<>();
    public List<WeakReference<Runnable>> volumeDownRunnables = new CopyOnWriteArrayList<>();
    /**
     * Stays null until observeVolume registers an observer. Being non-null is what stops a second
     * registration.
     */
    public ContentObserver volumeObserver = null;
    /**
     * Baseline for the next volume comparison. It is updated on every observer change, not only
     * when runnables fire.
     */
    public int lastVolume = 0;
    public Activity currentActivity;
    /**
     * Starting at UNDEFINED means the first configuration change only records the orientation and
     * sends no event.
     */
    public int lastOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped. Reaching zero means
     * no activity is visible.
     */
    public int startedActivityCount = 0;
    /**
     * Starts true, so the first activity start is logged as a return to the foreground.
     */
    public boolean inBackground = true;
    /**
     * Holds the delayed background task so that a later activity start can cancel it.
     */
    public Runnable pendingBackgroundTask = null;
    public Handler backgroundHandler = new Handler(Looper.getMainLooper());
    /**
     * The one callback currently registered with a dispatcher. It is kept so it can be removed
     * before a new one is added on the next resume.
     */
    public OnBackPressedCallback backPressedCallback = null;

    /**
     * Does nothing unless the flow controller has a view that is currently showing. It then
     * reports an action for the current step id with the fixed arguments shown.
     */
    public static void sendScreenEvent(){
        if(PlotlineFlowController.getInstance().currentView != null &&
                PlotlineFlowController.getInstance().currentView.isViewShowing()){
            PlotlineFlowController.getInstance().currentView.onAction(PlotlineFlowController.getCurrentStepId(),
                    null,
                    null,
                    null,
                    null,
                    true,
                    true);
        }
    }

    /**
     * Removal relies on WeakReference's identity equality, so callers must pass the same reference
     * object they added, not a new wrapper around the same runnable.
     */
    public void addResumeCallback(WeakReference<Runnable> cb){
        try{
            resumeCallbacks.add(cb);
        } catch (Exception e){
            DebugHelper.logException(e);
        }
    }
    public void removeResumeCallback(WeakReference<Runnable> cb){
        try{
            resumeCallbacks.remove(cb);
        } catch (Exception e){
            DebugHelper.logException(e);
        }
    }
    public void addPauseCallback(WeakReference<Runnable> cb){
        try{
            pauseCallbacks.add(cb);
        } catch (Exception e){
            DebugHelper.logException(e);
        }
    }
    public void removePauseCallback(WeakReference<Runnable> cb){
        try{
            pauseCallbacks.remove(cb);
        } catch (Exception e){
            DebugHelper.logException(e);
        }
    }
    public void addBackgroundCallback(WeakReference<Runnable> cb){
        try{
            backgroundCallbacks.add(cb);
        } catch (Exception e){
            DebugHelper.logException(e);
        }
    }
    public void removeBackgroundCallback(WeakReference<Runnable> cb){
        try{
            backgroundCallbacks.remove(cb);
        } catch (Exception e){
            DebugHelper.logException(e);
        }
    }
    public void addVolumeUpRunnable(WeakReference<Runnable> cb){
        try{
            volumeUpRunnables.add(cb);
        } catch (Exception e){
            DebugHelper.logException(e);
        }
    }
    public void removeVolumeUpRunnable(WeakReference<Runnable> cb){
        try{
            volumeUpRunnables.remove(cb);
        } catch (Exception e){
            DebugHelper.logException(e);
        }
    }
    public void addVolumeDownRunnable(WeakReference<Runnable> cb){
        try{
            volumeDownRunnables.add(cb);
        } catch (Exception e){
            DebugHelper.logException(e);
        }
    }
    public void removeVolumeDownRunnable(WeakReference<Runnable> cb){
        try{
            volumeDownRunnables.remove(cb);
        } catch (Exception e){
            DebugHelper.logException(e);
        }
    }

    // Runs the volume-up runnables when the media volume rises, the volume-down ones when it drops to 0
    public void observeVolume(Context context) {
        // Guard so only one observer is ever registered per instance; later resumes reuse it.
        if (volumeObserver != null) return;
        try {
            // Uses the application context so the resolver registration is not tied to the
            // activity that happened to be resumed.
            final Context appContext = context.getApplicationContext();
            final AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            // Reads the baseline before registering, so the first change is compared with the real
            // current volume.
            lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    List<WeakReference<Runnable>> runnables = null;
                    // Any rise fires volume-up, for example 5 to 7. Only a drop to exactly 0 fires
                    // volume-down, for example 3 to 0. A drop from 5 to 3 fires nothing, and
                    // neither does 0 to 0.
                    if (volume > lastVolume) {
                        runnables = volumeUpRunnables;
                    } else if (volume == 0 && lastVolume > 0) {
                        runnables = volumeDownRunnables;
                    }
                    lastVolume = volume;
                    if (runnables == null) return;
                    for (WeakReference<Runnable> el: runnables){
                        Runnable run = el.get();
                        if(run != null)
                            run.run();
                    }
                }
            };
            // Observes all system settings and their descendants, so onChange also fires for
            // unrelated settings; the comparison with lastVolume filters those out.
            appContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        DebugHelper.log("[PL_TRACE] ActivityLifecycle CREATED activity=" + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        DebugHelper.log("[PL_TRACE] ActivityLifecycle STARTED activity=" + activity.getClass().getSimpleName());
        try {
            // The counter is raised before the pending background task is cancelled, so a start
            // arriving within the delay keeps the app in the foreground.
            startedActivityCount++;
            if (inBackground) {
                inBackground = false;
                DebugHelper.log("[PL_TRACE] onAppForeground: app returned to foreground activity=" + activity.getClass().getSimpleName());
            }
            // For example, an activity recreated on rotation stops (count 0, task posted) and
            // starts again within 200 ms. Cancelling the task here means no background event
            // fires.
            if (pendingBackgroundTask != null) {
                backgroundHandler.removeCallbacks(pendingBackgroundTask);
                pendingBackgroundTask = null;
            }
        } catch (Exception e) {
            // Silent!
        }
    }

    /**
     * Runs only from the delayed task posted in onActivityStopped. inBackground is set before this
     * is called.
     */
    public final void onAppBackground() {
        DebugHelper.log("[PL_TRACE] onAppBackground: app entered background, resetSessionCount()");
        try {
            Plotline.getInstance().resetSessionCount();
            if (Plotline.getInstance().getEventsBatchUploader() != null) {
                Plotline.getInstance().getEventsBatchUploader().flush();
            }
            for (WeakReference<Runnable> el: backgroundCallbacks){
                Runnable run = el.get();
                if(run != null) {
                    run.run();
                }
            }
        } catch (Exception e) {
            // Silent!
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        DebugHelper.log("[PL_TRACE] ActivityLifecycle RESUMED activity=" + activity.getClass().getSimpleName());

        // PlotlinePushActivity is not treated as a flow host
        if (activity instanceof PlotlinePushActivity) {
            DebugHelper.log("[PL_TRACE] RESUMED skipped: PlotlinePushActivity is not a valid flow host");
            return;
        }

        handleActivityResume(activity);
        try {
            for (WeakReference<Runnable> el: resumeCallbacks){
                Runnable run = el.get();
                if(run != null)
                    run.run();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        DebugHelper.log("[PL_TRACE] ActivityLifecycle PAUSED activity=" + activity.getClass().getSimpleName());

        // Ignore onPause for PlotlinePushActivity
        if (activity instanceof PlotlinePushActivity) {
            DebugHelper.log("[PL_TRACE] PAUSED skipped: PlotlinePushActivity");
            return;
        }

        // Don't sendScreenEvent() if the current flow step is -1
        FlowStep currentStep = PlotlineFlowController.getInstance().currentFlowStep;
        // Sends the event when there is no current step, or when the step id is anything other
        // than -1.
        if (currentStep == null || !currentStep.stepId.equals(-1)) {
            sendScreenEvent();
        }
        // Stops any running element search, since the activity it searched is leaving the
        // foreground.
        if (Plotline.getInstance().getElementSearchTask() != null) {
            Plotline.getInstance().getElementSearchTask().stop();
        }

        try {
            for (WeakReference<Runnable> el: pauseCallbacks){
                Runnable run = el.get();
                if(run != null)
                    run.run();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        DebugHelper.log("[PL_TRACE] ActivityLifecycle STOPPED activity=" + activity.getClass().getSimpleName());
        try {
            // Pre-decrement: a count going from 1 to 0 schedules the background task 200 ms later,
            // on the main looper.
            if (--startedActivityCount == 0) {
                pendingBackgroundTask = () -> {
                    try {
                        inBackground = true;
                        onAppBackground();
                    } catch (Exception e) {
                        //Silent
                    }
                };
                backgroundHandler.postDelayed(pendingBackgroundTask, 200);
            }
        } catch (Exception e) {
            // Silent!
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }

    public void handleActivityResume(Activity activity) {
        // Set first, so observeVolume, page tracking and getFragments all see the newly resumed
        // activity.
        this.currentActivity = activity;
        observeVolume(activity);
        if(currentActivity != null){
            String screenName = currentActivity.getLocalClassName();
            BreadcrumbLogger.logScreen(screenName);
        }
        // With the NATIVE framework the page is the activity's class name. Otherwise the last
        // stored page is tracked again, but only if it is non-empty.
        if(Plotline.getInstance().getFramework().equals("NATIVE")) {
            Plotline.trackPage(activity.getLocalClassName());
        } else {
            if(!Plotline.getInstance().getCurrentPage().isEmpty()){
                Plotline.trackPage(Plotline.getInstance().getCurrentPage());
            }
        }
        
        // Attach the flow controller's listeners to the resumed activity
        PlotlineFlowController flowController = PlotlineFlowController.getInstance();
        flowController.attachFocusListener(activity);

        DebugHelper.log("Activity onResume:"+activity.getLocalClassName());

        // Skipped entirely when the back-press listener is disabled, leaving any previously
        // registered callback in place.
        if (activity instanceof FragmentActivity && !Plotline.getInstance().getShouldDisableBackPressedListener()) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            // Removing the earlier callback keeps exactly one of these registered, even across
            // different activities.
            if (backPressedCallback != null) {
                backPressedCallback.remove();
            }
            backPressedCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Back passes through when passthrough is requested or no study is showing;
                    // otherwise the press is consumed.
                    Boolean shouldBackPress = Plotline.getInstance().getShouldPassthroughBackClicked() || !Plotline.getInstance().getStudyShown();
                    ActivityCallback.sendScreenEvent();
                    // Disable this listener for a short period
                    this.setEnabled(false);
                    if(shouldBackPress){
                        // If the client asked for passthrough, or if there is no study shown, pass through
                        fragmentActivity.onBackPressed(); // Proceed with the default back press behavior.
                    }
                    // The callback is re-enabled after 200 ms, on a handler bound to the calling
                    // thread's looper.
                    new Handler().postDelayed(() -> {
                        try {
                            this.setEnabled(true);
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }, 200);
                }
            };
            fragmentActivity.getOnBackPressedDispatcher().addCallback(backPressedCallback);
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Returns a fresh list holding only the support fragment manager's top-level fragments. It is
     * empty when there is no current activity or it is not a FragmentActivity.
     */
    public List<Fragment> getFragments(){
        List<Fragment> fragments = new ArrayList<>();
        if(currentActivity != null && currentActivity instanceof FragmentActivity){
            fragments.addAll(((FragmentActivity) currentActivity).getSupportFragmentManager().getFragments());
        }
        return fragments;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        try{
            int newOrientation = newConfig.orientation;
            // For example, portrait to landscape sends a screen event; a change with the same
            // orientation, or the very first change, only updates lastOrientation.
            if (lastOrientation != Configuration.ORIENTATION_UNDEFINED && newOrientation != lastOrientation) {
                // Orientation has changed
                sendScreenEvent();
            }
            lastOrientation = newOrientation;
        } catch (Exception e){
            DebugHelper.logException(e);
        }
    }

    /**
     * Intentionally empty; memory signals are not acted on.
     */
    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {

    }
}

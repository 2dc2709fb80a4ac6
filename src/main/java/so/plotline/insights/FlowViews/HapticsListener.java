/*
 * Plays and stops a vibration described by a step's haptic config. perform picks a form by API
 * level: a predefined effect on API 29 and later for known types, a one-shot with an amplitude on
 * API 26 and later, or a plain timed vibration before that. cancel stops the vibration in
 * progress, and errors from the vibrator are only logged.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.HapticConfig;

public class HapticsListener {
    public final Vibrator vibrator;
    public final HapticConfig config;

    public HapticsListener(Activity activity, FlowStep flowStep) {
        this(activity, flowStep.hapticConfig);
    }

    public HapticsListener(Activity activity, HapticConfig config) {
        this.vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        this.config = config;
    }

    // Plays the configured haptic now; nothing when there is none
    public void perform() {
        // A missing config or vibrator, or a device without vibration hardware, makes this a
        // no-op.
        if (config == null || vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        try {
            // Types without a predefined effect fall through to the duration-based branch, even on
            // API 29 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && predefinedEffect(config.type) >= 0) {
                vibrator.vibrate(VibrationEffect.createPredefined(predefinedEffect(config.type)));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Intensity is capped at 255, the highest amplitude, and zero or less uses the
                // device default, e.g. 300 becomes 255.
                int amplitude = config.intensity > 0 ? Math.min(config.intensity, 255) : VibrationEffect.DEFAULT_AMPLITUDE;
                vibrator.vibrate(VibrationEffect.createOneShot(config.duration, amplitude));
            } else {
                vibrator.vibrate(config.duration);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Maps the four known type names to VibrationEffect constants and anything else to -1.
     * createPredefined needs API 29, which is why perform checks the level before using the
     * result.
     */
    public static int predefinedEffect(String type) {
        switch (type) {
            case "CLICK":
                return VibrationEffect.EFFECT_CLICK;
            case "DOUBLE_CLICK":
                return VibrationEffect.EFFECT_DOUBLE_CLICK;
            case "HEAVY_CLICK":
                return VibrationEffect.EFFECT_HEAVY_CLICK;
            case "TICK":
                return VibrationEffect.EFFECT_TICK;
        }
        return -1;
    }

    /**
     * Stops whatever this vibrator is playing; any error is logged.
     */
    public void cancel() {
        try {
            if (vibrator != null) {
                vibrator.cancel();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}

/*
 * Defines three press animations as a duration plus property keyframes: a scale dip, a scale dip
 * with overshoot, and an alpha fade. forType maps a config string to a constant, ignoring case and
 * surrounding spaces. play animates a given view with copies of the stored holders and runs a
 * callback when the animator ends.
 */
package so.plotline.insights.Helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import java.util.Locale;

import so.plotline.insights.Models.AnimationSettings;
import so.plotline.insights.Models.StyleSettings;

public enum ClickEffect {
    /**
     * Keyframes are read left to right: SCALE shrinks the view to 92% and back over 150 ms, and
     * BOUNCE goes to 85%, then overshoots to 105%, then returns over 300 ms.
     */
    SCALE(150, PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.92f, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.92f, 1f)),
    BOUNCE(300, PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.85f, 1.05f, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.85f, 1.05f, 1f)),
    FADE(150, PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0.5f, 1f));

    private final long duration;
    private final PropertyValuesHolder[] values;

    ClickEffect(long duration, PropertyValuesHolder... values) {
        this.duration = duration;
        this.values = values;
    }

    public static ClickEffect forType(String type) {
        if (type == null) {
            return null;
        }
        try {
            // For example, " bounce " becomes BOUNCE. An unknown name makes valueOf throw, which
            // yields null, the same as a null type.
            return valueOf(type.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // onComplete runs once when the effect ends, also when it is cancelled
    public void play(View view, StyleSettings styleSettings, AnimationSettings animationSettings, Runnable onComplete) {
        // The enum's holders are shared by every view that plays this effect, so each play works
        // on its own clones rather than handing the shared ones to a new animator.
        PropertyValuesHolder[] holders = new PropertyValuesHolder[values.length];
        for (int i = 0; i < values.length; i++) {
            holders[i] = values[i].clone();
        }
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, holders);
        animator.setDuration(duration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd fires after a cancel as well as after a normal end. onComplete
                // must be non-null or this throws.
                onComplete.run();
            }
        });
        animator.start();
    }
}

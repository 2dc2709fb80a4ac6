/*
 * Handles the alarm broadcasts for posted notifications, keyed by postId. A "progress" message
 * redraws a countdown bar on the RemoteViews and Notification cached in NotificationCache, reposts
 * the notification, and sets the next alarm retryDelayMs later until the end time. A "dismiss"
 * message, or finding that the notification is no longer showing, cancels the alarm, drops the
 * cache entry and removes the notification. Each alarm carries the full timing state in its
 * extras, so no state survives between broadcasts except the cache.
 */
package so.plotline.insights;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.NotificationCache;

public class ProgressUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A missing postId reads as -1; time extras default to 0, and dismiss alarms from
            // scheduleDismissAlarm never set them.
            int postId = intent.getIntExtra("postId", -1);
            long endTime = intent.getLongExtra("endTime", 0);
            long startTime = intent.getLongExtra("startTime", 0);
            long durationMs = intent.getLongExtra("durationMs", 0);
            // can be "progress" or "dismiss"
            String messageType = intent.getStringExtra("messageType");

            RemoteViews remoteViews = NotificationCache.getRemoteViews(postId);
            RemoteViews collapsedView = NotificationCache.getCollapsedRemoteViews(postId);

            Notification notification = NotificationCache.getNotification(postId);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Progress updates need both the cached views and the notification. Dismiss messages
            // bypass this check, because a dismiss alarm may fire for a post that was never
            // cached.
            if ((remoteViews == null || notification == null) && !"dismiss".equals(messageType)) {
                return;
            }

            // cancel progress updates if we find notification is not active
            if (!isNotificationActive(notificationManager, postId)) {
                // If the user already removed the notification, this stops the alarm chain and
                // frees the cache entry instead of reposting.
                cancelProgressUpdates(context, notificationManager, postId, endTime, startTime, durationMs, messageType);
                return;
            }

            if ("progress".equals(messageType)) {
                updateProgress(context, notificationManager, postId, remoteViews, collapsedView, notification, endTime, startTime, durationMs, messageType);
            } else if ("dismiss".equals(messageType)) {
                notificationManager.cancel(postId);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Progress is the elapsed share of durationMs, capped at 100. For example, startTime 1000,
     * durationMs 10000 and now 4000 give 3000*100/10000 = 30, so the bar shows 70.
     */
    public final void updateProgress(Context context, NotificationManager notificationManager, int postId, RemoteViews remoteViews, RemoteViews collapsedView, Notification notification, long endTime, long startTime, long durationMs, String messageType) {
        long currentTime = System.currentTimeMillis();
        // Do calculations in long and then cast to int
        int progress = (int) ((currentTime - startTime) * 100L / durationMs);
        progress = Math.min(progress, 100);

        // At 100 the countdown is finished; cancelProgressUpdates also removes the notification
        // itself, not only the alarm.
        if (progress >= 100) {
            // stop updates as it has been shown
            cancelProgressUpdates(context, notificationManager, postId, endTime, startTime, durationMs, messageType);
            return;
        }

        // the bar shows the remaining share
        int reversedProgress = (100 - progress);
        remoteViews.setProgressBar(R.id.pl_timer_progress, 100, reversedProgress, false);

        if (collapsedView != null) {
            // Also update collapsed view if has progress
            collapsedView.setProgressBar(R.id.pl_timer_progress, 100, reversedProgress, false);
        }

        // update
        notificationManager.notify(
                postId,
                notification
        );

        // Checked after the repost, so a late alarm past endTime still draws one last frame before
        // cleanup.
        if (currentTime > endTime) {
            cancelProgressUpdates(context, notificationManager, postId, endTime, startTime, durationMs, messageType);
        } else {
            scheduleNextUpdate(
                    context,
                    postId,
                    endTime,
                    startTime,
                    durationMs,
                    messageType
            );
        }
    }

    /**
     * Rebuilds a PendingIntent that matches the scheduled one; the match depends on postId and the
     * receiver class, not on the extras. Afterwards it drops the cache entry and removes the
     * notification.
     */
    public final void cancelProgressUpdates(Context context, NotificationManager notificationManager, int postId, long endTime, long startTime, long durationMs, String messageType) {
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(
                buildUpdateIntent(
                        context,
                        postId,
                        endTime,
                        startTime,
                        durationMs,
                        messageType
                )
        );

        NotificationCache.remove(postId);
        notificationManager.cancel(postId);
    }

    /**
     * Interval between progress alarms, so the bar is redrawn about once per second.
     */
    public int retryDelayMs = 1000;

    public final boolean isNotificationActive(
            NotificationManager notificationManager,
            int postId
    ) {
        // Before API 23 the active-notification list cannot be read, so updates continue until the
        // time runs out.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true; // assume active
        }

        try {
            for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
                if (notification.getId() == postId) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            // A failed lookup counts as active, so an error keeps the countdown running instead of
            // removing the notification.
            return true;
        }
    }

    /**
     * Chains updates one alarm at a time, with each alarm carrying the same timing extras forward.
     * Below API 19 no next alarm is set, and the chain stops.
     */
    public final void scheduleNextUpdate(
            Context context, int postId, long endTime,
            long startTime, long durationMs, String messageType
    ) {
        try {
            AlarmManager alarmManager =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent nextIntent = new Intent(context, ProgressUpdateReceiver.class);
            nextIntent.putExtra("postId", postId);
            nextIntent.putExtra("endTime", endTime);
            nextIntent.putExtra("startTime", startTime);
            nextIntent.putExtra("durationMs", durationMs);
            nextIntent.putExtra("messageType", messageType);

            PendingIntent nextUpdateIntent = PendingIntent.getBroadcast(
                    context,
                    postId,
                    nextIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );

            long triggerAtMillis = System.currentTimeMillis() + retryDelayMs;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        nextUpdateIntent
                );
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        nextUpdateIntent
                );
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Uses the same request code and flags as scheduleNextUpdate, so cancelling it also cancels a
     * dismiss alarm set for the same postId.
     */
    public final PendingIntent buildUpdateIntent(
            Context context, int postId, long endTime,
            long startTime, long durationMs, String messageType
    ) {
        Intent broadcast = new Intent(context, ProgressUpdateReceiver.class);
        broadcast.putExtra("postId", postId);
        broadcast.putExtra("endTime", endTime);
        broadcast.putExtra("startTime", startTime);
        broadcast.putExtra("durationMs", durationMs);
        broadcast.putExtra("messageType", messageType);

        return PendingIntent.getBroadcast(
                context,
                postId,
                broadcast,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }
}

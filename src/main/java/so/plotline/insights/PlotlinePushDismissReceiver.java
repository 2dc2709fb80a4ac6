/*
 * Cancels the notification whose id arrives in the postId extra, then reports a click for its
 * notification id, campaign id and action through APIHelper.
 */
package so.plotline.insights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.APIHelper;

/**
 * Handles a rich push button whose effect is DISMISS: removes the notification and records the
 * click.
 */
public class PlotlinePushDismissReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            int postId = intent.getIntExtra("postId", -1);
            // -1 marks a missing postId. The click is still tracked in that case, and any missing
            // string extra is passed on as null.
            if (postId != -1) {
                NotificationManagerCompat.from(context).cancel(postId);
            }
            APIHelper.trackPushNotification(context, intent.getStringExtra("notificationId"),
                    intent.getStringExtra("campaignId"), "click", intent.getStringExtra("action"));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}

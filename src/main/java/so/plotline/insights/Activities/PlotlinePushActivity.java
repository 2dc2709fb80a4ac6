/*
 * Acts as an invisible trampoline for notification work. The launching intent carries a Bundle
 * under "bundle", and onCreate sends it to one of three routes: a click effect, a deep link, or a
 * notification-permission request. Every route ends in finish, which is overridden to drop the
 * exit animation. The permission route takes two steps. requestNotificationPermission stores the
 * rationale state in permissionRequested before asking. onRequestPermissionsResult reads it back
 * to decide whether to open settings, then reports the result to PlotlinePush and its listener.
 */
package so.plotline.insights.Activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Objects;

import so.plotline.insights.FlowViews.PushViewBuilder;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Listeners.PlotlinePushPermissionListener;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.PlotlinePush;
import so.plotline.insights.R;

public class PlotlinePushActivity extends AppCompatActivity {
    /**
     * onRequestPermissionsResult matches this request code; a result with any other code only
     * closes the activity.
     */
    static final int PUSH_NOTIFICATION_PERMISSION_REQUEST = 1;
    /**
     * Holds the rationale state captured just before the permission dialog; it stays false on any
     * path that never asks.
     */
    public boolean permissionRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The transparent theme is applied before super.onCreate, so the trampoline shows no
        // visible window of its own.
        setTheme(R.style.plotline_activity_transparent);
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getBundleExtra("bundle");
        if (extras != null) {
            // An effect takes priority over deep links and permission requests, and counts only
            // when its value is neither empty nor "NONE".
            boolean isEffect = extras.containsKey("effect") && !Objects.equals(extras.getString("effect"), "") && !Objects.equals(extras.getString("effect"), "NONE");
            if(isEffect) {
                if (extras.containsKey("effect")) {
                    PushViewBuilder.handleClickAction(extras, this);
                    finish();
                }
            }
            else {
                // A deep link takes priority over requestPermission; an empty string still counts
                // and opens the app's launcher activity.
                String deepLink = extras.getString("deepLink");

                boolean isRequestPermission = extras.getBoolean("requestPermission");
                if (deepLink != null) {
                    openDeepLink(deepLink,extras);
                }
                else if (isRequestPermission) {
                    requestNotificationPermission();
                }
            }
        }
        else {
            // Without the "bundle" extra there is nothing to route, so the activity closes at
            // once.
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PUSH_NOTIFICATION_PERMISSION_REQUEST) {
            // Check if the permission was granted
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            PlotlinePush.setPushPermissionGranted(this, granted);
            if(!granted) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    boolean shouldShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.POST_NOTIFICATIONS);
                    // Settings open only when the rationale was unavailable both before and after
                    // the request. That is how the platform reports a dialog that did not appear
                    // because the permission is blocked. A first refusal turns the rationale true
                    // and skips this.
                    if (!permissionRequested && !shouldShowRequest) {
                        PlotlinePush.redirectToSettings(this);
                    }
                }
            }
            PlotlinePushPermissionListener plotlinePushPermissionListener = PlotlinePush.getInstance().getPlotlinePushPermissionListener();
            if(plotlinePushPermissionListener != null) {
                try {
                    // A listener failure is logged, so it cannot stop the finish below.
                    plotlinePushPermissionListener.onPermission(granted);
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
        }
        // Closes for every request code, including unrelated ones.
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Zero resource ids turn off the close transition, and every route ends here.
        overridePendingTransition(0, 0);
    }

    public final void openDeepLink(String deepLink, Bundle extras) {
        // Only notifications flagged isPlotline report a click to PlotlinePush and record a
        // "click" with their notification and campaign ids; the navigation below happens either
        // way.
        boolean isPlotline = extras.getBoolean("isPlotline");
        if(isPlotline) {
            String notificationId = extras.getString("notificationId");
            String campaignId = extras.getString("campaignId");
            PlotlinePush.getInstance().notifyNotificationClicked(extras);
            APIHelper.trackPushNotification(this, notificationId, campaignId, "click");
        }
        if (deepLink.isEmpty()) {
            // An empty link reopens the host app through its launch intent.
            this.startActivity(this.getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName()));
        }
        else {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
            // NEW_TASK lets the target open in its own task even though this activity finishes
            // right after.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(i);
        }
        finish();
    }

    public final void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33, posting notifications needs this runtime grant.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                permissionRequested = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS);
                // The activity stays open here, and onRequestPermissionsResult finishes it once
                // the user answers.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        PUSH_NOTIFICATION_PERMISSION_REQUEST);
                PlotlinePush.incrementPushPermissionCount(this);
            } else {
                PlotlinePush.checkPushNotificationPermission(this);
                finish();
            }
        } else {
            // Below API 33 there is no runtime prompt, so disabled notifications can only be
            // turned on in system settings.
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                PlotlinePush.redirectToSettings(this);
            }
            PlotlinePush.checkPushNotificationPermission(this);
            finish();
        }
    }
}

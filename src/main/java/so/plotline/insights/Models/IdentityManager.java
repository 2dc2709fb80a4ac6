package so.plotline.insights.Models;

import android.content.Context;

import java.util.UUID;

import so.plotline.insights.Database.KeyValueStore;
import so.plotline.insights.Helpers.DebugHelper;

/**
 * Holds the user's identity: the host app's identifier (ref id, "" for anonymous users) and a
 * device id that stays the same across sessions. Both are persisted in KeyValueStore.
 */
public class IdentityManager {
    private Context context;
    private String refId = "";
    private String pushToken = "";

    public void initialize(Context context) {
        if (this.context == null) {
            loadIdentity(context);
        }
    }

    public void loadIdentity(Context context) {
        try {
            if (context != null) {
                this.context = context.getApplicationContext();
            }
            this.refId = KeyValueStore.getString(this.context, "userId", "");
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void setUserId(Context context, String identifier) {
        try {
            if (context != null) {
                this.context = context.getApplicationContext();
            }
            this.refId = identifier != null ? identifier : "";
            KeyValueStore.putString(this.context, "userId", this.refId);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void clearUser(Context context) {
        setUserId(context, "");
        // the next start is a new user: a new device id too
        KeyValueStore.putString(this.context, "deviceId", "");
    }

    public String getRefId() {
        return refId;
    }

    // Read from the store each time: a device id the app stores (initAnonymousUser) wins over one made before
    public String getDeviceId() {
        String deviceId = "";
        try {
            deviceId = KeyValueStore.getString(context, "deviceId", "");
            if (deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString();
                KeyValueStore.putString(context, "deviceId", deviceId);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return deviceId;
    }

    public String getUserId() {
        return refId.isEmpty() ? getDeviceId() : refId;
    }

    public boolean isCurrentUser(String lastKnownUserId) {
        return getUserId().equals(lastKnownUserId);
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }
}

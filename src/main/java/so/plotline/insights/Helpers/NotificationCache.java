/*
 * Keeps built notifications and their RemoteViews in memory, keyed by notification id, in three
 * parallel static maps. store writes all three entries for an id, and remove clears all three. The
 * getters return null for an id that is not present. Because the maps are static, entries stay
 * until they are removed or the process ends.
 */
package so.plotline.insights.Helpers;

import android.app.Notification;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

public class NotificationCache {
    // RemoteViews kept in memory by notification id
    public static final Map<Integer, RemoteViews> remoteViewsById = new HashMap<>();
    // Collapsed layouts, kept apart from the expanded ones
    public static final Map<Integer, RemoteViews> collapsedRemoteViewsById = new HashMap<>();
    public static final Map<Integer, Notification> notificationsById = new HashMap<>();

    /**
     * A null collapsed view removes any collapsed view left from an earlier store for the same id,
     * so the three maps do not disagree. The expanded view and the notification are stored even
     * when null.
     */
    public static void store(int id, RemoteViews remoteViews, RemoteViews collapsedRemoteViews, Notification notification) {
        remoteViewsById.put(id, remoteViews);
        if (collapsedRemoteViews != null) {
            collapsedRemoteViewsById.put(id, collapsedRemoteViews);
        } else {
            collapsedRemoteViewsById.remove(id);
        }
        notificationsById.put(id, notification);
    }

    /**
     * Removing an id that is not present does nothing.
     */
    public static void remove(int id) {
        notificationsById.remove(id);
        remoteViewsById.remove(id);
        collapsedRemoteViewsById.remove(id);
    }

    /**
     * Returns null for an id that was never stored or has been removed.
     */
    public static Notification getNotification(int id) {
        return notificationsById.get(id);
    }

    public static RemoteViews getRemoteViews(int id) {
        return remoteViewsById.get(id);
    }

    public static RemoteViews getCollapsedRemoteViews(int id) {
        return collapsedRemoteViewsById.get(id);
    }
}

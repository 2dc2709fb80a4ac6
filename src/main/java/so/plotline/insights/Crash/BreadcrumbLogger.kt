/*
 * Keeps a bounded, in-memory trail of recent app activity that crash reports embed. The typed
 * wrappers all funnel into log, which stamps each entry with the current time and appends it.
 * getBreadcrumbsJson snapshots the trail as a JSON array of objects with type, name and ts.
 * Members that touch the list synchronize on this object, so a crashing thread can read the trail
 * while other threads log.
 */
package so.plotline.insights.Crash

import java.util.LinkedList

import org.json.JSONArray
import org.json.JSONObject

object BreadcrumbLogger {

    /**
     * Cap on stored entries: when the 51st arrives the oldest is dropped, so the list holds at
     * most 50 after log returns.
     */
    private const val MAX_BREADCRUMBS = 50

    private val breadcrumbs = LinkedList<Breadcrumb>()

    data class Breadcrumb(
        val type: String,
        val name: String,
        val timestamp: Long
    )

    @JvmStatic
    @Synchronized
    fun log(type: String?, name: String?) {
        if (type == null || name == null) {
            return
        }

        // Entries logged before CrashHandler is installed are discarded, not buffered for later.
        if (!CrashHandler.installed) {
            return
        }

        breadcrumbs.addLast(Breadcrumb(type, name, System.currentTimeMillis()))

        while (breadcrumbs.size > MAX_BREADCRUMBS) {
            breadcrumbs.removeFirst()
        }
    }

    @JvmStatic
    fun logScreen(screenName: String?) {
        log("screen", screenName)
    }

    @JvmStatic
    fun logEvent(eventName: String?) {
        log("event", eventName)
    }

    @JvmStatic
    fun logNetwork(endpoint: String?) {
        log("network", endpoint)
    }

    @JvmStatic
    fun logError(error: String?) {
        log("error", error)
    }

    @JvmStatic
    @Synchronized
    fun getBreadcrumbsJson(): JSONArray {
        val array = JSONArray()
        try {
            for (breadcrumb in breadcrumbs) {
                val obj = JSONObject()
                obj.put("type", breadcrumb.type)
                obj.put("name", breadcrumb.name)
                obj.put("ts", breadcrumb.timestamp)
                array.put(obj)
            }
        } catch (_: Exception) {
            // ignore
        }
        return array
    }

    @JvmStatic
    @Synchronized
    fun clear() {
        breadcrumbs.clear()
    }

    @JvmStatic
    @Synchronized
    fun size(): Int = breadcrumbs.size
}

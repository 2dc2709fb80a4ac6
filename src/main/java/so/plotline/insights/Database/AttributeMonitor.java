/*
 * Lets callers watch a set of attribute keys. register adds a monitor to the shared list held by
 * the Plotline instance. recordAttributes takes newly set attributes and calls each monitor's
 * listener with the values of its keys found there. Monitors can hold their owner weakly, and an
 * owner that has been collected or that registers again has its old monitor replaced. Both methods
 * lock the shared list, and listeners are called on a copy outside the lock.
 */
package so.plotline.insights.Database;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Plotline;

public class AttributeMonitor {
    public final Collection<String> keys;
    public final WeakReference<Object> owner;
    public final Listener listener;

    public interface Listener {
        void onAttributesChanged(Map<String, String> changedAttributes);
    }

    public AttributeMonitor(Collection<String> keys, Object owner, Listener listener) {
        this.keys = keys;
        // A null owner leaves this field null, and register never removes such monitors.
        this.owner = owner != null ? new WeakReference<>(owner) : null;
        this.listener = listener;
    }

    public AttributeMonitor(Collection<String> keys, Listener listener) {
        this(keys, null, listener);
    }

    // Drops monitors whose owner is gone or is the new monitor's owner, then adds the new one.
    public static void register(AttributeMonitor monitor) {
        List<AttributeMonitor> monitors = Plotline.getInstance().getAttributeMonitors();
        synchronized (monitors) {
            Object newOwner = monitor.owner != null ? monitor.owner.get() : null;
            for (Iterator<AttributeMonitor> it = monitors.iterator(); it.hasNext(); ) {
                AttributeMonitor registered = it.next();
                // Example: if owner A registers a second monitor, A's first one is removed here
                // before the new one is added.
                if (registered.owner != null && (registered.owner.get() == null || registered.owner.get() == newOwner)) {
                    it.remove();
                }
            }
            monitors.add(monitor);
        }
    }

    // Calls each monitor with those of its keys that are present in the given attributes.
    public static void recordAttributes(JSONObject attributes) {
        if (attributes == null) {
            return;
        }
        List<AttributeMonitor> monitors;
        List<AttributeMonitor> registered = Plotline.getInstance().getAttributeMonitors();
        synchronized (registered) {
            // Copying under the lock lets listeners run without holding it, and register may
            // change the list meanwhile without disturbing this loop.
            monitors = new ArrayList<>(registered);
        }
        for (AttributeMonitor monitor : monitors) {
            try {
                Map<String, String> changedAttributes = new HashMap<>();
                // Example: keys {plan, city} with attributes {"plan":"pro"} give {plan=pro}; if no
                // keys match, the listener is not called.
                for (String key : monitor.keys) {
                    if (attributes.has(key)) {
                        changedAttributes.put(key, PlotlineUtils.getJsonValueAsString(attributes, key));
                    }
                }
                if (!changedAttributes.isEmpty()) {
                    monitor.listener.onAttributesChanged(changedAttributes);
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }
}

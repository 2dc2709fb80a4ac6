/*
 * Tracks which string ids have been revealed and notifies listeners waiting on an id. reveal marks
 * an id permanently and fires the listeners queued for it. observe either queues a listener tied
 * to an owner view or, if the id is already revealed, fires it immediately. Listeners are only
 * ever told true, once per registration, on whichever thread called reveal or observe.
 */
package so.plotline.insights.Helpers;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RevealManager {
    private static RevealManager instance;

    /**
     * Ids are never removed, so a reveal stays in effect for the life of the process.
     */
    private final Set<String> revealedIds = new HashSet<>();
    private final Map<String, List<RevealListener>> observers = new HashMap<>();

    public interface RevealListener {
        void onRevealChanged(boolean revealed);
    }

    public static synchronized RevealManager getInstance() {
        if (instance == null) {
            instance = new RevealManager();
        }
        return instance;
    }

    public void reveal(String id) {
        List<RevealListener> listeners;
        synchronized (this) {
            revealedIds.add(id);
            // Removing the list hands each queued listener out exactly once. Later observers find
            // the id in revealedIds instead.
            listeners = observers.remove(id);
        }
        // Callbacks run after the lock is released, so listener code never runs while holding the
        // manager's monitor.
        if (listeners != null) {
            for (RevealListener listener : listeners) {
                listener.onRevealChanged(true);
            }
        }
    }

    // The observer is dropped once the owner leaves the window, so a closed step is not kept alive
    public void observe(String id, View owner, RevealListener listener) {
        synchronized (this) {
            if (!revealedIds.contains(id)) {
                List<RevealListener> listeners = observers.get(id);
                if (listeners == null) {
                    listeners = new ArrayList<>();
                    observers.put(id, listeners);
                }
                listeners.add(listener);
                // Registration is tied to the owner view and undone when that view detaches.
                owner.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        // The hook removes itself first, so it runs at most once per observe call.
                        v.removeOnAttachStateChangeListener(this);
                        synchronized (RevealManager.this) {
                            List<RevealListener> current = observers.get(id);
                            if (current != null) {
                                current.remove(listener);
                                // An emptied list is dropped so the map does not keep ids that
                                // nothing waits on.
                                if (current.isEmpty()) {
                                    observers.remove(id);
                                }
                            }
                        }
                    }
                });
                return;
            }
        }
        // Reached only when the id was already revealed. It fires immediately on the caller's
        // thread and queues nothing.
        listener.onRevealChanged(true);
    }
}

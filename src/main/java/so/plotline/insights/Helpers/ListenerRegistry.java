/*
 * A process-wide singleton that holds render listeners through weak references, so registering
 * does not keep a widget alive. reset walks the list, removes entries whose referent has been
 * collected, and posts requestRender for each live listener to the main thread.
 */
package so.plotline.insights.Helpers;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerRegistry {
    private static ListenerRegistry instance;

    /**
     * Copy-on-write iteration works on a snapshot, so reset can remove entries while looping and
     * registrations from other threads do not disturb it.
     */
    private final List<WeakReference<RenderListener>> listeners = new CopyOnWriteArrayList<>();

    public static synchronized ListenerRegistry getInstance() {
        if (instance == null) {
            instance = new ListenerRegistry();
        }
        return instance;
    }

    public void register(WeakReference<RenderListener> listenerRef) {
        listeners.add(listenerRef);
    }

    // Drops the cleared references and asks every live widget to render again
    public void reset() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        for (WeakReference<RenderListener> listenerRef : listeners) {
            RenderListener listener = listenerRef.get();
            if (listener == null) {
                listeners.remove(listenerRef);
            } else {
                // Posted rather than called, so rendering always happens on the main thread,
                // later, whatever thread calls reset.
                mainHandler.post(listener::requestRender);
            }
        }
    }
}

/*
 * Wraps the service in a WeakReference when constructed. Clients cast the IBinder they receive to
 * ServiceBinder and call serviceReference.get().
 */
package net.VeldaRix.quranmp3;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services return from onBind. A bound client reads the service through
 * serviceReference, which does not keep the service alive once it is destroyed.
 */
public class ServiceBinder<T extends Service> extends Binder {
    /**
     * get() returns null once the service has been collected, so a client can receive null here.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}

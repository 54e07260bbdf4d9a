package com.brametix.ringtonesmotorola;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's own services (AudioService, AudioCacheService). A client in the
 * same process gets the service object itself through serviceRef.
 */
public class ServiceBinder<T> extends Binder {

    /** The service; weak, so a binder a client still holds does not keep a destroyed service. */
    public final WeakReference<T> serviceRef;

    /**
     * Only a weak reference is held, so a client must check serviceRef.get() for null.
     */
    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}

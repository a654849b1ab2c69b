package com.mivorio.dev640283.app691518;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the bound service itself to the
 * client, held weakly so a client cannot keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() gives null once the service has been collected, so clients check it.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}

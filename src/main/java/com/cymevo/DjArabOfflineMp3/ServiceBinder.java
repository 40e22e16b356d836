package com.cymevo.DjArabOfflineMp3;

import android.os.Binder;

/**
 * Hands a bound caller in this process the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}

package com.renvovik.chancethereppersongs;

import android.app.Service;
import android.os.Binder;

/**
 * The Binder that a bound client gets: it hands over the service itself.
 */
public class ServiceBinder<T extends Service> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Hands over the service object itself, so the cast works only for a client in the same
     * process.
     */
    public T getService() {
        return service;
    }
}

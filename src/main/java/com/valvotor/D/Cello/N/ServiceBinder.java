package com.valvotor.D.Cello.N;

import android.os.Binder;

/**
 * Binder returned by a local service's onBind; a bound client takes the service from it.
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

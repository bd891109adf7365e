package com.dravevel.moeslimapps;

import android.os.Binder;

/**
 * Binder that hands the local service to a bound client.
 *
 * @param <T> Service class
 */

public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder (T service)
    {
        this.service = service;
    }

    public T getService ()
    {
        return service;
    }
}

package com.lanvelin.dlloyd;

import android.app.Service;
import android.os.Binder;

/**
 * The Binder a bound client gets from onBind: it hands the client the service itself.
 */
public class ServiceBinder<S extends Service> extends Binder {
    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}

package com.mivorio.dev27966.app215859;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Local binder that hands the bound service to its clients. */
class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}

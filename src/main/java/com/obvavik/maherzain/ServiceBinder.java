package com.obvavik.maherzain;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Binder handed to the screens: holds its service weakly so a bound screen does not keep it alive.
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}

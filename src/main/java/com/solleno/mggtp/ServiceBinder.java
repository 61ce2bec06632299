/*
 * Lets a bound client reach the service object directly through serviceReference, without the
 * binder keeping the service alive.
 */
package com.solleno.mggtp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients. It holds the service weakly, so get() may yield
 * null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    serviceReference = new WeakReference<>(service);
  }
}

package com.mivorio.dev130378.app287246;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind; the weak reference lets the service be freed. */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		// The service can be collected while the binder lives, so holders must expect get() to
		// return null.
		serviceReference = new WeakReference<>(service);
	}
}

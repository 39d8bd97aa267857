package com.evronor.thuglife;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service returns from onBind: the bound client reads the service from it.
 */
public class ServiceBinder<S> extends Binder {

	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		this.serviceRef = new WeakReference<S>(service);
	}
}

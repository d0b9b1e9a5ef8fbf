package com.cydaza.gallery.lagu.vespa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that an in-process service returns from onBind: it hands the service itself to whoever binds.
 */
public class ServiceBinder<T> extends Binder {

	final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}

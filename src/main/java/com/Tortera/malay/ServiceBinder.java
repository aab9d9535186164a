/*
 * Gives a bound client a way back to its service; the weak reference does not keep the service
 * alive, so get() can return null once it is gone.
 */
package com.Tortera.malay;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services; the client takes the service itself from serviceRef.
 */
public class ServiceBinder<T extends Service> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<>(service);
	}
}

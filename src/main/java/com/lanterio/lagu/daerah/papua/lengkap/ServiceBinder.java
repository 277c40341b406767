/*
 * Binder that holds its service only weakly, so a client's binder does not keep the service in
 * memory; get() returns null once the service has been collected.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that AudioService and AudioCacheService hand to their clients, who reach the service
 * itself through it.
 */
public class ServiceBinder extends Binder {
    public final WeakReference<? extends Service> service;

    public ServiceBinder(Service service) {
        this.service = new WeakReference<>(service);
    }
}

/*
 * Binder handed to clients of AudioCacheService, so an in-process caller can reach the service
 * object directly.
 */
package com.quadeza.music2018;

import android.os.Binder;

public class ServiceBinder extends Binder {
    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}

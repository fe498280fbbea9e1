package com.elvezo.omarhanaalhamdulillah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.HashSet;
import java.util.Set;

/**
 * Plays the part of Android's service host under Robolectric: bindService reaches the real
 * service's onBind, and started intents are delivered to the real services, whose worker threads
 * are then run to the end.
 */
final class ServiceHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private int startId;

    /**
     * Robolectric keeps static state between tests; the support library's LocalBroadcastManager
     * would still deliver to the receivers of earlier tests' screens.
     */
    ServiceHost() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * The running instance of the service, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            ServiceController<T> controller = Robolectric.buildService(type);
            service = controller.create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Makes bindService with this action reach the real service. Robolectric also lists such a
     * bind among the started services; run() leaves it out.
     */
    ServiceHost bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).onBind(intent));
        bindOnly.add(new Intent.FilterComparison(intent));
        return this;
    }

    /**
     * The binds the playlist screen makes in onStart.
     */
    static ServiceHost forScreen() {
        return new ServiceHost().bindable(AudioService.class, "com.elvezo.omarhanaalhamdulillah.audio.action.START")
                .bindable(AudioCacheService.class, null);
    }

    /**
     * Delivers every started intent, and every one that those start in turn, and lets the main
     * looper and the services' workers run until nothing is left.
     */
    void run() {
        for (int round = 0; round < 100; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                intent = shadowOf(app).getNextStartedService();
                if (intent == null && !drainWorkers()) {
                    return;
                }
                continue;
            }
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            drainWorkers();
        }
    }

    /**
     * Runs the queued work of every IntentService; true when there was any.
     */
    boolean drainWorkers() {
        boolean worked = false;
        for (Service service : services.values()) {
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                worked |= !shadowOf(looper).isIdle();
                shadowOf(looper).idle();
            }
        }
        ShadowLooper.idleMainLooper();
        return worked;
    }
}

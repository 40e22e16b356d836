package com.cymevo.DjArabOfflineMp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part, for the tests and the start: starts each service that the app starts, delivers
 * its intents to it, runs the main looper while the services' workers run, and records the local
 * broadcasts of the given actions. As a test rule, it destroys the services after the test, since
 * LocalBroadcastManager outlives it and would hand their receivers the next test's broadcasts.
 */
final class ServiceHost extends ExternalResource {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final List<Intent> started = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    ServiceHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Starts a service as a caller in the app does, and hands it on.
     */
    void start(Intent intent) {
        app.startService(intent);
        deliverStarted();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type.getName(),
                name -> Robolectric.buildService(type).create().get());
    }

    @Override
    protected void after() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    private boolean deliverStarted() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            delivered = true;
        }
        return delivered;
    }

    /**
     * Runs the app until done holds, failing after ten seconds.
     */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!deliverStarted() && done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; broadcasts: " + actions());
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the app until a broadcast of the action arrives, and returns the first of them.
     */
    Intent await(String action) {
        runUntil(() -> received(action) != null);
        return received(action);
    }

    Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().replace("com.cymevo.DjArabOfflineMp3.", ""));
        }
        return actions;
    }
}

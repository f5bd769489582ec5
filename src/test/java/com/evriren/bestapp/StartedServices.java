package com.evriren.bestapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Runs the services that the app starts as the system would: one instance a class, each start handed to it. */
class StartedServices {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    <T extends Service> T create(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        running.put(type, controller);
        return controller.get();
    }

    /** Creates the service and hands its binder to whoever binds it, as the system does. */
    <T extends Service> T bind(Class<T> type) {
        T service = create(type);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(new Intent(app, type)));
        return service;
    }

    void destroy(Class<?> type) {
        running.remove(type).destroy();
    }

    /** Ends every service, so that none of them hears the next test's broadcasts. */
    void destroyAll() {
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        running.clear();
    }

    /** Hands on the starts and lets the main thread and the services' threads work until done holds (10 s at most). */
    void runUntil(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (!running.containsKey(type))
                    create(type);
                running.get(type).withIntent(intent).startCommand(0, ++startId);
            }
        }
    }
}

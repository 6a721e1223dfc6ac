package com.valvotor.D.Cello.N;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part in the tests: starts each service that the code asks for, runs the main
 * looper and keeps the local broadcasts of the given actions.
 */
final class Host {

    final Application context = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<>();

    Host(String... actions) throws ReflectiveOperationException {
        // Each test has a new application, but the manager's instance and its receivers are
        // static: a test starts with a new one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Runs services and the looper until condition holds. */
    void until(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            runStarted();
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    /** Runs services and the looper until a broadcast of action comes, and takes it. */
    Intent await(String action) throws Exception {
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    received.remove(found[0] = intent);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Starts the services asked for so far and returns their intents. */
    List<Intent> runStarted() throws Exception {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
            started.add(intent);
        }
        return started;
    }
}

/*
 * Static helpers the service tests share. receive collects chosen local broadcasts into a list.
 * waitFor spins the main looper against a deadline while background threads work.
 * runStartedServices runs each recorded start to completion through waitFor. newProcess must come
 * before any receive in a test, so that receivers are registered on the fresh
 * LocalBroadcastManager.
 */
package com.lanvelin.dlloyd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part in tests: hears local broadcasts, and starts the services that the
 * code under test started, which Robolectric only records.
 */
final class ServiceHost {
    private ServiceHost() {
    }

    /**
     * Robolectric resets Android's statics between tests, not the support library's: a new
     * LocalBroadcastManager forgets the receivers of earlier tests' services, as a new process
     * would.
     */
    static void newProcess() throws ReflectiveOperationException {
        // This relies on the support library's private field name; if it were renamed this would
        // throw NoSuchFieldException.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds; background threads go on meanwhile.
     */
    static void waitFor(BooleanSupplier condition) {
        // A wall-clock limit of ten seconds, counted from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is always checked at least once, and the assertion fails only once it
            // is still false past the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep leaves time for background threads between idle passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static List<Intent> receive(String... actions) {
        // Receivers add on the main looper while tests read and take subList views, and a
        // CopyOnWriteArrayList tolerates that without ConcurrentModificationException.
        final List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Adding the category lets intents that carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Returns the earliest intent with that action, or null if none arrived.
     */
    static Intent first(List<Intent> received, String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Starts each service that was started, in order, and lets each IntentService finish, until
     * none is left.
     */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Assumes every started intent is explicit, naming its component class.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Every service gets start id 1, and the loop moves on only after that service has
            // stopped itself.
            final Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            waitFor(() -> shadowOf(service).isStoppedBySelf());
        }
    }
}

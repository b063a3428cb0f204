package com.briveto.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.briveto.manager.main.LaunchActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper: a device that runs the app as Android would. It starts each activity the app asks
 * for, pauses and stops the one below it and finishes the ones a CLEAR_TOP intent clears. A new
 * start drops the process's static state, as Android's process death does, and keeps the files.
 */
class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    Phone() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK, true);
        bluetooth(true);
        location(true);
    }

    void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    void location(boolean on) {
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /** A new process: the statics of the app and the SDK are gone; files and preferences stay. */
    Phone start() throws Exception {
        while (!stack.isEmpty()) stack.remove(stack.size() - 1).pause().stop().destroy();
        for (String c : new String[]{"com.briveto.manager.BMManager", "com.briveto.Swirl", "com.briveto.API",
                "com.briveto.BeaconManager", "com.briveto.BeaconScanner"})
            set(Class.forName(c), "INSTANCE", null);
        set(com.briveto.Settings.class, "store", null);
        set(LaunchActivity.class, "sInitialized", false);
        set(BMActivity.class, "activityCount", 0);
        for (String f : new String[]{"mStack", "mSceneHash", "mUnwinds", "mUnwindHandlers"}) {
            Field field = com.briveto.manager.nav.Navigation.class.getDeclaredField(f);
            field.setAccessible(true);
            Object o = field.get(null);
            if (o instanceof List) ((List) o).clear(); else ((java.util.Map) o).clear();
        }
        stack.add(Robolectric.buildActivity(LaunchActivity.class).setup());
        follow();
        return this;
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts what the app asked for, until it asks for nothing more. */
    void follow() {
        idle(0);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) continue;
            String name = intent.getComponent().getClassName();
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (int i = stack.size() - 1; i >= 0; i--) {
                    if (stack.get(i).get().getClass().getName().equals(name)) {
                        while (stack.size() > i) stack.remove(stack.size() - 1).pause().stop().destroy();
                        break;
                    }
                }
            }
            ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (below != null) below.pause();
            try {
                stack.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            if (below != null) below.stop();
            idle(0);
        }
    }

    Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper for ms of clock time, then starts what the app asked for. */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the app run (server replies come on other threads) until the condition holds. */
    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle(100);
            follow();
            if (condition.call()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    void waitForScreen(final Class<? extends Activity> screen) throws Exception {
        waitFor(screen.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() { return screen.isInstance(top()); }
        });
    }

    <T extends View> T view(int id) {
        return top().findViewById(id);
    }

    void type(int id, String text) {
        this.<EditText>view(id).setText(text);
    }

    void click(int id) {
        assertTrue(view(id).performClick());
        idle(0);
    }

    void clickRow(int listId, int position) {
        ListView list = view(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(0);
    }
}

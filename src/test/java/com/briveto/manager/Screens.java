/*
 * Drives the app's activities under Robolectric for a test. start() resets chosen static fields by
 * reflection and builds the launch activity. follow() then drains the intents the app started,
 * building each requested activity onto the stack list and moving the one below it through pause
 * and stop. That list is the state everything shares: top() and every view lookup read its last
 * entry, so start() must run before any helper that reads a screen. waitFor() alternates looper
 * time, follow() and a real sleep until a condition holds, which lets screen changes caused by
 * server replies on other threads reach the stack; the click and type helpers act on the top
 * activity and then run due looper tasks.
 */
package com.briveto.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v7.app.AlertDialog;

import com.briveto.manager.main.LaunchActivity;
import com.briveto.stubs.Phone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper: runs the app on the stand-in phone as Android would. It starts each activity the
 * app asks for, pauses and stops the one below it and finishes the ones a CLEAR_TOP intent clears. A new
 * start drops the process's static state, as Android's process death does, and keeps the files.
 */
public class Screens {
    /**
     * The application Robolectric built for the current test; its shadow records the activity
     * intents that follow() consumes.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of the live activities, bottom first; the last entry is what top(), view() and
     * the other helpers read, and only start() and follow() change it.
     */
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /**
     * Built on the same application; the tests call device.locate on it before start(), so the app
     * finds a position when it launches.
     */
    public final Phone device = new Phone(app);

    public void bluetooth(boolean on) {
        // Sets the shadowed default adapter's enabled flag, which the app sees through
        // BluetoothAdapter.isEnabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    public void network(boolean on) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With on, the connectivity shadow reports a connected Wi-Fi network; with off, it reports
        // no active network at all (null) rather than a disconnected one.
        shadowOf(cm).setActiveNetworkInfo(on ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    public void location(boolean on) {
        // Only the network provider is switched; other providers keep whatever state they had.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /** Logs in from the Login screen with the server's address in the host field. */
    public void logIn(String host, String username, String password) throws Exception {
        // The launch screen may pass through other screens first, so the helper waits until Login
        // is on top.
        waitForScreen(com.briveto.manager.main.LoginActivity.class);
        idle(2000); // the startup animation
        // type() sets the field's text directly, with no key events.
        type(R.id.host_field, host);
        type(R.id.username_field, username);
        type(R.id.password_field, password);
        click(R.id.continuebutton_button);
    }

    /** A text inside row n of a list. */
    public String rowText(int listId, int position, int textId) {
        ListView list = view(listId);
        // Builds a fresh row from the adapter instead of reading a visible child, so a row
        // scrolled off screen can still be read; the position counts header rows.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    /** A new process: the statics of the app and the SDK are gone; files and preferences stay. */
    public Screens start() throws Exception {
        stack.clear(); // the process is gone: its activities get no more calls
        // The INSTANCE field of each of these classes is set to null so the next access builds a
        // new one, as in a fresh process; Class.forName throws when a class is absent, which fails
        // the test at start.
        for (String c : new String[]{"com.briveto.manager.BMManager", "com.briveto.Swirl", "com.briveto.API",
                "com.briveto.BeaconManager", "com.briveto.BeaconScanner"})
            set(Class.forName(c), "INSTANCE", null);
        set(com.briveto.Settings.class, "store", null);
        set(Class.forName("com.briveto.Device"), "locationManager", null);
        set(BMActivity.class, "activityCount", 0);
        // Navigation's two static collections are emptied in place; mStack must hold a List, and
        // any other value is cast to Map.
        for (String f : new String[]{"mStack", "mSceneHash"}) {
            Field field = com.briveto.manager.nav.Navigation.class.getDeclaredField(f);
            field.setAccessible(true);
            Object o = field.get(null);
            if (o instanceof List) ((List) o).clear(); else ((java.util.Map) o).clear();
        }
        // setup() takes the launch activity through create, start, resume and visible; follow()
        // then starts whatever it asked for.
        stack.add(Robolectric.buildActivity(LaunchActivity.class).setup());
        follow();
        return this;
    }

    /**
     * Static fields only: Field.set with a null target throws NullPointerException for an instance
     * field.
     */
    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts what the app asked for, until it asks for nothing more. */
    public void follow() {
        // Runs the tasks already due, so that startActivity calls posted by the last action are
        // recorded before the queue is drained.
        idle(0);
        Intent intent;
        // Intents are popped in the order they were started; the loop also picks up intents
        // started by activities built inside it and ends when none is left.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // An intent with no component names no activity class; it is consumed and ignored.
            if (intent.getComponent() == null) continue;
            String name = intent.getComponent().getClassName();
            // Captured before any clearing, so with CLEAR_TOP the activity below can also be among
            // the cleared ones and is then paused, stopped and destroyed.
            ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            List<ActivityController<? extends Activity>> cleared = new ArrayList<>();
            // Searches from the top for the newest activity of the target class and removes it and
            // everything above it, so a new instance is built. Example: with [Launch, Home, A, B]
            // and a CLEAR_TOP intent for Home, cleared is [B, A, Home] and the stack becomes
            // [Launch] before the new Home is pushed. With no match, nothing is cleared.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (int i = stack.size() - 1; i >= 0; i--) {
                    if (stack.get(i).get().getClass().getName().equals(name)) {
                        while (stack.size() > i) cleared.add(stack.remove(stack.size() - 1));
                        break;
                    }
                }
            }
            // as Android does: the new activity starts before the one it covers or clears stops
            if (below != null) below.pause();
            try {
                // The intent is handed to the new activity so it can read its extras; setup()
                // takes it through to resumed.
                stack.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            if (below != null) below.stop();
            // Destroyed in the order they were removed, the top one first.
            for (ActivityController<? extends Activity> c : cleared) c.destroy();
            // Lets the new activity's posted work run; anything it starts is handled by the next
            // pass of the loop.
            idle(0);
        }
    }

    public Activity top() {
        // Throws IndexOutOfBoundsException on an empty stack, that is, before start().
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper for ms of clock time. */
    public void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that comes due; with 0 it
        // runs only the tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the app run (server replies come on other threads) until the condition holds. */
    public void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // At most 750 rounds of 10 ms of looper time and a 20 ms real sleep: about 7.5 s of app
        // time and at least 15 s of wall time before failing. The sleep gives other threads time
        // to answer, and follow() moves screens started by those answers onto the stack.
        for (int i = 0; i < 750; i++) {
            idle(10);
            follow();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        // The condition never held; the failure names the top screen and the stack depth.
        assertTrue("timed out waiting for " + what + ", on " + top().getClass().getSimpleName() + " " + stack.size(), false);
    }

    public void waitForScreen(final Class<? extends Activity> screen) throws Exception {
        waitFor(screen.getSimpleName(), new Callable<Boolean>() {
            // isInstance also matches subclasses of the screen class.
            public Boolean call() { return screen.isInstance(top()); }
        });
    }

    public <T extends View> T view(int id) {
        // Returns null when the id is not in the top activity; the cast to T is unchecked, so a
        // wrong type only fails where the caller uses the view.
        return top().findViewById(id);
    }

    public void type(int id, String text) {
        this.<EditText>view(id).setText(text);
    }

    public void click(int id) {
        // performClick returns false when the view has no click listener, so a tap that would do
        // nothing fails the test.
        assertTrue(view(id).performClick());
        idle(0);
    }

    /** Taps button n (1-3) of the screen's button bar. */
    public void clickBar(int n) {
        // n from 1 to 3 maps to index n-1. Each bar slot holds its own swbutton_button, so the
        // slot is found first and the button is then looked up inside it.
        int[] ids = {R.id.buttonbar_button1, R.id.buttonbar_button2, R.id.buttonbar_button3};
        assertTrue(view(R.id.buttonbar).findViewById(ids[n - 1]).findViewById(R.id.swbutton_button).performClick());
        idle(0);
    }

    /** The first view of this class on screen. */
    public View find(Class<? extends View> type) {
        // Breadth-first walk of the window's view tree, with the list serving as its queue; the
        // first match in that order is returned even when hidden, and null when there is none.
        ArrayList<View> views = new ArrayList<>();
        views.add(top().getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            if (type.isInstance(views.get(i))) return views.get(i);
            if (views.get(i) instanceof android.view.ViewGroup)
                for (int j = 0; j < ((android.view.ViewGroup) views.get(i)).getChildCount(); j++)
                    views.add(((android.view.ViewGroup) views.get(i)).getChildAt(j));
        }
        return null;
    }

    /** Taps the view showing this text (buttons and list footers without an id). */
    public void clickText(String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText collects the views whose text contains the given text, ignoring case;
        // the first one in tree order is the one tapped.
        top().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The assert message is the text, so a failure names what was not found or could not be
        // clicked.
        assertTrue(text, found.size() > 0 && found.get(0).performClick());
        idle(0);
    }

    public String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    /** The message of the alert on screen, or "" when none shows. */
    public String alert() {
        // The latest dialog Robolectric recorded may already be dismissed; the isShowing check
        // turns that case into "".
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public void closeAlert() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
    }

    public void clickRow(int listId, int position) {
        ListView list = view(listId);
        // Clicks with a freshly built row view and an id equal to the position; the position
        // counts header rows.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(0);
    }
}

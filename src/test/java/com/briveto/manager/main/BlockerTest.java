/*
 * Starts the app with Bluetooth, location or network turned off and checks that the matching
 * blocker screen appears and stays on top after a bar tap. Once the condition is restored, the
 * same tap must lead to Login. Each condition is restored before the next one is turned off, so
 * only one blocker applies at a time.
 */
package com.briveto.manager.main;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.briveto.manager.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlockerTest {
    Screens phone = new Screens();

    void blocks(Class<? extends Activity> blocker, Runnable fix) throws Exception {
        phone.start().waitForScreen(blocker);
        // While the condition persists, the tap must leave the blocker in place even after a
        // second of idling.
        phone.clickBar(1);
        phone.idle(1000);
        assertTrue(blocker.isInstance(phone.top()));
        fix.run();
        phone.clickBar(1);
        phone.waitForScreen(LoginActivity.class);
        // The long idle gives any later redirect time to fire before the test checks that Login is
        // still on top.
        phone.idle(3000);
        assertTrue(phone.top() instanceof LoginActivity);
    }

    @Test
    public void eachBlockerShowsUntilFixed() throws Exception {
        phone.bluetooth(false);
        blocks(NoBluetoothActivity.class, () -> phone.bluetooth(true));
        phone.location(false);
        blocks(NoLocationActivity.class, () -> phone.location(true));
        phone.network(false);
        blocks(NoNetworkActivity.class, () -> phone.network(true));
    }
}

/*
 * Checks with Robolectric that MainActivity requests its permissions at launch and registers no
 * phone-state listener until the permission result arrives. After that it expects the tracker's
 * listener to be registered for five telephony events, the GSM cell values to appear on screen,
 * and a location fix to reach the tracker.
 */
package com.example.myandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.PhoneStateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsTrackerOncePermissionsAreGranted() {
        Application app = RuntimeEnvironment.getApplication();
        // These are the numbers the screen assertion below looks for.
        Phone.gsm(1234, 56789);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(MainActivity.PERMISSIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Nothing may be registered before the permission result is delivered.
        assertNull(shadowOf(Phone.telephony()).getListener());

        shadowOf(app).grantPermissions(MainActivity.PERMISSIONS);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1, MainActivity.PERMISSIONS, new int[]{0, 0, 0});
        assertSame(activity.tracker.listener, shadowOf(Phone.telephony()).getListener());
        // The event flags must match this exact bitwise OR, so adding or dropping a subscription
        // fails the test.
        assertEquals(PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                        PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_DATA_ACTIVITY |
                        PhoneStateListener.LISTEN_DATA_CONNECTION_STATE,
                shadowOf(Phone.telephony()).getEventFlags());
        String screen = Phone.screen(activity);
        System.out.println(screen);
        assertTrue(screen, screen.contains("GSM LAC 1234 CID 56789"));

        Phone.fix(40.5, -74.25);
        // A delta of 0 means the tracker must keep the fix values exactly as given.
        assertEquals(40.5, activity.tracker.fixLat, 0);
        assertEquals(-74.25, activity.tracker.fixLon, 0);
    }
}

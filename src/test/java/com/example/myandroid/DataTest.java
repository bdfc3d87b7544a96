/*
 * Drives the tracker's CellStateListener directly with data connection and data activity events.
 * It checks the tones played, the network and data lines, the clearing of LTE readings, and the
 * lines written to cells.log.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private MainActivity activity;
    private CellStateListener listener;

    /**
     * Each test starts in a GSM cell and takes the listener that the app registered with the
     * telephony shadow.
     */
    @Before
    public void startInGsmCell() {
        Phone.gsm(1234, 56789);
        activity = Phone.start();
        listener = (CellStateListener) shadowOf(Phone.telephony()).getListener();
    }

    /**
     * Returns the type of the most recently played tone; it throws if no tone has played.
     */
    private static int lastTone() {
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        return tones.get(tones.size() - 1).type();
    }

    @Test
    public void dataConnectionSoundsItsTypeAndLeavingLteClearsLteReadings() {
        // A connection on LTE changes both the network line and the data state line.
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(91, lastTone());
        String screen = Phone.screen(activity);
        assertTrue(screen, screen.contains("\nNetwork CONNECTED LTE\n"));
        assertTrue(screen, screen.contains("\nDATA CONNECTED LTE\n"));

        // The numbers are read in order, and the ninth one, -95, is the LTE rsrp.
        shadowOf(Phone.telephony()).setSignalStrength(
                Phone.signal("SignalStrength: 99 0 -75 -90 -80 -100 6 21 -95 -9 120 5 gsm|lte", true));
        assertEquals(-95, activity.tracker.lteRsrp);
        // Moving data off LTE clears the LTE readings that were taken while on it.
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_EHRPD);
        assertEquals(90, lastTone());
        assertEquals(-1, activity.tracker.lteRsrp);
        assertTrue(Phone.screen(activity).contains("\nNetwork CONNECTED EHRPD\n"));
    }

    @Test
    public void dataActivitySoundsOnlyWhileConnected() {
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        // Activity while connected sets the activity text and plays a tone.
        listener.onDataActivity(TelephonyManager.DATA_ACTIVITY_IN);
        assertEquals(11, lastTone());
        assertEquals("DATA_ACTIVITY_IN 2", activity.tracker.dataActivityText);

        listener.onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(86, lastTone());
        int played = ShadowToneGenerator.getPlayedTones().size();
        // After a disconnect, activity still updates the text but plays nothing: the count of
        // played tones stays the same.
        listener.onDataActivity(TelephonyManager.DATA_ACTIVITY_OUT);
        assertEquals(played, ShadowToneGenerator.getPlayedTones().size());
        assertEquals("DATA_ACTIVITY_OUT 0", activity.tracker.dataActivityText);
    }

    @Test
    public void checkedLogBoxWritesEachEvent() throws IOException {
        File log = new File(activity.getExternalFilesDir(null), "cells.log");
        CheckBox box = activity.findViewById(R.id.log_box);
        // Checking the box runs setLogging(true), which opens cells.log for appending.
        box.setChecked(true);
        Phone.gsm(4321, 5);
        shadowOf(Phone.telephony()).setSignalStrength(
                Phone.signal("SignalStrength: 99 0 -75 -90 -80 -100 6 21 -95 -9 120 5 gsm|lte", true));
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);

        // Each event writes one line of time,code,text, in order. The signal line has no LTE part
        // because data was not yet on LTE when the signal arrived.
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("\\d+,1,GSM LAC 4321 CID 5 high 0 PSC -1"));
        assertTrue(lines.get(1), lines.get(1).matches("\\d+,2,GSM 99 BER 0 voice gsm\\|lte"));
        assertTrue(lines.get(2), lines.get(2).matches("\\d+,3,DATA CONNECTED LTE"));

        // Unchecking the box closes the writer, so the disconnect adds no line.
        box.setChecked(false);
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(3, Files.readAllLines(log.toPath()).size());
    }
}

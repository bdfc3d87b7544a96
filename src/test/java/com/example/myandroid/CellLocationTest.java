/*
 * Checks how cell location events change the tracker's ids, signal readings, base coordinates and
 * screen lines, first for a GSM phone and then for a CDMA phone fed Android 4.x location texts.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CellLocationTest {
    @Test
    public void gsmCidChangeKeepsReadingsAndLacChangeResetsThem() {
        Phone.gsm(1234, 56789);
        MainActivity activity = Phone.start();
        CellTracker tracker = activity.tracker;
        // The fields are read in order as GSM 20, BER 0, CDMA -75 and -90, EVDO -80, -100 and 6,
        // LTE ss 21, rsrp -95, rsrq -9, rssnr 120 and cqi 5, then the voice type.
        shadowOf(Phone.telephony()).setSignalStrength(
                Phone.signal("SignalStrength: 20 0 -75 -90 -80 -100 6 21 -95 -9 120 5 gsm|lte", true));

        // 0x12345 splits into a low 16-bit CID of 0x2345 (9029, as the screen later shows) and a
        // high part of 1. The LAC is unchanged, so the readings survive.
        Phone.gsm(1234, 0x12345);
        assertEquals(0x2345, tracker.cid);
        assertEquals(1, tracker.cidHigh);
        assertEquals(20, tracker.gsmSignal);

        // A new LAC becomes the GSM cellKey and resets every signal reading to -1.
        Phone.gsm(4321, 0x12345);
        assertEquals(4321, tracker.cellKey);
        assertEquals(-1, tracker.gsmSignal);
        assertEquals(-1, tracker.lteRsrp);
        String screen = Phone.screen(activity);
        assertTrue(screen, screen.contains("GSM LAC 4321 CID 9029 high 1 PSC -1\nGSM -1 BER -1"));
    }

    @Test
    public void cdmaBaseCoordinatesAndBidDelta() throws IOException {
        // The table must exist before start, because start is the only place it is read.
        try (FileWriter bases = new FileWriter(
                new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "bases.csv"))) {
            bases.write("4,5,6707,41.5,-73.5\n");
        }
        shadowOf(Phone.telephony()).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        // Raw coordinates are in 0.25 arc-seconds, 14400 to the degree: 576000 / 14400 = 40.0 and
        // -1066320 / 14400 = -74.05.
        shadowOf(Phone.telephony()).setCellLocation(Phone.cdma("[6705,576000,-1066320,4,5]"));
        MainActivity activity = Phone.start();
        CellTracker tracker = activity.tracker;
        assertEquals(1, tracker.baseStationCount);
        String screen = Phone.screen(activity);
        assertTrue(screen, screen.contains("CDMA SID 4 NID 5 BID 6705 nibble 1 delta 0 base 40.0,-74.05\n"));
        assertTrue(screen, screen.contains("Source 2"));

        Phone.fix(40.5, -74.25);
        // A latitude of 9999999 is out of range, so the base position is taken from the GPS fix
        // instead.
        shadowOf(Phone.telephony()).setCellLocation(Phone.cdma("[6707,9999999,-1066320,4,5]"));
        assertEquals(40.5, tracker.bsLatDeg, 0);
        assertEquals(-74.25, tracker.bsLonDeg, 0);
        // nibble 1 to 3 is a step of 2, folded to -1
        assertEquals(-1, tracker.bidDelta);

        // Integer.MAX_VALUE coordinates fall back to the bases.csv entry for SID 4, NID 5, BID
        // 6707.
        shadowOf(Phone.telephony()).setCellLocation(Phone.cdma("[6707,2147483647,2147483647,4,5]"));
        assertTrue(tracker.baseCoordFlag);
        assertEquals(41.5, tracker.bsLatDeg, 0);
        assertEquals(-73.5, tracker.bsLonDeg, 0);

        // NID 6 has no table entry, so the coordinates become invalid and the source drops back to
        // cell ids.
        shadowOf(Phone.telephony()).setCellLocation(Phone.cdma("[6708,2147483647,2147483647,4,6]"));
        assertEquals(false, tracker.baseCoordFlag);
        assertEquals(0, tracker.bidDelta);
        assertTrue(Phone.screen(activity).contains("Source 1"));
    }
}

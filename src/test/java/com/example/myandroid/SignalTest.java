/*
 * Checks that SignalStrength texts and LTE CellInfo reach the tracker's fields and screen lines.
 * It covers when LTE readings are shown and how missing values read as -1.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SignalTest {
    /**
     * The cell is set before each test starts the app.
     */
    @Before
    public void inGsmCell() {
        Phone.gsm(1234, 56789);
    }

    @Test
    public void signalStrengthsShowLteOnlyWhileDataIsOnLte() {
        MainActivity activity = Phone.start();
        CellTracker tracker = activity.tracker;
        // A GSM report without the timing-advance field leaves lteTa at -1. The signal line
        // carries no LTE part while data is not on LTE.
        shadowOf(Phone.telephony()).setSignalStrength(
                Phone.signal("SignalStrength: 99 0 -75 -90 -80 -100 6 21 -95 -9 120 5 gsm|lte", true));
        assertTrue(tracker.isGsmLte);
        assertEquals(-1, tracker.lteTa);
        String screen = Phone.screen(activity);
        assertTrue(screen, screen.contains("\nGSM 99 BER 0 voice gsm|lte\n"));

        // Once data is on LTE, a CDMA report with a thirteenth number, 7, fills lteTa, and the LTE
        // readings join the signal line.
        tracker.listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(Phone.telephony()).setSignalStrength(
                Phone.signal("SignalStrength: 99 0 -75 -90 -80 -100 6 21 -95 -9 120 5 7 cdma", false));
        assertTrue(tracker.isCdma);
        assertEquals(7, tracker.lteTa);
        screen = Phone.screen(activity);
        assertTrue(screen, screen.contains("\nCDMA -75 Ec/Io -90 EVDO -80 Ec/Io -100 SNR 6 " +
                "LTE ss 21 rsrp -95 rsrq -9 rssnr 120 cqi 5 ta 7 voice cdma\nNetwork CONNECTED LTE\n"));
        // Source 3 marks a position that rests on LTE.
        assertTrue(screen, screen.contains("Source 3"));
    }

    @Test
    public void lteCellInfoShowsIdentityAndStrength() {
        MainActivity activity = Phone.start();
        // The identity values pass through unchanged. A timing advance of Integer.MAX_VALUE is the
        // platform's unavailable value.
        CellInfoLte lte = CellInfoLteBuilder.newBuilder()
                .setCellIdentity(CellIdentityLteBuilder.newBuilder()
                        .setMcc("310").setMnc("260").setTac(4660).setCi(123456).setPci(77).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder()
                        .setRsrp(-100).setRsrq(-10).setRssnr(5).setCqi(7).setTimingAdvance(Integer.MAX_VALUE).build())
                .build();
        shadowOf(Phone.telephony()).setAllCellInfo(Collections.<CellInfo>singletonList(lte));
        String screen = Phone.screen(activity);
        assertTrue(screen, screen.contains("\nLTE MCC 310 MNC 260 TAC 4660 CI 123456 PCI 77\n"));
        // The unavailable timing advance, and the readings from signal texts that were never set
        // here, show as -1.
        assertTrue(screen, screen.contains(" TA -1 ss -1 rsrp -100 rsrq -10 rssnr 5 cqi 7 ta -1\n"));
        // The dBm must show a real value, not -1.
        assertFalse(screen, screen.contains("dBm -1 "));
    }
}

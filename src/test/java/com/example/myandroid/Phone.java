package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the phone for the tests: the app started with its permissions granted, and an older
 * phone's telephony texts.
 */
final class Phone {
    static TelephonyManager telephony() {
        return RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
    }

    /** Starts the launcher activity as a user who granted its permissions. */
    static MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.PERMISSIONS);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Puts the phone in a GSM cell. */
    static void gsm(int lac, int cid) {
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(lac, cid);
        shadowOf(telephony()).setCellLocation(cell);
    }

    /** Delivers a GPS fix. */
    static void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String screen(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.cell_text)).getText().toString();
    }

    /** A SignalStrength printed in the Android 4.x form. */
    static SignalStrength signal(String text, boolean gsm) {
        return new SignalStrength() {
            @Override
            public boolean isGsm() {
                return gsm;
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }

    /** A CdmaCellLocation printed in the Android 4.x form [bid,lat,lon,sid,nid]. */
    static CdmaCellLocation cdma(String text) {
        return new CdmaCellLocation() {
            @Override
            public String toString() {
                return text;
            }
        };
    }
}

/*
 * Runs the tracker behind the launcher screen. onCreate builds a CellTracker whose refresher
 * copies screenText into the text view, and starts it either at once, when the permissions are
 * already held, or after the permission result. The log box swaps the tracker's cellLogger between
 * an open cells.log writer and null. onResume and onPause set needsRefresh around the visible
 * period, and onDestroy closes the log before stop unregisters the listeners.
 */
package com.example.myandroid;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Launcher screen: asks for the permissions, starts the tracker and shows its lines.
 */
public class MainActivity extends Activity {
    /**
     * Permissions the tracker needs
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        cellText = findViewById(R.id.cell_text);
        // The lambda reads the tracker field assigned in this same statement. It only runs later,
        // when notifyCellChanged posts it to the main thread, so the field is set by then.
        tracker = new CellTracker(this, () -> cellText.setText(tracker.screenText()));
        ((CheckBox) findViewById(R.id.log_box)).setOnCheckedChangeListener((box, checked) -> setLogging(checked));

        if (permissionsGranted()) {
            tracker.start();
        } else {
            requestPermissions(PERMISSIONS, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Grants are re-checked rather than read from grantResults, so the request code and the
        // arrays go unused. If any permission is refused, the tracker is never started.
        if (permissionsGranted()) {
            tracker.start();
        }
    }

    /**
     * @return every permission in PERMISSIONS is granted
     */
    private boolean permissionsGranted() {
        // Below Android 6 permissions are granted at install time, and checkSelfPermission is not
        // available there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Log switch: on opens cells.log in the external files folder, off closes it
     */
    private void setLogging(boolean on) {
        // The flag is lowered before the writer is closed and raised only once a new writer has
        // opened, so it is never true while cellLogger is null or closed.
        CellTracker.loggingEnabled = false;
        if (tracker.cellLogger != null) {
            tracker.cellLogger.close();
            tracker.cellLogger = null;
        }
        if (on) {
            try {
                // Appends to any earlier log, and autoflush writes out each println at once.
                tracker.cellLogger = new PrintWriter(
                        new FileWriter(new File(getExternalFilesDir(null), "cells.log"), true), true);
                CellTracker.loggingEnabled = true;
            } catch (IOException ioe) {
                // On failure logging stays off, although the box still shows as checked.
                Log.e("MainActivity", "cells.log " + ioe);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts one refresh so the screen shows the tracker's current lines on return.
        tracker.needsRefresh = true;
        tracker.notifyCellChanged();
    }

    @Override
    protected void onPause() {
        tracker.needsRefresh = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        setLogging(false);
        tracker.stop();
        super.onDestroy();
    }

    /**
     * Shows the tracker's lines
     */
    private TextView cellText;

    /**
     * Tracker of the serving cell
     */
    CellTracker tracker;
}

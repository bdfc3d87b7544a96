package com.example.myandroid;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Follows the serving cell: registers a CellStateListener and a GPS listener with the phone and
 * keeps what they report, one screen line per kind of report. -1 means "unavailable".
 */
final class CellTracker {
    /**
     * Log tag
     */
    private static final String TAG = "CellTracker";

    /**
     * Verbose logging
     */
    static boolean verbose = false;

    /**
     * Log each raw SignalStrength text
     */
    static boolean logSignal = false;

    /**
     * Data connection events sound alerts
     */
    static boolean dataSupported = true;

    /**
     * Set by the screen's log switch; events are written to cellLogger while it is on
     */
    static boolean loggingEnabled = false;

    /**
     * Constructor
     *
     * @param context   context of the screen
     * @param refresher refreshes the screen
     */
    CellTracker(Context context, Runnable refresher) {
        this.context = context;
        this.refresher = refresher;
        listener = new CellStateListener(this);
    }

    /**
     * Reads the phone's identity and the base-station table, then registers the listeners
     */
    void start() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        radioType = tm.getPhoneType();
        phoneIsGsm = (radioType == TelephonyManager.PHONE_TYPE_GSM);
        operatorName = tm.getNetworkOperatorName();
        try {
            timeStampTypeMethod = CellInfo.class.getMethod("getTimeStampType");
        } catch (NoSuchMethodException nsme) {
            timeStampTypeMethod = null;
        }
        readBaseTable(new File(context.getExternalFilesDir(null), "bases.csv"));
        tones = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        updateSignalFlags(this);
        updateNetworkState(this);
        updateLteIdentity(this);
        updateLteStrength(this);

        tm.listen(listener, PhoneStateListener.LISTEN_CELL_LOCATION |
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                PhoneStateListener.LISTEN_CELL_INFO |
                PhoneStateListener.LISTEN_DATA_ACTIVITY |
                PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener);
    }

    /**
     * Unregisters the listeners
     */
    void stop() {
        ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .listen(listener, PhoneStateListener.LISTEN_NONE);
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(gpsListener);
        if (tones != null) {
            tones.release();
            tones = null;
        }
    }

    /**
     * Reads the base-station table, one station a line: sid,nid,bid,latitude,longitude
     *
     * @param file table file; none leaves the table empty
     */
    private void readBaseTable(File file) {
        if (!file.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] subStr = line.trim().split(",");
                if (subStr.length >= 5) {
                    baseTable.put(subStr[0] + "," + subStr[1] + "," + subStr[2],
                            new Pair<>(Double.parseDouble(subStr[3]), Double.parseDouble(subStr[4])));
                }
            }
        } catch (IOException | NumberFormatException e) {
            Log.e(TAG, "bases.csv " + e);
        }
        baseStationCount = baseTable.size();
    }

    /**
     * Base station coordinates from the table
     *
     * @param sid system id
     * @param nid network id
     * @param bid base station id
     * @return latitude and longitude in degrees, (0.0, 0.0) when the ids are not in the table
     */
    Pair<Double, Double> lookupBaseCoordinates(int sid, int nid, int bid) {
        Pair<Double, Double> coordinates = baseTable.get(sid + "," + nid + "," + bid);
        return (coordinates != null) ? coordinates : new Pair<>(0.0, 0.0);
    }

    /**
     * The GPS fix in base station units of 0.25 arc-seconds (14400 a degree)
     *
     * @param t      tracker
     * @param latRaw reported raw latitude, out of range
     * @param fixLat fix latitude in degrees
     * @param fixLon fix longitude in degrees
     * @return raw latitude and longitude
     */
    static Pair<Integer, Integer> computeBaseCoordinates(CellTracker t, int latRaw, double fixLat, double fixLon) {
        logDebug("bsLatRaw " + latRaw + " out of range, using fix " + fixLat + "," + fixLon);
        return new Pair<>((int) Math.round(fixLat * 14400), (int) Math.round(fixLon * 14400));
    }

    /**
     * Sets the key of the serving area: GSM from the LAC, CDMA from SID and NID
     *
     * @param t    tracker
     * @param mode cell mode
     * @param a    GSM: current key; CDMA: SID
     * @param b    GSM: LAC; CDMA: NID
     * @param c    GSM: CID; CDMA: BID
     * @param gsm  ids are GSM ones
     */
    static void updateCellKeys(CellTracker t, int mode, int a, int b, int c, boolean gsm) {
        t.cellKey = gsm ? b : (a << 16) | (b & 0xFFFF);
    }

    /**
     * Signal readings of the old cell go back to -1 until the new cell reports
     */
    void resetCellState() {
        gsmSignal = gsmBer = cdmaDbm = cdmaEcio = evdoDbm = evdoEcio = evdoSnr = -1;
        lteSs = lteRsrp = lteRsrq = lteRssnr = lteCqi = lteTa = -1;
        updateSignalFlags(this);
    }

    /**
     * Rebuilds the cell line: ids and base station coordinates
     *
     * @param t        tracker
     * @param location a cell location event asked for it
     */
    static void updateCellInfo(CellTracker t, boolean location) {
        if (t.phoneIsGsm) {
            t.cellText = "GSM LAC " + t.lac + " CID " + t.cid + " high " + t.cidHigh + " PSC " + t.psc;
        } else {
            t.cellText = "CDMA SID " + t.sid + " NID " + t.nid + " BID " + t.bid +
                    " nibble " + t.bidNibble + " delta " + t.bidDelta +
                    (t.baseCoordFlag ? " base " + t.bsLatDeg + "," + t.bsLonDeg : " base -1");
        }
        if (location) {
            logVerbose(t.cellText);
        }
    }

    /**
     * Rebuilds the signal line: GSM or CDMA and EVDO readings, LTE ones while data is on LTE
     *
     * @param t tracker
     */
    static void updateSignalFlags(CellTracker t) {
        t.signalText = (t.signalIsGsm ?
                "GSM " + t.gsmSignal + " BER " + t.gsmBer :
                "CDMA " + t.cdmaDbm + " Ec/Io " + t.cdmaEcio +
                        " EVDO " + t.evdoDbm + " Ec/Io " + t.evdoEcio + " SNR " + t.evdoSnr) +
                ((t.dataNetType == TelephonyManager.NETWORK_TYPE_LTE) ?
                        " LTE ss " + t.lteSs + " rsrp " + t.lteRsrp + " rsrq " + t.lteRsrq +
                                " rssnr " + t.lteRssnr + " cqi " + t.lteCqi + " ta " + t.lteTa : "") +
                " voice " + t.voiceType;
    }

    /**
     * Rebuilds the network line: data state and network type
     *
     * @param t tracker
     */
    static void updateNetworkState(CellTracker t) {
        t.networkText = "Network " + dataStateName(t.dataState) + " " + networkTypeName(t.dataNetType);
    }

    /**
     * Rebuilds the LTE identity line
     *
     * @param t tracker
     */
    static void updateLteIdentity(CellTracker t) {
        t.lteIdentityText = "LTE MCC " + t.mcc + " MNC " + t.mnc + " TAC " + t.tac + " CI " + t.ci + " PCI " + t.pci;
    }

    /**
     * Rebuilds the LTE strength line
     *
     * @param t tracker
     */
    static void updateLteStrength(CellTracker t) {
        t.lteStrengthText = "LTE dBm " + t.lteDbm + " ASU " + t.lteAsu + " level " + t.lteLevel +
                " TA " + t.lteTimingAdvance + " ss " + t.lteSs + " rsrp " + t.lteRsrp + " rsrq " + t.lteRsrq +
                " rssnr " + t.lteRssnr + " cqi " + t.lteCqi + " ta " + t.lteTa;
    }

    /**
     * Keeps what the current position rests on
     *
     * @param t      tracker
     * @param source 1 cell ids, 2 base station coordinates, 3 LTE
     */
    static void recordSource(CellTracker t, int source) {
        t.positionSource = source;
    }

    /**
     * Keeps a data event for the screen and plays its alert
     *
     * @param t     tracker
     * @param text  event text
     * @param kind  0 data activity, 1 data connection state
     * @param alert ToneGenerator tone type, -1 for none
     */
    static void recordDataEvent(CellTracker t, String text, int kind, int alert) {
        if (kind == 0) {
            t.dataActivityText = text;
        } else {
            t.dataStateText = text;
        }
        if ((alert >= 0) && (t.tones != null)) {
            t.tones.startTone(alert, 200);
        }
    }

    /**
     * @param state TelephonyManager.DATA_* state
     * @return its name
     */
    static String dataStateName(int state) {
        switch (state) {
            case TelephonyManager.DATA_DISCONNECTED:
                return "DISCONNECTED";
            case TelephonyManager.DATA_CONNECTING:
                return "CONNECTING";
            case TelephonyManager.DATA_CONNECTED:
                return "CONNECTED";
            case TelephonyManager.DATA_SUSPENDED:
                return "SUSPENDED";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * @param type TelephonyManager.NETWORK_TYPE_* data network type
     * @return its name
     */
    static String networkTypeName(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "IDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPAP";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Writes one line time,code,text to cellLogger
     *
     * @param t    tracker
     * @param code 1 cell location, 2 signal, 3 data connection, 18 LTE cell info
     */
    static void writeLog(CellTracker t, int code) {
        String text;
        switch (code) {
            case 1:
                text = t.cellText;
                break;
            case 2:
                text = t.signalText;
                break;
            case 3:
                text = t.dataStateText;
                break;
            case 18:
                text = t.lteIdentityText + " " + t.lteStrengthText;
                break;
            default:
                text = "";
                break;
        }
        t.cellLogger.println(System.currentTimeMillis() + "," + code + "," + text);
    }

    /**
     * @return the screen's text, one line per kind of report
     */
    String screenText() {
        return cellText + "\n" + signalText + "\n" + networkText + "\n" + lteIdentityText + "\n" +
                lteStrengthText + "\n" + dataStateText + "\n" + dataActivityText + "\nSource " + positionSource;
    }

    /**
     * Refreshes the screen once the current event is handled
     */
    void notifyCellChanged() {
        handler.post(refresher);
    }

    /**
     * Logs only when verbose
     */
    static void logVerbose(String text) {
        if (verbose) {
            Log.v(TAG, text);
        }
    }

    /**
     * Debug log
     */
    static void logDebug(String text) {
        Log.d(TAG, text);
    }

    /**
     * Logs the text with the current time
     */
    static void logTimeStamp(String text) {
        Log.i(TAG, System.currentTimeMillis() + " " + text);
    }

    /**
     * Logs raw phone text
     */
    static void logRaw(String text) {
        Log.i(TAG + "Raw", text);
    }

    /**
     * Screen context
     */
    private final Context context;

    /**
     * Refreshes the screen
     */
    private final Runnable refresher;

    /**
     * Runs the refresher on the main thread
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Telephony listener
     */
    final CellStateListener listener;

    /**
     * GPS listener keeping the latest fix
     */
    final LocationListener gpsListener = location -> {
        fixLat = location.getLatitude();
        fixLon = location.getLongitude();
    };

    /**
     * Base-station table by "sid,nid,bid"
     */
    private final Map<String, Pair<Double, Double>> baseTable = new HashMap<>();

    /**
     * Plays alerts; null while stopped
     */
    private ToneGenerator tones;

    /**
     * Cell log; null while logging is off
     */
    PrintWriter cellLogger;

    /**
     * Screen is showing
     */
    boolean needsRefresh;

    /**
     * Event times in milliseconds
     */
    long lastCellMillis, lastUpdateMillis, lastSignalMillis, lastDataMillis;

    /**
     * TelephonyManager phone type
     */
    int radioType;

    /**
     * Phone is GSM; signal is reported as GSM
     */
    boolean phoneIsGsm, signalIsGsm;

    /**
     * Network operator name
     */
    String operatorName = "";

    /**
     * CellInfo.getTimeStampType, null where the platform has none
     */
    Method timeStampTypeMethod;

    /**
     * Latest GPS fix in degrees, 0.0 until the first
     */
    double fixLat, fixLon;

    /**
     * Number of stations in the base-station table
     */
    int baseStationCount;

    /**
     * GSM cell ids
     */
    int lac = -1, cidRaw = -1, cid = -1, cidHigh = -1, psc = -1;

    /**
     * Serving area key and the previous ids
     */
    int cellMode, cellKey = -1, prevCellKey = -1, prevLac = -1, prevCid = -1;

    /**
     * CDMA ids and the previous ones
     */
    int bid = -1, sid = -1, nid = -1, prevBid = -1, prevSid = -1, prevNid = -1;

    /**
     * Tracked BID nibble, its previous value and the step between them
     */
    int bidNibble, prevBidNibble, bidDelta;

    /**
     * Operator is Verizon
     */
    boolean isVerizon;

    /**
     * Base station coordinates: raw (0.25 arc-seconds) and in millionths of a degree
     */
    int bsLatRaw = Integer.MAX_VALUE, bsLonRaw = Integer.MAX_VALUE, bsLat, bsLon;

    /**
     * Base station coordinates in degrees, valid while baseCoordFlag
     */
    double bsLatDeg, bsLonDeg;

    /**
     * Base station coordinates are valid
     */
    boolean baseCoordFlag;

    /**
     * GSM, CDMA and EVDO signal readings
     */
    int gsmSignal = -1, gsmBer = -1, cdmaDbm = -1, cdmaEcio = -1, evdoDbm = -1, evdoEcio = -1, evdoSnr = -1;

    /**
     * LTE readings from the signal and strength texts
     */
    int lteSs = -1, lteRsrp = -1, lteRsrq = -1, lteRssnr = -1, lteCqi = -1, lteTa = -1;

    /**
     * Voice type of the signal text
     */
    String voiceType = "";

    /**
     * Voice type is gsm|lte; cdma
     */
    boolean isGsmLte, isCdma;

    /**
     * Data network is LTE now; was at the last signal event
     */
    boolean isLte, wasLte;

    /**
     * Data connection state and network type
     */
    int dataState = TelephonyManager.DATA_UNKNOWN, dataNetType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

    /**
     * LTE identity from CellInfoLte
     */
    int mcc = -1, mnc = -1, tac = -1, ci = -1, pci = -1;

    /**
     * LTE strength from CellInfoLte
     */
    int lteDbm = -1, lteAsu = -1, lteLevel = -1, lteTimingAdvance = -1;

    /**
     * What the current position rests on: 1 cell ids, 2 base station coordinates, 3 LTE
     */
    int positionSource = -1;

    /**
     * Screen lines
     */
    String cellText = "", signalText = "", networkText = "", lteIdentityText = "", lteStrengthText = "",
            dataStateText = "", dataActivityText = "";
}

/*
 * Listens to telephony callbacks and copies what they report into fields of a shared CellTracker,
 * then calls the tracker's static helpers to derive keys, flags, sources and log records. Cell
 * location events parse the text form of a GSM or CDMA location and compare it with previous
 * identifiers to detect a cell change. For CDMA they also derive base station coordinates from
 * broadcast values, from a fix-based computation or from a table lookup. Signal strength and LTE
 * cell info events turn text or getter values into numeric fields, storing Integer.MAX_VALUE as
 * -1. Data connection events store the network type and state that later signal and activity
 * events read, so the order in which events arrive affects the results.
 */
package com.example.myandroid;

import android.os.Build;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.util.Pair;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

final class CellStateListener extends PhoneStateListener {
    /**
     * Constructor linking state listener to tracker
     *
     * @param parent tracker
     */
    CellStateListener(CellTracker parent) {
        super();
        // Every callback reads and writes this tracker's fields; the listener keeps no state of
        // its own.
        tracker = parent;
    }

    /**
     * Cell Location Listener method
     *
     * @param location triggering cell location
     */
    @Override
    public final void onCellLocationChanged(CellLocation location) {
        // timestamp cell location event
        super.onCellLocationChanged(location);
        // Both timestamps get the same clock reading, so lastCellMillis equals lastUpdateMillis
        // right after a location event.
        tracker.lastCellMillis = tracker.lastUpdateMillis = System.currentTimeMillis();

        // reset base station coordinates and their valid flag
        tracker.bsLonRaw = Integer.MAX_VALUE;
        // Integer.MAX_VALUE marks the raw coordinates as absent and lies outside the accepted CDMA
        // range, so unless the CDMA parse replaces them the range check fails and the
        // zero-or-absent lookup branch is taken.
        tracker.bsLatRaw = Integer.MAX_VALUE;
        tracker.bsLon = 0;
        tracker.bsLat = 0;
        tracker.baseCoordFlag = false;

        // Only GSM and CDMA phone types are parsed; any other radioType goes straight to the
        // shared updates after the switch with coordinates cleared.
        switch (tracker.radioType) {
            case TelephonyManager.PHONE_TYPE_GSM: {
                // The parse expects the text form to be bracketed, comma-separated values in the
                // order LAC, CID, PSC.
                String sLocation = ((GsmCellLocation) location).toString();
                try {
                    int len = sLocation.length();
                    CellTracker.logVerbose("GSM location string " + sLocation);

                    // strip enclosing brackets & split fields
                    String[] subStr = sLocation.substring(1, len - 1).split(",");
                    // Fewer than three fields leave lac, cid and psc at their previous values; an
                    // empty string makes substring(1, -1) throw, which is caught below.
                    if (subStr.length >= 3) {
                        // LAC
                        tracker.lac = Integer.parseInt(subStr[0]);

                        // CID: lower 16 bits, upper bits kept separately
                        tracker.cidRaw = Integer.parseInt(subStr[1]);
                        // Example: cidRaw 0x1ABCDE gives cid 0xBCDE and cidHigh 0x1A. The shift is
                        // signed, so a cidRaw of -1 gives cid 65535 and cidHigh -1.
                        tracker.cid = tracker.cidRaw & 0xFFFF;
                        tracker.cidHigh = tracker.cidRaw >> 16;

                        // PSC
                        tracker.psc = Integer.parseInt(subStr[2]);

                        if (CellTracker.verbose) {
                            CellTracker.logVerbose("CID " + tracker.cid + " LAC " + tracker.lac + " PSC " + tracker.psc);
                        }
                    }
                } catch (NumberFormatException nfe) {
                    // A parse failure stops at the failing field: fields parsed before it keep
                    // their new values, the rest keep the previous event's values, and processing
                    // continues below.
                    Log.e("GsmLocation", "FAILED PARSING " + nfe);
                } catch (StringIndexOutOfBoundsException sioob) {
                    Log.e("GsmLocation", "StringIndexOutOfBounds " + sioob);
                } catch (IndexOutOfBoundsException aioob) {
                    Log.e("GsmLocation", "ArrayIndexOutOfBounds " + aioob);
                }

                // Runs even when parsing failed, so the keys are built from whatever lac and cid
                // now hold.
                CellTracker.updateCellKeys(tracker, tracker.cellMode, tracker.cellKey, tracker.lac, tracker.cid, true);

                // prevCellKey and prevLac still hold the previous event's values here; the reset
                // runs only when the cell key or LAC changed, and the previous values are updated
                // after it so the next event compares against this one.
                if ((tracker.cellKey != tracker.prevCellKey) ||
                        (tracker.lac != tracker.prevLac)) {
                    tracker.resetCellState();

                    tracker.prevCellKey = tracker.cellKey;
                    tracker.prevLac = tracker.lac;
                }

                // A CID change alone only updates prevCid; it does not reset the cell state.
                if (tracker.cid != tracker.prevCid) {
                    tracker.prevCid = tracker.cid;
                }
            }
            break;

            case TelephonyManager.PHONE_TYPE_CDMA: {
                String sLocation = ((CdmaCellLocation) location).toString();
                CellTracker.logDebug(sLocation);

                try {
                    int len = sLocation.length();
                    CellTracker.logVerbose("CDMA location string " + sLocation);

                    // strip enclosing brackets & split fields
                    String[] subStr = sLocation.substring(1, len - 1).split(",");
                    // The text is read as five fields in the order BID, raw latitude, raw
                    // longitude, SID, NID; with fewer fields all of them stay unchanged and
                    // bsLatRaw and bsLonRaw stay at Integer.MAX_VALUE.
                    if (subStr.length >= 5) {
                        tracker.bid = Integer.parseInt(subStr[0]);
                        tracker.bsLatRaw = Integer.parseInt(subStr[1]);
                        tracker.bsLonRaw = Integer.parseInt(subStr[2]);
                        tracker.sid = Integer.parseInt(subStr[3]);
                        tracker.nid = Integer.parseInt(subStr[4]);

                        if (CellTracker.verbose) {
                            CellTracker.logVerbose("BID " + tracker.bid +
                                    " bsLatRaw " + tracker.bsLatRaw +
                                    " bsLonRaw " + tracker.bsLonRaw +
                                    " NID " + tracker.nid +
                                    " SID " + tracker.sid);
                        }
                    }
                } catch (NumberFormatException nfe) {
                    Log.e("CdmaLocation", "FAILED PARSING " + nfe);
                } catch (StringIndexOutOfBoundsException sioob) {
                    Log.e("CdmaLocation", "StringIndexOutOfBounds " + sioob);
                } catch (ArrayIndexOutOfBoundsException aioob) {
                    Log.e("CdmaLocation", "ArrayIndexOutOfBounds " + aioob);
                }

                // check if base station transmitted coordinates are valid
                if ((tracker.bsLatRaw >= -1296000) && (tracker.bsLatRaw <= 1296000) &&
                        (tracker.bsLonRaw >= -2592000) && (tracker.bsLonRaw <= 2592000)) {
                    // convert base station transmitted coordinates
                    tracker.bsLat = (tracker.bsLatRaw * 625) / 9;
                    // Multiplying before dividing keeps precision, and the bounds keep the product
                    // inside int: 2592000 * 625 = 1,620,000,000. Example: raw 14400 gives 1,000,000,
                    // which is 1.0 degree after the division below. Integer division truncates
                    // toward zero.
                    tracker.bsLon = (tracker.bsLonRaw * 625) / 9;

                    // provide floating point versions
                    tracker.bsLatDeg = tracker.bsLat / 1e6D;
                    // Degrees are the micro-degree values divided by one million; with raw units
                    // of 1/14400 degree, the accepted bounds 1296000 and 2592000 are 90 and 180
                    // degrees either side of zero.
                    tracker.bsLonDeg = tracker.bsLon / 1e6D;
                    // baseCoordFlag is set true only here, on the fix-based path and after a table
                    // lookup with both coordinates non-zero.
                    tracker.baseCoordFlag = true;
                } else {
                    // A raw latitude that is out of range but neither zero nor the absent marker
                    // is handled from the position fix, which needs both fix coordinates non-zero;
                    // otherwise this event produces no coordinates at all.
                    if ((tracker.bsLatRaw != 0) && (tracker.bsLatRaw != Integer.MAX_VALUE) &&
                            ((tracker.fixLat != 0.) && (tracker.fixLon != 0.))) {
                        // if out of range use solution coordinates
                        Pair<Integer, Integer> basePair =
                                CellTracker.computeBaseCoordinates(tracker, tracker.bsLatRaw, tracker.fixLat, tracker.fixLon);
                        // The computed pair is treated as raw 1/14400-degree units, since it is
                        // scaled by 625/9 below just like broadcast values.
                        tracker.bsLat = basePair.first;
                        tracker.bsLon = basePair.second;

                        CellTracker.logDebug("bsLat " + tracker.bsLat + " bsLon " + tracker.bsLon);

                        // convert base station transmitted coordinates
                        tracker.bsLat = (tracker.bsLat * 625) / 9;
                        tracker.bsLon = (tracker.bsLon * 625) / 9;

                        // provide floating point versions
                        tracker.bsLatDeg = tracker.bsLat / 1e6D;
                        tracker.bsLonDeg = tracker.bsLon / 1e6D;
                        tracker.baseCoordFlag = true;
                    } else if ((tracker.bsLatRaw == 0) || (tracker.bsLatRaw == Integer.MAX_VALUE)) {
                        // if coordinates are zeroes or not present, do lookup by network ids
                        if (tracker.baseStationCount != 0) {
                            // The lookup runs only when baseStationCount is non-zero and is keyed
                            // by SID, NID and BID; it fills only the degree fields, leaving bsLat
                            // and bsLon at 0.
                            Pair<Double, Double> tableCoordinates =
                                    tracker.lookupBaseCoordinates(tracker.sid, tracker.nid, tracker.bid);

                            tracker.bsLatDeg = tableCoordinates.first;
                            tracker.bsLonDeg = tableCoordinates.second;

                            // A result with either coordinate equal to 0.0 counts as not found, so
                            // the flag stays false although the degree fields keep those values.
                            if ((tracker.bsLatDeg != 0.0) && (tracker.bsLonDeg != 0.0)) {
                                tracker.baseCoordFlag = true;
                            }
                        }
                    }
                }

                CellTracker.logDebug("bBaseCoordinateFlag " + tracker.baseCoordFlag);

                // operatorName must be non-null here, since indexOf is called on it.
                tracker.isVerizon = tracker.operatorName.indexOf("Verizon") >= 0;
                int idBits = (tracker.isVerizon ? 2 : 4);

                // idBits chooses which BID nibble is tracked: the shift (4 - idBits) * 4 is 8 when
                // the operator name matches and 0 otherwise. Example: bid 0x1234 gives bidNibble 2
                // with a shift of 8 and 4 with a shift of 0.
                tracker.bidNibble = (tracker.bid >> (4 - idBits) * 4) & 0xF;

                // bidDelta is computed before the prev fields are updated below, so prevBid and
                // prevBidNibble still describe the previous event; it is 0 after a SID or NID
                // change and keeps its earlier value when SID, NID and BID are all unchanged.
                if ((tracker.sid != tracker.prevSid) || (tracker.nid != tracker.prevNid)) {
                    tracker.bidDelta = 0;
                } else if (tracker.bid != tracker.prevBid) {
                    // mask covers every bit except the tracked nibble, so any BID difference
                    // outside that nibble gives a delta of 0.
                    int mask = ~(0xF << (4 - idBits) * 4);

                    // make sure only one nibble is different
                    int diff = tracker.bid ^ tracker.prevBid;
                    if ((diff & mask) != 0) {
                        tracker.bidDelta = 0;
                    } else {
                        // The delta wraps modulo 3. Example: previous 3 and current 1 give -2,
                        // then +3 gives 1; previous 1 and current 3 give 2, then -3 gives -1.
                        tracker.bidDelta = tracker.bidNibble - tracker.prevBidNibble;
                        if (tracker.bidDelta < -1) {
                            tracker.bidDelta += 3;
                        } else if (tracker.bidDelta > 1) {
                            tracker.bidDelta -= 3;
                        }
                    }
                }

                // CDMA keys are built from SID, NID and BID, with false as the last argument where
                // the GSM branch passes true.
                CellTracker.updateCellKeys(tracker, tracker.cellMode, tracker.sid, tracker.nid, tracker.bid, false);

                if ((tracker.sid != tracker.prevSid) || (tracker.nid != tracker.prevNid)) {
                    // The reset is tied to SID and NID only; a BID change alone never resets the
                    // cell state.
                    tracker.resetCellState();

                    tracker.prevSid = tracker.sid;
                    tracker.prevNid = tracker.nid;
                }

                if (tracker.bid != tracker.prevBid) {
                    tracker.prevBid = tracker.bid;
                }

                if (tracker.bidNibble != tracker.prevBidNibble) {
                    tracker.prevBidNibble = tracker.bidNibble;
                }
            }
            break;
        }

        // Both branches, and any other radio type, reach these shared steps; true is passed here
        // and false from the signal strength callback.
        CellTracker.updateCellInfo(tracker, true);

        if (tracker.baseCoordFlag) {
            // The recorded source depends on whether base coordinates were found: 2 with them, 1
            // without.
            CellTracker.recordSource(tracker, 2);
        } else {
            CellTracker.recordSource(tracker, 1);
        }

        // write cell location if logging activated
        if (CellTracker.loggingEnabled && (tracker.cellLogger != null)) {
            // Logging needs both the static switch and a non-null logger; location records use
            // event code 1, while the signal, data connection and LTE cell info callbacks use 2, 3
            // and 18.
            CellTracker.writeLog(tracker, 1);
        }

        // notifyCellChanged is called only when needsRefresh is set; the same check appears in the
        // signal, cell info and data connection callbacks.
        if (tracker.needsRefresh) {
            tracker.notifyCellChanged();
        }
    }

    /**
     * Signal Strength Listener method
     *
     * @param strength triggering Signal Strength
     */
    @Override
    public final void onSignalStrengthsChanged(SignalStrength strength) {
        // timestamp signal strength event
        super.onSignalStrengthsChanged(strength);

        // lastUpdateMillis and lastSignalMillis share one clock reading.
        tracker.lastUpdateMillis = tracker.lastSignalMillis = System.currentTimeMillis();

        // determine marker for GSM/CDMA signal strengths
        tracker.signalIsGsm = strength.isGsm();
        // A mismatch between the signal's GSM marker and the phone type is only logged; parsing
        // continues either way.
        if (tracker.signalIsGsm != tracker.phoneIsGsm) {
            CellTracker.logVerbose("onSignalStrengthsChanged  bSignalGsmFlag " + tracker.signalIsGsm + " bPhoneGsmFlag " + tracker.phoneIsGsm);
        }

        String sStrength = strength.toString();
        if (CellTracker.logSignal) {
            CellTracker.logRaw(sStrength);
        }

        Log.e("decodeSignalStrength", sStrength);
        // The text form is split on single spaces and read by position: token 0 is skipped and
        // tokens 1 to 7 hold the GSM, CDMA and EVDO values; with fewer than 8 tokens every field
        // stays unchanged.
        String[] subStr = sStrength.split(" ");
        int len = subStr.length;

        if (len >= 8) {
            try {
                tracker.gsmSignal = Integer.parseInt(subStr[1]);
                tracker.gsmBer = Integer.parseInt(subStr[2]);
                tracker.cdmaDbm = Integer.parseInt(subStr[3]);
                tracker.cdmaEcio = Integer.parseInt(subStr[4]);
                tracker.evdoDbm = Integer.parseInt(subStr[5]);
                tracker.evdoEcio = Integer.parseInt(subStr[6]);
                tracker.evdoSnr = Integer.parseInt(subStr[7]);

                // Tokens 8 to 12 are the LTE values and are read only when there are at least 13
                // tokens; Integer.MAX_VALUE marks a value as unavailable and is stored as -1.
                if (len >= 13) {
                    tracker.lteSs = Integer.parseInt(subStr[8]);
                    if (tracker.lteSs == Integer.MAX_VALUE) {
                        tracker.lteSs = -1;
                    }

                    tracker.lteRsrp = Integer.parseInt(subStr[9]);
                    if (tracker.lteRsrp == Integer.MAX_VALUE) {
                        tracker.lteRsrp = -1;
                    }

                    tracker.lteRsrq = Integer.parseInt(subStr[10]);
                    if (tracker.lteRsrq == Integer.MAX_VALUE) {
                        tracker.lteRsrq = -1;
                    }

                    tracker.lteRssnr = Integer.parseInt(subStr[11]);
                    if (tracker.lteRssnr == Integer.MAX_VALUE) {
                        tracker.lteRssnr = -1;
                    }

                    tracker.lteCqi = Integer.parseInt(subStr[12]);
                    if (tracker.lteCqi == Integer.MAX_VALUE) {
                        tracker.lteCqi = -1;
                    }

                    if (len >= 14) {
                        // With exactly 14 tokens, token 13 is the voice type. Example: with 15
                        // tokens, token 13 goes to lteTa and token 14 is the voice type.
                        tracker.voiceType = subStr[13];

                        // with a 15th token, this field is the timing advance, followed by the voice type
                        if (len > 14) {
                            tracker.lteTa = Integer.parseInt(subStr[13]);
                            tracker.voiceType = subStr[14];
                        }

                        // compareTo returning 0 means the strings are equal, so isGsmLte and
                        // isCdma need exact matches; any other voice type is only logged.
                        tracker.isGsmLte = ("gsm|lte".compareTo(tracker.voiceType) == 0);
                        tracker.isCdma = ("cdma".compareTo(tracker.voiceType) == 0);
                        if (!tracker.isGsmLte && !tracker.isCdma) {
                            CellTracker.logDebug("Voice Type " + tracker.voiceType);
                        }
                    }
                }
            } catch (NumberFormatException nfe) {
                // A bad number ends the parse at that token; earlier fields keep their new values,
                // later ones keep old values, and the updates below still run.
                Log.e("SignalStrength", "NumberFormatException " + nfe);
            } catch (StringIndexOutOfBoundsException sioob) {
                Log.e("SignalStrength", "StringIndexOutOfBounds " + sioob);
            } catch (ArrayIndexOutOfBoundsException aioob) {
                Log.e("SignalStrength", "ArrayIndexOutOfBoundsException " + aioob);
            }
        }

        // isLte depends on dataNetType, which this listener sets only in
        // onDataConnectionStateChanged, so it reflects the last data connection event rather than
        // this signal report.
        tracker.isLte = (tracker.dataNetType == TelephonyManager.NETWORK_TYPE_LTE);

        CellTracker.updateSignalFlags(tracker);
        CellTracker.updateNetworkState(tracker);
        CellTracker.updateCellInfo(tracker, false);

        if (CellTracker.loggingEnabled && (tracker.cellLogger != null)) {
            CellTracker.writeLog(tracker, 2);
        }

        // Source 3 is recorded on every LTE signal event and source 1 once on leaving LTE; wasLte
        // is updated afterwards so the next event can detect that transition.
        if (tracker.isLte) {
            CellTracker.recordSource(tracker, 3);
        } else if (tracker.wasLte) {
            CellTracker.recordSource(tracker, 1);
        }
        tracker.wasLte = tracker.isLte;

        if (tracker.needsRefresh) {
            tracker.notifyCellChanged();
        }
    }

    /**
     * Cell Info Listener method
     *
     * @param cells list of triggering cell infos
     */

    @Override
    public final void onCellInfoChanged(List<CellInfo> cells) {
        // Entries are handled only on JELLY_BEAN_MR1 or later with a non-null list; a size other
        // than one is logged, but every non-null entry is still processed.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && (cells != null)) {
            int size = cells.size();
            if (size != 1) {
                Log.e("onCellInfoChanged", "size " + size);
            }
            for (CellInfo info : cells) {
                if (info == null) {
                    continue;
                }

                long timeStamp = info.getTimeStamp();

                // The timestamp type is read through the reflected method held by the tracker,
                // only when it is present, and is used only for the log line.
                if (tracker.timeStampTypeMethod != null) {
                    try {
                        Integer timeTypeNum = (Integer) tracker.timeStampTypeMethod.invoke(info);

                        String timeType;
                        // default shares the case 0 label, so any number outside 1 to 4 is logged
                        // as unknown.
                        switch (timeTypeNum) {
                            default:
                            case 0:
                                timeType = "unknown";
                                break;
                            case 1:
                                timeType = "antenna";
                                break;
                            case 2:
                                timeType = "modem";
                                break;
                            case 3:
                                timeType = "oem_ril";
                                break;
                            case 4:
                                timeType = "java_ril";
                                break;
                        }

                        CellTracker.logTimeStamp("CellInfo timeStamp " + timeStamp + " TimeStampType " + timeType);
                    } catch (InvocationTargetException ite) {
                        CellTracker.logDebug("InvocatonTargetException " + ite);
                    } catch (IllegalAccessException iae) {
                        CellTracker.logDebug("IllegalAccessException " + iae);
                    }
                }

                if (info.getClass() != CellInfoLte.class) {
                    Log.e("cellIdentityLte*", "NOT CellInfoLte class");
                }

                // The test is on the exact class, so a subclass of CellInfoLte would not pass and
                // would be logged as another class.
                if (info.getClass() == CellInfoLte.class) {
                    CellInfoLte lte = (CellInfoLte) info;

                    CellIdentityLte cidLte = lte.getCellIdentity();
                    // As with the signal fields, Integer.MAX_VALUE from an identity getter is
                    // stored as -1.
                    tracker.mcc = cidLte.getMcc();
                    if (tracker.mcc == Integer.MAX_VALUE) {
                        tracker.mcc = -1;
                    }

                    tracker.mnc = cidLte.getMnc();
                    if (tracker.mnc == Integer.MAX_VALUE) {
                        tracker.mnc = -1;
                    }

                    tracker.tac = cidLte.getTac();
                    if (tracker.tac == Integer.MAX_VALUE) {
                        tracker.tac = -1;
                    }

                    tracker.ci = cidLte.getCi();
                    if (tracker.ci == Integer.MAX_VALUE) {
                        tracker.ci = -1;
                    }

                    tracker.pci = cidLte.getPci();
                    if (tracker.pci == Integer.MAX_VALUE) {
                        tracker.pci = -1;
                    }

                    Log.e("cellIdentityLte*", cidLte.toString());

                    // updateLteIdentity runs after all five identity fields are set and before
                    // this entry's signal values are read.
                    CellTracker.updateLteIdentity(tracker);

                    CellSignalStrengthLte cssLte = lte.getCellSignalStrength();
                    tracker.lteDbm = cssLte.getDbm();
                    if (tracker.lteDbm == Integer.MAX_VALUE) {
                        tracker.lteDbm = -1;
                    }

                    // ASU and level are stored as returned, with no MAX_VALUE check.
                    tracker.lteAsu = cssLte.getAsuLevel();
                    tracker.lteLevel = cssLte.getLevel();
                    // getTimingAdvance fills lteTimingAdvance; the ta= token parsed below fills
                    // the separate lteTa field.
                    tracker.lteTimingAdvance = cssLte.getTimingAdvance();
                    if (tracker.lteTimingAdvance == Integer.MAX_VALUE) {
                        tracker.lteTimingAdvance = -1;
                    }

                    Log.i("cellSignalStrength*",
                            "dBm " + tracker.lteDbm +
                                    " ASU " + tracker.lteAsu +
                                    " Level " + tracker.lteLevel +
                                    " TA " + tracker.lteTimingAdvance);

                    // The text parse overwrites the LTE fields that onSignalStrengthsChanged also
                    // sets, so they hold this entry's values when updateLteStrength runs; with
                    // several LTE entries, the last one processed leaves its values in the
                    // tracker.
                    parseLteSignalStrength(cssLte.toString());

                    Log.e("cellSignalStrength*", cssLte.toString());

                    CellTracker.updateLteStrength(tracker);

                    if (CellTracker.loggingEnabled && (tracker.cellLogger != null)) {
                        CellTracker.writeLog(tracker, 18);
                    }
                } else {
                    CellTracker.logDebug("CellInfo is class " + info.getClass());
                }
            }

            // The refresh check runs once after all entries, not once per entry.
            if (tracker.needsRefresh) {
                tracker.notifyCellChanged();
            }
        }
    }

    /**
     * parse LTE SignalStrength
     */
    private void parseLteSignalStrength(String sStrength) {
        // Each space-separated token is matched by key prefix in the order ta=, ss=, cqi=, rsrp=,
        // rsrq=, rssnr=, and tokens matching none are ignored. Example: rsrp=-95 matches none of
        // the first three tests and sets lteRsrp to -95.
        CellTracker.logDebug("decodeSignalStrengthLte " + sStrength);

        try {
            String[] subStr = sStrength.split(" ");
            for (String s : subStr) {
                // Each test takes a prefix of the token, so a token shorter than that prefix
                // throws StringIndexOutOfBoundsException, which ends the scan; fields already set
                // keep their new values.
                if ("ta=".equals(s.substring(0, 3))) {
                    tracker.lteTa = Integer.parseInt(s.substring(3));
                    if (tracker.lteTa == Integer.MAX_VALUE) {
                        tracker.lteTa = -1;
                    }
                } else if ("ss=".equals(s.substring(0, 3))) {
                    tracker.lteSs = Integer.parseInt(s.substring(3));
                    if (tracker.lteSs == Integer.MAX_VALUE) {
                        tracker.lteSs = -1;
                    }
                } else if ("cqi=".equals(s.substring(0, 4))) {
                    tracker.lteCqi = Integer.parseInt(s.substring(4));
                    if (tracker.lteCqi == Integer.MAX_VALUE) {
                        tracker.lteCqi = -1;
                    }
                } else if ("rsrp=".equals(s.substring(0, 5))) {
                    tracker.lteRsrp = Integer.parseInt(s.substring(5));
                    if (tracker.lteRsrp == Integer.MAX_VALUE) {
                        tracker.lteRsrp = -1;
                    }
                } else if ("rsrq=".equals(s.substring(0, 5))) {
                    tracker.lteRsrq = Integer.parseInt(s.substring(5));
                    if (tracker.lteRsrq == Integer.MAX_VALUE) {
                        tracker.lteRsrq = -1;
                    }
                } else if ("rssnr=".equals(s.substring(0, 6))) {
                    tracker.lteRssnr = Integer.parseInt(s.substring(6));
                    if (tracker.lteRssnr == Integer.MAX_VALUE) {
                        tracker.lteRssnr = -1;
                    }
                }
            }
        } catch (NumberFormatException nfe) {
            Log.e("SignalStrengthLte", "NumberFormatException " + nfe);
        } catch (StringIndexOutOfBoundsException sioob) {
            Log.e("SignalStrengthLte", "StringIndexOutOfBounds " + sioob);
        } catch (ArrayIndexOutOfBoundsException aioob) {
            Log.e("SignalStrengthLte", "ArrayIndexOutOfBoundsException " + aioob);
        }

        // The summary is logged whether or not parsing completed.
        Log.i("decodeSignalStrength", "ss " + tracker.lteSs +
                " rsrp " + tracker.lteRsrp +
                " rsrq " + tracker.lteRsrq +
                " rssnr " + tracker.lteRssnr +
                " cqi " + tracker.lteCqi +
                " ta " + tracker.lteTa);
    }

    /**
     * Data Activity Listener method
     *
     * @param direction -- data direction
     */
    @Override
    public final void onDataActivity(int direction) {
        String dirText;
        // alert stays -1 unless set below; recordDataEvent gets 0 as its third argument for
        // activity events and 1 for connection events.
        int alert = -1;

        // A direction without a case here records nothing.
        switch (direction) {
            case TelephonyManager.DATA_ACTIVITY_NONE: {
                dirText = "DATA_ACTIVITY_NONE " + tracker.dataState;

                // dataState is the connection state stored by onDataConnectionStateChanged,
                // not a direction. alert stays -1 unless the state is connected and verbose
                // logging is off.
                if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.verbose) {
                        CellTracker.logTimeStamp(dirText);
                    } else {
                        if (CellTracker.verbose) {
                            CellTracker.logDebug(dirText);
                        }
                        alert = 10;
                    }
                }

                CellTracker.recordDataEvent(tracker, dirText, 0, alert);
            }
            break;

            case TelephonyManager.DATA_ACTIVITY_IN: {
                // IN, OUT and INOUT follow the same steps as NONE but set alert 11 instead of 10.
                dirText = "DATA_ACTIVITY_IN " + tracker.dataState;

                if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.verbose) {
                        CellTracker.logTimeStamp(dirText);
                    } else {
                        if (CellTracker.verbose) {
                            CellTracker.logDebug(dirText);
                        }
                        alert = 11;
                    }
                }

                CellTracker.recordDataEvent(tracker, dirText, 0, alert);
            }
            break;

            case TelephonyManager.DATA_ACTIVITY_OUT: {
                dirText = "DATA_ACTIVITY_OUT " + tracker.dataState;

                if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.verbose) {
                        CellTracker.logTimeStamp(dirText);
                    } else {
                        if (CellTracker.verbose) {
                            CellTracker.logDebug(dirText);
                        }
                        alert = 11;
                    }
                }

                CellTracker.recordDataEvent(tracker, dirText, 0, alert);
            }
            break;

            case TelephonyManager.DATA_ACTIVITY_INOUT: {
                dirText = "DATA_ACTIVITY_INOUT " + tracker.dataState;

                if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.verbose) {
                        CellTracker.logTimeStamp(dirText);
                    } else {
                        if (CellTracker.verbose) {
                            CellTracker.logDebug(dirText);
                        }
                        alert = 11;
                    }
                }

                CellTracker.recordDataEvent(tracker, dirText, 0, alert);
            }
            break;
        }
    }

    /**
     * Data Connection Listener method
     *
     * @param state triggering state
     * @param type  data network type
     */
    @Override
    public final void onDataConnectionStateChanged(int state, int type) {
        super.onDataConnectionStateChanged(state, type);

        tracker.lastUpdateMillis = System.currentTimeMillis();
        // lastDataMillis copies lastUpdateMillis, so both hold one reading.
        tracker.lastDataMillis = tracker.lastUpdateMillis;

        // dataNetType and dataState are stored first because onSignalStrengthsChanged derives
        // isLte from the type and onDataActivity reads the state.
        tracker.dataNetType = type;
        tracker.dataState = state;

        String text = "DATA " + CellTracker.dataStateName(state) + " " + CellTracker.networkTypeName(type);

        // alert starts at 0 when data is supported and -1 otherwise; only the connected and
        // disconnected states combined with one of the four listed network types change it, so
        // every other combination records the starting value.
        int alert = (CellTracker.dataSupported ? 0 : -1);
        if (CellTracker.dataSupported) {
            if (state == TelephonyManager.DATA_CONNECTED) {
                switch (type) {
                    case TelephonyManager.NETWORK_TYPE_LTE: {
                        alert = 91;
                    }
                    break;

                    case TelephonyManager.NETWORK_TYPE_EHRPD: {
                        alert = 90;
                    }
                    break;

                    case TelephonyManager.NETWORK_TYPE_EVDO_A: {
                        alert = 6;
                    }
                    break;

                    case TelephonyManager.NETWORK_TYPE_1xRTT: {
                        alert = 3;
                    }
                    break;

                }
            } else if (state == TelephonyManager.DATA_DISCONNECTED) {
                switch (type) {
                    case TelephonyManager.NETWORK_TYPE_LTE: {
                        alert = 86;
                    }
                    break;

                    case TelephonyManager.NETWORK_TYPE_EHRPD: {
                        alert = 94;
                    }
                    break;

                    case TelephonyManager.NETWORK_TYPE_EVDO_A: {
                        alert = 4;
                    }
                    break;

                    case TelephonyManager.NETWORK_TYPE_1xRTT: {
                        alert = 1;
                    }
                    break;
                }
            }
        }

        CellTracker.recordDataEvent(tracker, text, 1, alert);

        if (CellTracker.verbose) {
            CellTracker.logDebug(text);
        }

        // On any non-LTE type the five LTE signal fields go to -1, the unavailable marker; lteTa
        // and the cell info fields are not cleared here.
        if (tracker.dataNetType != TelephonyManager.NETWORK_TYPE_LTE) {
            tracker.lteSs = tracker.lteRsrp = tracker.lteRsrq = tracker.lteRssnr = tracker.lteCqi = -1;
        }

        if (CellTracker.loggingEnabled && (tracker.cellLogger != null)) {
            CellTracker.writeLog(tracker, 3);
        }

        if (tracker.needsRefresh) {
            tracker.notifyCellChanged();
        }

        // These three updates run after logging and the refresh check, on the state just stored.
        CellTracker.updateNetworkState(tracker);
        CellTracker.updateLteIdentity(tracker);
        CellTracker.updateLteStrength(tracker);
    }

    /**
     * reference to parent tracker
     */
    final CellTracker tracker;
}

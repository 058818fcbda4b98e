/*
 * Turns the device's current cell information into one MobileRecord. getMobileRecord checks for a
 * telephony manager, a SIM operator and location permission, then takes the cell list from a
 * shared phone-state listener or straight from the telephony manager. Each registered GSM, LTE,
 * WCDMA or CDMA cell becomes an identity record and a signal record, which are joined with the
 * cell's timestamp into a per-technology record. The four resulting lists are wrapped, with
 * roaming state, operator and radio technology, into the mobile record. Every record is produced
 * through builders created once in the constructor and reused on every call.
 */
package com.sollevel.demeter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import app.permission.PermissionManager;

import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.demeter.records.CDMARecord;
import com.sollevel.demeter.records.CdmaIdentityRecord;
import com.sollevel.demeter.records.CdmaSignalRecord;
import com.sollevel.demeter.records.GsmIdentityRecord;
import com.sollevel.demeter.records.LteRecord;
import com.sollevel.demeter.records.GsmRecord;
import com.sollevel.demeter.records.GsmSignalRecord;
import com.sollevel.demeter.records.LteIdentityRecord;
import com.sollevel.demeter.records.LteSignalRecord;
import com.sollevel.demeter.records.MobileRecord;
import com.sollevel.demeter.records.RecordFactory;
import com.sollevel.demeter.records.WcdmaSignalRecord;
import com.sollevel.demeter.records.WcdmaIdentityRecord;
import com.sollevel.demeter.records.WcdmaRecord;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

class MobileRecordHelper {

    private static String logTag = "OM.MobileRecordHelper";
    /**
     * Static, so every instance shares it: it is created and registered on the first
     * getMobileRecord call that passes the checks, and every later call on any instance reads that
     * same listener.
     */
    private static CustomPhoneStateListener cellListener;
    /**
     * Stays null on SDK levels below 18, which makes both getMobileRecord and createMobileRecord
     * return null.
     */
    private TelephonyManager telephonyManager = null;
    private Context context;
    /**
     * Each builder field is filled once in the constructor and then passed to RecordContextBuilder
     * every time a record of its kind is built.
     */
    private GsmIdentityRecord.GsmIdentityRecordBuilder gsmIdentityBuilder;
    private LteIdentityRecord.LteIdentityRecordBuilder lteIdentityBuilder;
    private WcdmaIdentityRecord.WcdmaIdentityRecordBuilder wcdmaIdentityBuilder;
    private CdmaIdentityRecord.Builder cdmaIdentityBuilder;
    private GsmSignalRecord.Builder gsmSignalBuilder;
    private LteSignalRecord.LteSignalRecordBuilder lteSignalBuilder;
    private WcdmaSignalRecord.ScanRecordBuilder wcdmaSignalBuilder;
    private CdmaSignalRecord.Builder cdmaSignalBuilder;
    private GsmRecord.GsmRecordBuilder gsmRecordBuilder;
    private LteRecord.LteRecordBuilder lteRecordBuilder;
    private WcdmaRecord.WcdmaRecordBuilder wcdmaRecordBuilder;
    private CDMARecord.CDMARecordBuilder cdmaRecordBuilder;
    private MobileRecord.MobileRecordBuilder mobileRecordBuilder;

    MobileRecordHelper(Context context) {
        this.context = context;

        if (DeviceInfo.getAndroidSdkVersion() >= 18) {
            telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        // Each cast must match the builder type RecordFactory returns for that code; a mismatch
        // throws ClassCastException here, at construction, not later when records are built.
        gsmIdentityBuilder = (GsmIdentityRecord.GsmIdentityRecordBuilder) RecordFactory.createBuilder(RecordFactory.GSM_IDENTITY);
        lteIdentityBuilder = (LteIdentityRecord.LteIdentityRecordBuilder) RecordFactory.createBuilder(RecordFactory.LTE_IDENTITY);
        wcdmaIdentityBuilder = (WcdmaIdentityRecord.WcdmaIdentityRecordBuilder) RecordFactory.createBuilder(RecordFactory.WCDMA_IDENTITY);
        cdmaIdentityBuilder = (CdmaIdentityRecord.Builder) RecordFactory.createBuilder(RecordFactory.CDMA_IDENTITY);
        gsmSignalBuilder = (GsmSignalRecord.Builder) RecordFactory.createBuilder(RecordFactory.GSM_SIGNAL);
        lteSignalBuilder = (LteSignalRecord.LteSignalRecordBuilder) RecordFactory.createBuilder(RecordFactory.LTE_SIGNAL);
        wcdmaSignalBuilder = (WcdmaSignalRecord.ScanRecordBuilder) RecordFactory.createBuilder(RecordFactory.SCANV2);
        cdmaSignalBuilder = (CdmaSignalRecord.Builder) RecordFactory.createBuilder(RecordFactory.CDMA_SIGNAL);
        gsmRecordBuilder = (GsmRecord.GsmRecordBuilder) RecordFactory.createBuilder(RecordFactory.GSM_V2);
        lteRecordBuilder = (LteRecord.LteRecordBuilder) RecordFactory.createBuilder(RecordFactory.GSM_V3);
        wcdmaRecordBuilder = (WcdmaRecord.WcdmaRecordBuilder) RecordFactory.createBuilder(RecordFactory.WCDMA);
        cdmaRecordBuilder = (CDMARecord.CDMARecordBuilder) RecordFactory.createBuilder(RecordFactory.CDMA);
        mobileRecordBuilder = (MobileRecord.MobileRecordBuilder) RecordFactory.createBuilder(RecordFactory.MOBILE);
    }

    /**
     * Returns null when no telephony manager is available; otherwise the four lists go into the
     * summary exactly as given, even when all of them are empty.
     */
    private MobileRecord createMobileRecord(List<GsmRecord> gsmRecords, List<LteRecord> lteRecords,
         List<WcdmaRecord> wcdmaRecord, List<CDMARecord> cdmaRecord) {
        // Builds the mobile record from the collected cell records
        MobileRecord mobileRecord = null;

        if (this.telephonyManager == null) {
            return null;
        }

        RecordContextBuilder.MobileSummary mobileSummary = new RecordContextBuilder.MobileSummary();

        // Sets roaming status
        mobileSummary.roamingValue = this.telephonyManager.isNetworkRoaming() ? 1 : 0;

        // Sets network operator
        String networkOperator = this.telephonyManager.getNetworkOperator();
        // A null or empty operator string leaves mobileCarrierNumber at the summary's default; a
        // non-empty one is trimmed of surrounding whitespace first.
        if (!StringUtils.isNullOrEmpty(networkOperator)) {
            mobileSummary.mobileCarrierNumber = networkOperator.trim();
        }
        mobileSummary.gsmRecords = gsmRecords;
        mobileSummary.lteRecords = lteRecords;
        mobileSummary.wcdmaRecords = wcdmaRecord;
        mobileSummary.cdmaRecords = cdmaRecord;
        // Radio technology is read from MdsUtil with the context, not derived from the cell lists
        // passed in.
        mobileSummary.radioTechnology = MdsUtil.getDetailedNetworkClass(context);
        mobileRecord = RecordContextBuilder.buildMobileRecord(mobileRecordBuilder, mobileSummary);
        return mobileRecord;
    }

    /**
     * Lint's missing-permission warning is suppressed; the PermissionManager location check below
     * is what runs before getAllCellInfo is called.
     */
    @SuppressLint("MissingPermission")
    public MobileRecord getMobileRecord() {
        MobileRecord mobileRecord = null;
        // Three early exits return null: no telephony manager (SDK below 18), a null or empty SIM
        // operator, or no location permission according to PermissionManager.
        if (null == telephonyManager) {
            return mobileRecord;
        }

        if (StringUtils.isNullOrEmpty(telephonyManager.getSimOperator())) {
            return mobileRecord;
        }

        if (!PermissionManager.getInstance(context).hasLocationPermission()) {
            return mobileRecord;
        }

        List<CellInfo> cellInfos;

        // Registration happens once, using the telephony manager of whichever instance reaches
        // this point first, and subscribes to cell info, cell location and signal strength
        // updates.
        if (cellListener == null) {
            cellListener = new CustomPhoneStateListener(context);
            telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }

        // The listener's list is preferred; when it is still null or empty, the cells are queried
        // directly from the telephony manager instead.
        if (cellListener.getCurrentCellInfo() == null || cellListener.getCurrentCellInfo().isEmpty()) {
            cellInfos = telephonyManager.getAllCellInfo();
        } else {
            cellInfos = cellListener.getCurrentCellInfo();
        }

        // The listener's latest SignalStrength is used only for LTE cells and may be null, in
        // which case createLteSignalRecord falls back to the cell's own readings.
        mobileRecord = createMobileRecordFromCellInfo(cellInfos, cellListener.getSignalStrength());
        return mobileRecord;
    }

    /**
     * Any exception while reading cells or building records is caught and logged with its message,
     * and null is returned. A null cell list is logged and still goes through createMobileRecord
     * with four empty lists.
     */
    private MobileRecord createMobileRecordFromCellInfo(List<CellInfo> cellInfos, SignalStrength signalStrength) {
        MobileRecord mobileRecord = null;
        try {
            List<GsmRecord> gsmRecords = new ArrayList<>();
            List<LteRecord> lteRecords = new ArrayList<>();
            List<WcdmaRecord> WCDMARecords = new ArrayList<>();
            List<CDMARecord> CDMARecords = new ArrayList<>();


            if (cellInfos == null) {
                Logger.i(logTag, new Object[]{"no cell info"});
            } else {
                // Only registered cells are kept; identity and strength of unregistered ones are
                // read but dropped, and CellInfo subtypes other than these four are skipped
                // entirely.
                for (CellInfo cellInfo : cellInfos) {
                    boolean registered = cellInfo.isRegistered();
                    // Each per-technology record carries the CellInfo timestamp, not the time of
                    // this call.
                    long timestamp = cellInfo.getTimeStamp();

                    if (cellInfo instanceof  CellInfoGsm) {
                        CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
                        CellIdentityGsm gsmIdentity = cellInfoGsm.getCellIdentity();
                        CellSignalStrengthGsm gsmStrength = cellInfoGsm.getCellSignalStrength();
                        if (registered) {
                            GsmRecord aRecord = createGsmRecord(timestamp, createGSMIdentityRecord(gsmIdentity), createGsmSignalRecord(gsmStrength));
                            gsmRecords.add(aRecord);
                        }
                    } else if (cellInfo instanceof  CellInfoLte) {
                        CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                        CellIdentityLte lteIdentity = cellInfoLte.getCellIdentity();
                        CellSignalStrengthLte lteStrength = cellInfoLte.getCellSignalStrength();
                        if (registered) {
                            // Only the LTE branch also receives the shared SignalStrength; the
                            // other technologies use their cell's own signal object alone.
                            LteRecord aRecord = createLteRecord(timestamp, createLteIdentityRecord(lteIdentity), createLteSignalRecord(lteStrength, signalStrength));
                            lteRecords.add(aRecord);
                        }
                    } else if (cellInfo instanceof  CellInfoWcdma) {
                        CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
                        CellIdentityWcdma wcdmaIdentity = cellInfoWcdma.getCellIdentity();
                        CellSignalStrengthWcdma wcdmaStrength = cellInfoWcdma.getCellSignalStrength();
                        if (registered) {
                            WcdmaRecord aRecord = createWcdmaRecord(timestamp, createWcdmaIdentityRecord(wcdmaIdentity), createWcdmaSignalRecord(wcdmaStrength));
                            WCDMARecords.add(aRecord);
                        }
                    } else if (cellInfo instanceof CellInfoCdma) {
                        CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
                        CellIdentityCdma cdmaIdentity = cellInfoCdma.getCellIdentity();
                        CellSignalStrengthCdma cdmaStrength = cellInfoCdma.getCellSignalStrength();
                        if (registered) {
                            CDMARecord aRecord = createCdmaRecord(timestamp, createCdmaIdentityRecord(cdmaIdentity), createCdmaSignalRecord(cdmaStrength));
                            CDMARecords.add(aRecord);
                        }
                    }
                }
            }
            mobileRecord = createMobileRecord(gsmRecords, lteRecords, WCDMARecords, CDMARecords);
        } catch (Exception ex) {
            Logger.e(logTag, "Exception", ex.getMessage());
        }

        return mobileRecord;
    }

    /**
     * Like the other create helpers, this fills a RecordContextBuilder data holder and builds with
     * the matching builder field created in the constructor.
     */
    private CDMARecord createCdmaRecord(long timestamp, CdmaIdentityRecord identityRecord, CdmaSignalRecord strength) {
        RecordContextBuilder.CdmaData builderHelper = new RecordContextBuilder.CdmaData();
        builderHelper.timeStamp = timestamp;
        builderHelper.signalRecord = strength;
        builderHelper.identityRecord = identityRecord;
        return RecordContextBuilder.buildCdmaRecord(cdmaRecordBuilder, builderHelper);
    }

    /**
     * Copies the CDMA and EVDO dBm readings and the CDMA level into the helper before building
     * through the shared CDMA signal builder.
     */
    private CdmaSignalRecord createCdmaSignalRecord(CellSignalStrengthCdma cdmaStrength) {
        RecordContextBuilder.CdmaSignal signalHeloer = new RecordContextBuilder.CdmaSignal();
        signalHeloer.signalStrength = cdmaStrength.getCdmaDbm();
        signalHeloer.evSignalStrength = cdmaStrength.getEvdoDbm();
        signalHeloer.signalLevel = cdmaStrength.getCdmaLevel();
        cdmaStrength.getEvdoLevel();
        signalHeloer.evDbSignalLevel = cdmaStrength.getCdmaEcio();
        cdmaStrength.getEvdoSnr();
        return RecordContextBuilder.buildCdmaSignalRecord(cdmaSignalBuilder, signalHeloer);
    }

    /**
     * Base station id, latitude, longitude, network id and system id are copied as the platform
     * reports them, without range checks.
     */
    private CdmaIdentityRecord createCdmaIdentityRecord(CellIdentityCdma cdmaIdentity) {
        RecordContextBuilder.CdmaIdentity identityHelper = new RecordContextBuilder.CdmaIdentity();
        identityHelper.baseStationId = cdmaIdentity.getBasestationId();
        identityHelper.latitude = cdmaIdentity.getLatitude();
        identityHelper.longitude = cdmaIdentity.getLongitude();
        identityHelper.networkId = cdmaIdentity.getNetworkId();
        identityHelper.systemId = cdmaIdentity.getSystemId();
        return RecordContextBuilder.buildCdmaIdentityRecord(cdmaIdentityBuilder, identityHelper);
    }

    /**
     * Cell id, network code, country code, area code and scrambling code are copied without range
     * checks, so whatever the platform reports for an unknown field passes through unchanged.
     */
    private WcdmaIdentityRecord createWcdmaIdentityRecord(CellIdentityWcdma wcdmaIdentity) {
        RecordContextBuilder.WcdmaIdentity indentityBuilderHelper = new RecordContextBuilder.WcdmaIdentity();
        indentityBuilderHelper.cellId = wcdmaIdentity.getCid();
        indentityBuilderHelper.networkCode = wcdmaIdentity.getMnc();
        indentityBuilderHelper.countryCode = wcdmaIdentity.getMcc();
        indentityBuilderHelper.areaCode = wcdmaIdentity.getLac();
        indentityBuilderHelper.scramblingCode = wcdmaIdentity.getPsc();
        return RecordContextBuilder.buildWcdmaIdentityRecord(wcdmaIdentityBuilder, indentityBuilderHelper);
    }

    private WcdmaRecord createWcdmaRecord(long timestamp, WcdmaIdentityRecord indentity, WcdmaSignalRecord wcdmaSignalRecord) {
        RecordContextBuilder.WcdmaData builderHelper = new RecordContextBuilder.WcdmaData();
        builderHelper.identityRecord = indentity;
        builderHelper.timeStamp= timestamp;
        builderHelper.signalRecord = wcdmaSignalRecord;
        return RecordContextBuilder.buildWcdmaRecord(wcdmaRecordBuilder, builderHelper);
    }

    /**
     * Signal strength is the dBm reading; level and ASU level are copied alongside it from the
     * same WCDMA strength object.
     */
    private WcdmaSignalRecord createWcdmaSignalRecord(CellSignalStrengthWcdma wcdmaStrength) {
        RecordContextBuilder.WcdmaSignal signalBuilderHelper = new RecordContextBuilder.WcdmaSignal();
        signalBuilderHelper.signalStrength = wcdmaStrength.getDbm();
        signalBuilderHelper.signalLevel = wcdmaStrength.getLevel();
        signalBuilderHelper.asuSignalLevel = wcdmaStrength.getAsuLevel();
        return RecordContextBuilder.buildWcdmaSignalRecord(wcdmaSignalBuilder, signalBuilderHelper);
    }

    /**
     * Joins an already built identity record and signal record with the cell's timestamp.
     */
    private GsmRecord createGsmRecord(long timestamp, GsmIdentityRecord gsmIdentityRecord, GsmSignalRecord gsmSignalRecord) {
        RecordContextBuilder.GsmData GsmBuilderHelper = new RecordContextBuilder.GsmData();
        GsmBuilderHelper.timeStamp = timestamp;
        GsmBuilderHelper.signalRecord = gsmSignalRecord;
        GsmBuilderHelper.identityRecord = gsmIdentityRecord;
        return RecordContextBuilder.buildGSMRecord(gsmRecordBuilder, GsmBuilderHelper);
    }

    /**
     * The LTE record is built with the LteRecord builder type, which matches the builder created
     * for code 24.
     */
    private LteRecord createLteRecord(long timestamp, LteIdentityRecord lteIdentityRecord, LteSignalRecord lteSignalRecord) {
        RecordContextBuilder.LteData lteHelper = new RecordContextBuilder.LteData();
        lteHelper.timeStamp = timestamp;
        lteHelper.signalRecord = lteSignalRecord;
        lteHelper.identityRecord = lteIdentityRecord;
        return RecordContextBuilder.buildLteRecord(lteRecordBuilder, lteHelper);
    }

    /**
     * Identity fields are copied unchecked from the LTE cell identity; only the EARFCN depends on
     * the SDK level.
     */
    private LteIdentityRecord createLteIdentityRecord(CellIdentityLte lteIdentity) {
        RecordContextBuilder.LteIdentity lteIdentityHelper = new RecordContextBuilder.LteIdentity();
        lteIdentityHelper.cellId =lteIdentity.getCi();
        lteIdentityHelper.countryCode = lteIdentity.getMcc();
        lteIdentityHelper.networkCode = lteIdentity.getMnc();
        lteIdentityHelper.physicalCellId = lteIdentity.getPci();
        lteIdentityHelper.trackingAreaCode = lteIdentity.getTac();
        lteIdentityHelper.areaCode = lteIdentity.getTac();
        // EARFCN is read only on SDK 24 and above; on older platforms Integer.MAX_VALUE is stored
        // instead.
        lteIdentityHelper.earfcn = DeviceInfo.getAndroidSdkVersion() >= 24 ? lteIdentity.getEarfcn() : Integer.MAX_VALUE;
        return RecordContextBuilder.buildLteIdentityRecord(lteIdentityBuilder, lteIdentityHelper);
    }

    /**
     * Copies area code, network code, country code and cell id from the GSM cell identity.
     */
    protected GsmIdentityRecord createGSMIdentityRecord(CellIdentityGsm gsmIdentity) {
        RecordContextBuilder.GsmIdentity indentityBuilder = new RecordContextBuilder.GsmIdentity();
        indentityBuilder.areaCode = gsmIdentity.getLac();
        indentityBuilder.networkCode = gsmIdentity.getMnc();
        indentityBuilder.countryCode = gsmIdentity.getMcc();
        indentityBuilder.cellId = gsmIdentity.getCid();
        return RecordContextBuilder.buildGSMIdentityRecord(gsmIdentityBuilder, indentityBuilder);
    }

    /**
     * Takes the base CellSignalStrength type, so it reads only dBm, level and ASU level, which
     * every CellSignalStrength offers.
     */
    private GsmSignalRecord createGsmSignalRecord(CellSignalStrength gsmStrength) {
        RecordContextBuilder.GsmSignal signalBuilder = new RecordContextBuilder.GsmSignal();
        signalBuilder.signalStrength = gsmStrength.getDbm();
        signalBuilder.signalLevel = gsmStrength.getLevel();
        signalBuilder.asuSignalLevel = gsmStrength.getAsuLevel();
        return RecordContextBuilder.buildGSMSignalRecord(gsmSignalBuilder, signalBuilder);
    }

    /**
     * Each of the four values is taken from a space-separated token of the SignalStrength text
     * when that token exists, else from the LTE cell. Level and ASU level always come from the
     * cell.
     */
    private LteSignalRecord createLteSignalRecord(CellSignalStrengthLte lteSignal, SignalStrength signalStrength) {
        RecordContextBuilder.LteSignal signalHelper = new RecordContextBuilder.LteSignal();
        // Values parsed from the platform's SignalStrength text take precedence over the LTE cell's own readings
        String signalStrengthStr = signalStrength != null ? signalStrength.toString() : "";
        // Splitting on a single space means consecutive spaces yield empty tokens, which count
        // toward the length and fail the integer check. A null SignalStrength becomes an empty
        // string, which splits into one empty token, so every value falls back to the cell.
        String[] signalParts = signalStrengthStr.split(" ");
        // If a field at these positions is not an integer, the text is ignored and the LTE cell's
        // own readings are used instead.
        if (!hasNumericLteFields(signalParts)) {
            signalParts = new String[0];
        }
        // Example: text that splits into 12 integer tokens supplies signal strength, RSRP, RSRQ
        // and RSSNR from tokens 8 to 11; text that splits into 9 tokens supplies only the signal
        // strength, and the other three fall back to the cell.
        signalHelper.signalStrength = signalParts.length >= 9 ? Integer.valueOf(signalParts[8]) : lteSignal.getDbm();
        signalHelper.signalLevel = lteSignal.getLevel();
        signalHelper.asuSignalLevel = lteSignal.getAsuLevel();
        // Without a parsed value on older platforms, rsrp is left unset
        if (signalParts.length >= 10) {
            signalHelper.rsrpLevel = Integer.valueOf(signalParts[9]);
        } else if (DeviceInfo.getAndroidSdkVersion() >= 26) {
            signalHelper.rsrpLevel = lteSignal.getRsrp();
        }
        // Fallback order for RSRQ and RSSNR: the parsed token, else the cell's reading on SDK 26
        // and above, else Integer.MAX_VALUE.
        signalHelper.rsrqLevel = signalParts.length >= 11 ? Integer.valueOf(signalParts[10]) : (DeviceInfo.getAndroidSdkVersion() >= 26 ? lteSignal.getRsrq() : Integer.MAX_VALUE);
        signalHelper.rssnrLevel = signalParts.length >= 12 ? Integer.valueOf(signalParts[11]) : (DeviceInfo.getAndroidSdkVersion() >= 26 ? lteSignal.getRssnr() : Integer.MAX_VALUE);
        // Logs the four values that will go into the record after all fallbacks have been applied.
        Logger.i(logTag, new Object[]{String.format("SignalStrength %d,   Rsrp %d, Rsrq %d, Rssnr %d",
                signalHelper.signalStrength, signalHelper.rsrpLevel, signalHelper.rsrqLevel, signalHelper.rssnrLevel)});
        return RecordContextBuilder.buildLteSignalRecord(lteSignalBuilder, signalHelper);
    }

    /**
     * Checks only the indices 8 through 11 that exist. An array shorter than 9, including the
     * empty one, has nothing to check and returns true; an array of length 10 checks indices 8 and
     * 9. Because every index read later was checked here, Integer.valueOf on those tokens cannot
     * throw NumberFormatException.
     */
    private static boolean hasNumericLteFields(String[] parts) {
        for (int i = 8; i < parts.length && i < 12; i++) {
            try {
                Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }
}

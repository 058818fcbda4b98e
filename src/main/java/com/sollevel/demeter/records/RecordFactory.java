/*
 * Maps an int record-type code to a new, empty builder for that record type. A caller passes one
 * of the constants, casts the returned Record.RecordBuilder to the concrete builder, fills it and
 * calls build, as the fromJson methods of CDMARecord, NetworkListRecord, NetworkRecord and
 * ScanRecord do. Each call constructs a fresh builder, so no state is shared between callers. The
 * codes run from 0 to 37 and every one has a case, so only values outside that range get null.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.Logger;

/**
 * The Records Factory class. 
 * It creates builders for the various records used in activity logs.
 */
public class RecordFactory
{
    /**
     * Codes are contiguous from 0 to 37. Case labels in one switch must differ, so giving a new
     * constant a number already in use stops compilation. A new type also needs its own case, or
     * createBuilder returns null for it.
     */
    public static final int DEVICE = 0;
    public static final int GEO = 1;
    public static final int ACTIVE = 2;
    public static final int AMI_ON = 3;
    public static final int AMI_ON_ATTEMPT = 4;
    public static final int ASSOCIATION = 5;
    public static final int IP_STACK = 6;
    public static final int WIFI_NETWORK = 7;
    public static final int PAGE_SOURCE = 8;
    public static final int AUTHENTICATION= 9;
    public static final int AUTH_ATTEMPT= 10;
    public static final int ACTIVE_START= 11;
    public static final int SCAN= 12;
    public static final int NETWORK_LIST = 13;
    public static final int IN_ACTIVE= 14;
    public static final int GSM_IDENTITY = 15;
    public static final int GSM_SIGNAL = 16;
    public static final int CDMA_IDENTITY = 17;
    public static final int CDMA_SIGNAL = 18;
    public static final int LTE_IDENTITY = 19;
    public static final int LTE_SIGNAL = 20;
    public static final int WCDMA_IDENTITY = 21;
    public static final int SCANV2 = 22;
    public static final int GSM_V2 = 23;
    public static final int GSM_V3 = 24;
    public static final int WCDMA = 25;
    public static final int CDMA = 26;
    public static final int MOBILE = 27;
    public static final int IP_HOST_DETAILS = 28;
    public static final int SPEED = 29;
    public static final int SESSION = 30;
    public static final int USAGE = 31;
    public static final int CELL_SESSION = 32;
    public static final int TRAFFIC = 33;
    public static final int VPN = 34;
    public static final int FLIGHTINFO = 35;
    public static final int FLIGHTINFO2 = 36;
    public static final int HEARTBEAT = 37;
    

    /**
     * Returns the base type, so a mismatch between a constant and the builder a caller casts to
     * shows up only at run time, as a ClassCastException. The cases are not in numeric order,
     * which does not affect the result.
     */
    public static Record.RecordBuilder createBuilder(int type)
    {
        Record.RecordBuilder builder;
        switch (type)
        {
            case DEVICE:
            {
                builder = new DeviceRecord.DeviceRecordBuilder();
                break;
            }
            case GEO:
            {
                builder = new GeoRecord.Builder();
                break;
            }
            case AMI_ON:
            {
                // AmIOnRecordBuilder starts with an empty attempt list, so a record built without
                // addAmIOnAttempts writes no "atms" key.
                builder = new AmIOnRecord.AmIOnRecordBuilder();
                break;
            }
            case AMI_ON_ATTEMPT:
            {
                builder = new AmIOnAttemptRecord.AmIOnAttemptRecordBuilder();
                break;
            }
            case ASSOCIATION:
            {
                builder = new AssociationRecord.AssociationRecordBuilder();
                break;
            }
            case IP_STACK:
            {
                builder = new IpStackRecord.Builder();
                break;
            }
            case IP_HOST_DETAILS:
            {
                builder = new IpHostDetailRecord.Builder();
                break;
            }
            case WIFI_NETWORK:
            {
                // NetworkRecord.fromJson casts this result, so WIFI_NETWORK must keep yielding
                // NetworkRecordBuilder.
                builder = new NetworkRecord.NetworkRecordBuilder();
                break;
            }
            case PAGE_SOURCE:
            {
                builder = new PageSourceRecord.PageSourceRecordBuilder();
                break;
            }
            case AUTHENTICATION:
            {
                // AuthRecord's constructor is private, so an AuthRecordBuilder, from here or
                // created directly, is the route to an AuthRecord.
                builder = new AuthRecord.AuthRecordBuilder();
                break;
            }
            case AUTH_ATTEMPT:
            {
                // AuthAttemptRecordBuilder's constructor creates the empty form, page and curation
                // lists, so this builder is ready for addForm and addPage at once.
                builder = new AuthAttemptRecord.AuthAttemptRecordBuilder();
                break;
            }

            case ACTIVE:
            {
                builder = new ActiveRecord.ActiveRecordBuilder();
                break;
            }
            case IN_ACTIVE:
            {
                builder = new InActiveRecord.Builder();
                break;
            }
            case ACTIVE_START:
            {
                builder = new ActiveStartRecord.ActiveStartRecordBuilder();
                break;
            }

            case SCAN:
            {
                // ScanRecord.fromJson casts this result to ScanRecord.ScanRecordBuilder and uses
                // it without a null check.
                builder = new ScanRecord.ScanRecordBuilder();
                break;
            }
            // SCANV2 gives WcdmaSignalRecord's builder, which has the same nested name as
            // ScanRecord's, so the outer class decides the type.
            case SCANV2:
            {
                builder = new WcdmaSignalRecord.ScanRecordBuilder();
                break;
            }
            case NETWORK_LIST:
            {
                // NetworkListRecord.fromJson casts this result, and the builder starts with an
                // empty network list.
                builder = new NetworkListRecord.NetworkListRecordBuilder();
                break;
            }
            case GSM_IDENTITY:
            {
                builder = new GsmIdentityRecord.GsmIdentityRecordBuilder();
                break;
            }
            case GSM_SIGNAL:
            {
                builder = new GsmSignalRecord.Builder();
                break;
            }
            case CDMA_IDENTITY:
            {
                builder = new CdmaIdentityRecord.Builder();
                break;
            }
            case CDMA_SIGNAL:
            {
                builder = new CdmaSignalRecord.Builder();
                break;
            }
            case LTE_IDENTITY:
            {
                builder = new LteIdentityRecord.LteIdentityRecordBuilder();
                break;
            }
            case LTE_SIGNAL:
            {
                builder = new LteSignalRecord.LteSignalRecordBuilder();
                break;
            }
            case WCDMA_IDENTITY:
            {
                builder = new WcdmaIdentityRecord.WcdmaIdentityRecordBuilder();
                break;
            }
            // GSM_V2 maps to GsmRecord while GSM_V3 maps to LteRecord, so the version numbers do
            // not follow the class names.
            case GSM_V2:
            {
                builder = new GsmRecord.GsmRecordBuilder();
                break;
            }
            case GSM_V3:
            {
                builder = new LteRecord.LteRecordBuilder();
                break;
            }
            case WCDMA:
            {
                builder = new WcdmaRecord.WcdmaRecordBuilder();
                break;
            }
            case CDMA:
            {
                // CDMARecord.fromJson casts this result to CDMARecordBuilder.
                builder = new CDMARecord.CDMARecordBuilder();
                break;
            }
            case MOBILE:
            {
                // ScanRecord carries the MobileRecord built from this kind of builder under "mb".
                builder = new MobileRecord.MobileRecordBuilder();
                break;
            }
            case SPEED:
            {
                builder = new SpeedRecord.Builder();
                break;
            }
            case SESSION:
            {
                builder = new SessionRecord.Builder();
                break;
            }
            case USAGE:
            {
                builder = new UsageRecord.UsageRecordBuilder();
                break;
            }
            case CELL_SESSION:
            {
                // CELL_SESSION yields CellUsageRecord's builder, so the code name and the class
                // name differ.
                builder = new CellUsageRecord.Builder();
                break;
            }
            case TRAFFIC:
            {
                builder = new TrafficRecord.Builder();
                break;
            }
            case VPN:
            {
                builder = new VpnRecord.VpnRecordBuilder();
                break;
            }

            case FLIGHTINFO:
            {
                builder = new FlightInfoRecord.FlightInfoRecordBuilder();
                break;
            }
            case FLIGHTINFO2:
            {
                // FLIGHTINFO2 yields an AirlineFlightInfoRecord builder. FLIGHTINFO (35) yields
                // FlightInfoRecordBuilder, the type that AuthRecordBuilder.addFlightInfoRecord
                // accepts.
                builder = new AirlineFlightInfoRecord.Builder();
                break;
            }
            case HEARTBEAT:
            {
                builder = new HeartBeatRecord.Builder();
                break;
            }
            // Reached for any int outside 0 to 37, for example 38 or -1. The error is logged and
            // null is returned, so callers must check the result before use.
            default:
            {
                builder = null;
                Logger.error("OM.RecordFactory", "Unknown record type");
                break;
            }
        }
        return builder;
    }
}

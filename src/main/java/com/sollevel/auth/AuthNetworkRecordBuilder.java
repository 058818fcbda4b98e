/*
 * Turns a list of network records into an ordered AuthRecordList, using a rate map and a preferred
 * rate type loaded from the profile. A single shared instance is built by init. Init first clears
 * and reloads the rate maps through the addRateMap callback, then resets the contract id and
 * preferred rate type and reloads them through the contract callbacks, and only then picks the
 * rate map. buildAuthRecords groups consecutive EAP-type records and expands each into
 * prefix/suffix plans. It turns each group into records sorted by priority with duplicates
 * removed, while other records pass through unchanged in their place.
 */
package com.sollevel.auth;

import android.content.Context;

import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.Config;
import com.sollevel.data.ContractXmlParser;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.IpassNwRecordList;
import com.sollevel.data.RateMapXml;
import com.sollevel.data.eap.CredentialNaiFormat;
import com.sollevel.data.eap.PlainNaiFormat;
import com.sollevel.jsonlog.JsonLog;
import com.sollevel.util.Constants.EnumAccessRateType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to build authentication records from a network list.
 */
public class AuthNetworkRecordBuilder implements ContractXmlParser.ContractCallback, RateMapXml.RateMapListener {
    /**
     * Filled only through addRateMap while RateMapXml loads; a second mapping for the same rate
     * type replaces the first.
     */
    private Map<EnumAccessRateType, RateMapping> rateMaps = new HashMap<EnumAccessRateType, RateMapping>();
    private static AuthNetworkRecordBuilder instance;
    /**
     * Set together with hasRateMap by selectRateMap; planRecords reads it only when hasRateMap is
     * true, so it may stay null otherwise.
     */
    private RateMapping selectedRateMap;
    /**
     * Reset to Time on every init before the contract is parsed, so Time applies when the contract
     * sets no preference.
     */
    private EnumAccessRateType preferredRateType = EnumAccessRateType.Time;
    private String contractId = "0.V0";  // default contract
    private boolean hasRateMap;

    // Convenience class to help represent the record list being built.
    private enum EnumPriority {High, Normal, Low};
    /**
     * One candidate record: the network record plus the prefix and suffix to use and the priority
     * bucket it belongs in; a null prefix or suffix means none is added.
     */
    private class RecordPlan {
        RecordPlan(IpassNwRecord record) {
            this.record = record;
        }
        IpassNwRecord record;
        EnumPriority priority = EnumPriority.Normal;
        String prefix = null;
        String suffix = null;
    }

    // Helper class to bucket auth records into priorties
    private class PriorityBuckets {
        Map<EnumPriority, ArrayList<AuthRecord>> buckets = new HashMap<EnumPriority, ArrayList<AuthRecord>>();

        /**
         * Concatenates the buckets in the enum's declared order, High, Normal then Low, keeping
         * insertion order inside each bucket. Records whose toString(context) text was already
         * seen are dropped. When two plans produce the same identity, the one in the higher
         * bucket, or the earlier one in the same bucket, is kept.
         */
        List<AuthRecord> buildRecordList(Context context) {
            ArrayList<AuthRecord> authRecords = new ArrayList<AuthRecord>();
            Set<String> seenIdentities = new HashSet<String>();
            for (EnumPriority p : EnumPriority.values()) {
                ArrayList<AuthRecord> rl = buckets.get(p);
                if (rl != null) {
                    for (AuthRecord ar : rl) {
                        // if it's a duplicate entry then ignore
                        String ident = ar.toString(context);
                        if (!seenIdentities.contains(ident)) {
                            authRecords.add(ar);
                            seenIdentities.add(ident);
                        }
                    }
                }
            }
            return authRecords;
        }

        /**
         * Buckets are created lazily, so a priority with no records has no entry and is skipped
         * when the list is built.
         */
        void addRecord(EnumPriority p, AuthRecord ar) {
            ArrayList<AuthRecord> rl = buckets.get(p);
            if (rl == null) {
                rl = new ArrayList<AuthRecord>();
                buckets.put(p, rl);
            }
            rl.add(ar);
        }
    }
    
    // Prefix/suffix pair for a rate type
    private class RateMapping {
        private String prefix;
        private String suffix;
        RateMapping(String prefix, String suffix) {
            this.prefix = prefix;
            this.suffix = suffix;
        }
        String getPrefix() {
            return prefix;
        }
        String getSuffix() {
            return suffix;
        }
    }

    /**
     * Without an EapConfig the record is built with an empty inner account and no inner or outer
     * NAI formats; the prefix and suffix always come from the plan.
     */
    private AuthRecord create8021xRecord(IpassNwRecord nr, String authFormat, RecordPlan recordPlan, boolean useDirectoryUsernames) {
        JsonLog.ConnectionLog.i("OM.AuthRecordBuilder", new Object[]{"create8021xRecord"});

        String innerAccount = "";

        // Do our best to obtain a useful EapConfig from the ipass network record
        IpassNwRecord.EapConfig eapConfig = nr.getEapConfig();
        PlainNaiFormat inner = null;
        CredentialNaiFormat outer = null;
        if (eapConfig != null) {
            inner = eapConfig.getInnerTunnelFormat();
            outer = eapConfig.getOuterTunnelFormat();
            innerAccount = eapConfig.getAccount();
        }

        AuthRecord ret = null;
        ret = new AuthRecord(nr, authFormat, innerAccount, inner, outer, recordPlan.prefix, recordPlan.suffix, useDirectoryUsernames);
        return ret;
    }

    /**
     * Returns the list's own spelling of the match, so the caller can later remove that exact
     * entry; a null needle never matches because equalsIgnoreCase(null) is false.
     */
    private String findIgnoreCase(String needle, List<String> haystack) {
        for (String haystackEntry : haystack) {
            if (haystackEntry.equalsIgnoreCase(needle)) {
                return haystackEntry;
            }
        }
        return null;
    }

    private <T> ArrayList<T> toArrayList(T[] array) {
        // A null array yields an empty list
        if (array == null) {
            return new ArrayList<T>();
        }

        ArrayList<T> ret = new ArrayList<T>(array.length);
        for (T entry : array) {
            ret.add(entry);
        }

        return ret;
    }

    /**
     * Generates auth records based on access records.
     */
    private List<AuthRecord> buildAccessRecords(Context context, List<RecordPlan> recordPlans) {
        Config config = Config.getInstance(context);
        PriorityBuckets buckets = new PriorityBuckets();

        // Auth format and the directory-username flag are looked up per plan by directory id, so
        // all plans made from the same record share them.
        for (RecordPlan recordPlan : recordPlans) {
            IpassNwRecord nr = recordPlan.record;
            String dirId = nr.getDirectoryId();

            String authFormat = config.getAuthFormat(dirId);
            boolean useDirectoryUsernames = config.isDirUsidEnabled(dirId);

            if (nr.is8021X()) {
                AuthRecord ar = create8021xRecord(nr, authFormat, recordPlan, useDirectoryUsernames);
                if (ar != null) {
                    buckets.addRecord(recordPlan.priority, ar);
                }
            } else {
                buckets.addRecord(recordPlan.priority, new AuthRecord(nr, authFormat, recordPlan.prefix, recordPlan.suffix, useDirectoryUsernames, false, false));
            }
        }

        return buckets.buildRecordList(context);
    }

    /**
     * Builds the set of RecordPlans needed to support a record,
     * to aide us in sifting through the suffix/prefix options.
     * @return A list of RecordPlans.  The array *should* be ordered by highest to lowest priority of the RecordPlans
     */
    private List<RecordPlan> planRecords(IpassNwRecord nr) {
        List<RecordPlan> recordPlans = new ArrayList<RecordPlan>();

        RecordPlan initialPlan = new RecordPlan(nr);

        // Since && binds tighter than ||, this takes the single-plan path when no rate map was
        // selected, or when the record lists neither supported prefixes nor suffixes. That one
        // plan uses the record's own prefix and suffix at High priority.
        if (!hasRateMap || (nr.getSupportedPrefixList() == null || nr.getSupportedPrefixList().length == 0) && (nr.getSupportedSuffixList() == null || nr.getSupportedSuffixList().length == 0)) {
            initialPlan.priority = EnumPriority.High;
            initialPlan.prefix = nr.getPrefix();
            initialPlan.suffix = nr.getSuffix();
            recordPlans.add(initialPlan);
            return recordPlans;
        }

        ArrayList<String> prefixes = toArrayList(nr.getSupportedPrefixList());
        ArrayList<String> suffixes = toArrayList(nr.getSupportedSuffixList());

        // Each pass consumes at least one list entry, because a plan with no rate match takes the
        // first remaining prefix or suffix, so the loop ends. Example: prefixes [TIME, VOL], rate
        // map prefix "time", selector "V" with Time preferred. Pass one yields TIME at Normal and
        // continues; pass two finds no match and yields VOL at Low, leaving the lists empty.
        while (!prefixes.isEmpty() || !suffixes.isEmpty()) {
            boolean rateTypeMatch = assignPrefixAndSuffix(initialPlan, selectedRateMap, prefixes, suffixes);

            // The plan is kept even when planning stops right after it.
            recordPlans.add(initialPlan);
            if (!isRateSelectorCompatible(nr, rateTypeMatch)) {
                break;
            } else {
                // Removing the used entries lets the next plan fall back to the remaining ones;
                // remove uses exact equals, which works because the plan holds the list's own
                // string.
                if (initialPlan.prefix != null && prefixes.size() > 0) {
                    prefixes.remove(initialPlan.prefix);
                }

                if (initialPlan.suffix != null && suffixes.size() > 0) {
                    suffixes.remove(initialPlan.suffix);
                }

                initialPlan = new RecordPlan(nr);
            }
        }

        return recordPlans;
    }

    /**
     * Selects the rate map of the preferred rate type, used to pair up (prefix,suffix) records in a case insensitive manner.
     * Used for prefix/suffix support
     */
    private void selectRateMap() {
        // Leaves selectedRateMap and hasRateMap unchanged when the preferred rate type has no
        // mapping.
        if (rateMaps.containsKey(preferredRateType)) {
            selectedRateMap = rateMaps.get(preferredRateType);
            hasRateMap = true;
        }
    }

    /**
     * Matching either the rate map's prefix or suffix, ignoring case, gives Normal priority and a
     * true result. Only the matched side is filled, so a prefix match alone leaves the suffix
     * null. If neither matches, the first remaining prefix and suffix are taken together at Low
     * priority. Expects a fresh plan whose prefix and suffix are still null.
     */
    private boolean assignPrefixAndSuffix(RecordPlan plan, RateMapping rateMap, ArrayList<String> prefixes, ArrayList<String> suffixes) {
        String rateSelectorPrefix = rateMap.getPrefix();
        String matchingPrefix = findIgnoreCase(rateSelectorPrefix, prefixes);
        boolean rateTypeMatch = false;
        if (matchingPrefix != null) {
            rateTypeMatch = true;
            plan.prefix = matchingPrefix;
            plan.priority = EnumPriority.Normal;
        }

        String rateSelectorSuffix = rateMap.getSuffix();
        String matchingSuffix = findIgnoreCase(rateSelectorSuffix, suffixes);
        if (matchingSuffix != null) {
            rateTypeMatch = true;
            plan.suffix = matchingSuffix;
            plan.priority = EnumPriority.Normal;
        }

        if (plan.prefix == null && plan.suffix == null) {

            if (prefixes.size() > 0) {
                plan.prefix = prefixes.get(0);
            }

            if (suffixes.size() > 0) {
                plan.suffix = suffixes.get(0);
            }

            plan.priority = EnumPriority.Low;
        }

        return rateTypeMatch;
    }

    /**
     * Returns false to stop planning further combinations for the record. It does so whenever the
     * record's common rate selector is "*". After a rate match it also does so when the selector
     * is "T" with Time preferred or "V" with Volume preferred.
     */
    private boolean isRateSelectorCompatible(IpassNwRecord nr, boolean rateTypeMatch) {
        String rateSelector = nr.getCommonRateSelector();
        if ("*".equals(rateSelector)) {
            return false;
        } else if (!rateTypeMatch) {
            return true; // No prefix/suffix of the preferred rate type matched, keep planning
        }

        // Else, check for applicable rate types
        switch (preferredRateType) {
            case Time:
                if (rateSelector.equals("T")) {
                    return false;
                }
                break;           
            case Volume:
                if (rateSelector.equals("V")) {
                    return false;
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * The ten listed access types are grouped and planned by prefix and suffix in
     * buildAuthRecords; every other type is passed through as a single record.
     */
    private boolean isEapAuthMethod(String authMethod) {
        EnumAuthenticationMethod accessType = NetworkUtil.getAccessType(authMethod);
        switch (accessType) {
            case GIS:
            case CG:
            case GC:
            case PRP1:
            case X8021:
            case FLT2:
            case FLT1:
            case DS:
            case FHIS:
            case FHIS2:
                return true;
            default:
                return false;
        }
    }

    private AuthNetworkRecordBuilder() {
    }

    /**
     * Defaults are restored before parsing so values from a previous profile don't survive when
     * the new contract omits them; the parser reports back through setContractId and
     * setPreferedRateSelectionType.
     */
    private void resetAndLoadRates(String profilePath) {
        contractId = "0.V0";
        instance.preferredRateType = EnumAccessRateType.Time;
        new ContractXmlParser(profilePath, this).load();
    }

    /**
     * Clearing first drops rate types absent from the new profile; the parser calls addRateMap for
     * each mapping it reads.
     */
    private void reloadRateMaps(String profilePath) {
        instance.rateMaps.clear();
        new RateMapXml(profilePath, this).load();
    }

    /**
     * Gets an instance of the network record builder
     */
    public static AuthNetworkRecordBuilder getInstance() {
        // Initialises from the configured profile path on first use; later calls return the
        // existing instance without reloading.
        if (instance == null) {
            init(Config.getProfilePath());
        }

        return instance;
    }
    
    /**
     * Initializes the network record builder
     */
    public synchronized static void init(String profilePath) {
        // Calling init again keeps the same instance but reloads all of its rate data from the
        // given profile. selectRateMap must run last, since it reads both the rate maps and the
        // preferred rate type loaded by the two steps before it.
        if (instance == null) {
            instance = new AuthNetworkRecordBuilder();
        }
        instance.reloadRateMaps(profilePath);
        instance.resetAndLoadRates(profilePath);
        instance.selectRateMap();
    }


    /**
     * Builds a list of auth records based on a network list
     */
    public AuthRecordList buildAuthRecords(Context context, IpassNwRecordList ipassNwRecordList) {
        List<AuthRecord> authRecords = new LinkedList<AuthRecord>();

        // - Walk through the list
        // - whenever we encounter a supported EAP auth, add it's recordplans to the EAP recordPlan
        // - whenever we encounter something else:
        //  * build AuthRecords from the collected EAP recordPlans and add them
        //  * wipe the current eapRecordPlans list
        //  * add the record itself as an AuthRecord
        List<RecordPlan> eapRecordPlans = new ArrayList<RecordPlan>();
        // A non-EAP record first flushes the pending EAP plans, so each EAP run keeps its place
        // relative to the surrounding records. Priority sorting and duplicate removal apply only
        // within a run.
        for (IpassNwRecord nr : ipassNwRecordList) {
            if (isEapAuthMethod(nr.getAuthMethod())) {
                eapRecordPlans.addAll(planRecords(nr));
            } else {
                if (!eapRecordPlans.isEmpty()) {
                    authRecords.addAll(buildAccessRecords(context, eapRecordPlans));
                    eapRecordPlans.clear();
                }

                authRecords.add(new AuthRecord(nr));
            }
        }

        // Flushes a trailing run of EAP records that no other record followed.
        if (!eapRecordPlans.isEmpty()) {
            authRecords.addAll(buildAccessRecords(context, eapRecordPlans));
        }

        // The exclusive flag is carried over from the input list unchanged.
        return new AuthRecordList(authRecords, ipassNwRecordList.isExclusive());
    }

    /**
     * Gets the contractId.
     * 
     * Returns it prefixed with &amp;contractid=
     */
    public String getContractId() {
        // Yields the default "0.V0" id when the loaded contract set none.
        return "&contractid=" + contractId;
    }

    @Override
    public void setContractId(String contractId) {
        this.contractId = contractId;
    }

    /**
     * Sets the preferred rate type that will be used to build auth records.
     * 
     * @param preferredRateType
     */
    @Override
    public void setPreferedRateSelectionType(EnumAccessRateType preferredRateType) {
        JsonLog.ConnectionLog.i("OM.AuthRecordBuilder", new Object[]{"Preferred rate type = " + preferredRateType.name()});
        // Rate-map selection reads this only in selectRateMap, run at the end of init, while
        // isRateSelectorCompatible reads it on every build.
        this.preferredRateType = preferredRateType;
    }

    @Override
    public void addRateMap(EnumAccessRateType rateType, String prefix, String suffix) {
        this.rateMaps.put(rateType, new RateMapping(prefix, suffix));
    }
}

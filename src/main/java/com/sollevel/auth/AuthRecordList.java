package com.sollevel.auth;

import android.content.Context;

import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Class representing a list of AuthRecord objets.
 * The list can either be marked exclusive or not.
 *
 */
public class AuthRecordList
{
    private boolean exclusive;
    private final ArrayList<AuthRecord> records = new ArrayList<AuthRecord>();
    
    public AuthRecordList(final Context context, List<AuthRecord> records, boolean ignoreDuplicates, boolean exclusive)
    {
        this.exclusive = exclusive;
        HashSet<String> dupDebugStrs = new HashSet<String>();
        for (AuthRecord ar : records)
        {
            // Records with the same method and placeholder NAI count as duplicates; the first is
            // kept and later ones are dropped only when ignoreDuplicates is set.
            String debugStr = ar.toString(context);
            if (ignoreDuplicates && dupDebugStrs.contains(debugStr))
                continue;
            this.records.add(ar);
            dupDebugStrs.add(debugStr);
        }
    }
    
    public AuthRecordList(List<AuthRecord> records, boolean exclusive)
    {
        this.exclusive = exclusive;
        if (records != null)
            this.records.addAll(records);
        log();
    }
    
    /**
     * Discards records by authMethod.
     * Keeps the first record whose authMethod is in the given list and removes all later ones that match.
     * @param priorities - List of EnumAuthenticationTypes of the kind of records to be discarded.
     */
    public synchronized void discardRecords( List<EnumAuthenticationMethod> priorities )
    {
        boolean firstFound = false;
        // The iterator's remove is used so deletions don't trigger a concurrent modification
        // failure during the loop.
        for (Iterator<AuthRecord> iterator = records.iterator(); iterator.hasNext();)
        {
            EnumAuthenticationMethod method = iterator.next().getAuthMethod();
            if (priorities.contains(method))
            {
                if (firstFound)
                {
                    iterator.remove();
                    continue;
                }
                firstFound = true;
            }
        }
    }

    
    public synchronized void dropAllRecords()
    {
        records.clear();
    }
    
    /**
     * Marks all records in the list enabled.
     */
    public synchronized void enableAllRecords()
    {
        for (AuthRecord ar : records)
            ar.setEnabled(true);
    }
        
    public synchronized AuthRecord get(int index)
    {
        // -1 and any index past the end give null; a negative index other than -1 still throws.
        if (index == -1)
            return null;
        return (index < records.size()) ? records.get(index) : null;
    }
    
    public synchronized List<AuthRecord> getAllRecords()
    {
        // Returns a copy so callers can iterate without holding the lock.
        return 
                new ArrayList<AuthRecord>(records);
    }
    
    /**
     * Gets the list of AuthRecord objects that have the desired authentication method.
     * 
     * @param authMethod Authentication method to look for
     * @return List of auth records with AuthRecord objects with the desired authentication method type
     */
    public synchronized List<AuthRecord> getAuthRecordsForAuthMethod(EnumAuthenticationMethod authMethod)
    {
        ArrayList<AuthRecord> records = new ArrayList<AuthRecord>();
        for (AuthRecord ar : this.records)
        {
            if (ar.getAuthMethod() == authMethod)
                records.add(ar);
        }
        return records;
    }
    
    public synchronized String getLogString()
    {
        StringBuffer sb = new StringBuffer();
        int index = 0;
        for (AuthRecord ar : records)
        {
            // Throws for a record without a network record, since getNwRecord is null there.
            String debugMate = String.format("Network:%s -AuthRecord(%s)  => %s\n",
                                             ar.getNwRecord().getSsid(),
                                             index++,
                                             ar.getAuthMethod().name());
            sb.append(debugMate);
        }
        return sb.toString();
        
    }
    
    /**
     * Returns true if we have only themis probe networks to probe
     * @return boolean
     */
    public synchronized boolean hasOnlyUserProbeAuthRecord()
    {    	
    	boolean userProbeAuthRecPresent = false;
    	boolean otherTypeOfAuthRecPresent = false;
    	
    	// Null entries are skipped; the first non-user-probe record ends the scan. An empty list
    	// gives false.
    	for(int i=0; i< records.size(); i++)
    	{
    		if(records.get(i) == null)
    			continue;
    		if(records.get(i).isThemisUserProbe())
    		{
    			userProbeAuthRecPresent = true;
    		}
    		else
    		{
    			otherTypeOfAuthRecPresent = true;
    			break;
    		}
    	}
    	
    	if(userProbeAuthRecPresent && !otherTypeOfAuthRecPresent)
    		return true;
    	
    	return false;
    }
    
    public boolean isExclusive()
    {
        return exclusive;
    }
    
    public synchronized void log()
    {        
        int index = 0;
        for (AuthRecord ar : records)
        {
            String debugMate = "Network: " + ar.getNwRecord().getSsid() + "-AuthRecord (" + index++ + ") => " + ar.getAuthMethod().name();
            ConnectionLog.d("SMC.AuthRecordList", debugMate);
        }
    }
 
    public void setExclusive(boolean val)
    {
        exclusive = val;
    }
    
    public synchronized int size()
    {
        return records.size();
    }

    /**
     * Skips themis probe records from this list
     * @param reason
     * @param excludeFhis2 true to keep FHIS2 records enabled
     */
	public synchronized void skipThemisProbeRecords(String reason, boolean excludeFhis2) 
	{
		for (AuthRecord ar : records) 
		{
			// With excludeFhis2 set, FHIS2 probe records stay enabled; all other probe records are
			// disabled, not removed.
			if (ar.isThemisProbe() && (!excludeFhis2 || ar.getAuthMethod() != EnumAuthenticationMethod.FHIS2))
			{
				ConnectionLog.w("SMC.AuthRecordList", "Disabling auth record for::", reason);
				ar.setEnabled(false);
			}
		}

	}
}

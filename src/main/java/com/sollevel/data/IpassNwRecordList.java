/*
 * List of IpassNwRecord entries with an exclusive flag and a last access time, which
 * updateAccessTime sets from the system clock in milliseconds.
 */
package com.sollevel.data;

import java.util.ArrayList;
import java.util.ListIterator;

public class IpassNwRecordList extends ArrayList<IpassNwRecord> 
{
	private long lastAccessTime;
	private boolean exclusive=false;
	public IpassNwRecordList()
	{
		super();
	}
	
	/**
	 * Copies both fields and adds r.clone() of each element, skipping nulls, so the copy can be
	 * shorter than this list.
	 */
	@Override
	public IpassNwRecordList clone()
	{
		IpassNwRecordList retList = new IpassNwRecordList();
		retList.lastAccessTime = lastAccessTime;
		retList.exclusive = exclusive;
		ListIterator<IpassNwRecord> records = this.listIterator();
		if(records != null)
		{
			while(records.hasNext())
			{
				IpassNwRecord r = records.next();
				if(r != null)
					retList.add(r.clone());
			}
		}
		return retList;
	}
	
	public long getLastAccessTime()
	{
		return lastAccessTime;	
	}
	public boolean isExclusive()
	{
		return exclusive;
	}
	public void setExclusive(boolean exc)
	{
		exclusive=exc;
	}
	public void updateAccessTime()
	{
		lastAccessTime=System.currentTimeMillis();
	}
}

/*
 * Carries a JSON reply's status and message; nothing here assigns them, so they stay null unless
 * Gson fills them.
 */
package com.sollevel.oaa.data;

import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;

public class OAAResponse implements NonObfuscateable
{
	@SerializedName("status")
	private String mStatus;
	@SerializedName("message")
	private String mMessage;
	
	public String getMessage()
	{
		return mMessage;
	}
	
	public String getStatus()
	{
		return mStatus;
	}
}

/*
 * Two public flags, enabled and connected, both false until set.
 */
package com.sollevel.data;

public class StatusFlags
{
	public boolean enabled;

	public boolean connected;
}

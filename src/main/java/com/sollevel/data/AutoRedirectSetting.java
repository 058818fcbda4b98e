/*
 * Pairs an AutoRedirectPolicy type with whether that redirect is enabled; both values are given in
 * the constructor and read back through the two getters.
 */
package com.sollevel.data;

import com.sollevel.cmpolicy.AutoRedirectPolicy;

/**
 *	Defines auto redirect type and setting
 */
public class AutoRedirectSetting
{
    AutoRedirectPolicy.Type type;
    boolean enabled;

    public AutoRedirectSetting(AutoRedirectPolicy.Type type, boolean enabled)
    {
        super();
        this.type = type;
        this.enabled = enabled;
    }

    public boolean getIsEnabled()
    {
        return enabled;
    }

    public AutoRedirectPolicy.Type getType()
    {
        return type;
    }

}

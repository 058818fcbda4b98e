package com.sollevel.analytics;

/**
 * Analytics custom dimensions, each sent under its index.
 */
public enum ClientTrackerConstants$Dimension
{
    Activation_Params(1),
    Client_ID(2),
    Connection_Params(3),
    Extra_Params(4),
    Install_ID(5),
    Profile_ID(6);

    /**
     * The index the dimension is sent under; 1 to 6 here.
     */
    private final int index;

    ClientTrackerConstants$Dimension(int index)
    {
        this.index = index;
    }

    public int index()
    {
        return index;
    }
}

package com.sollevel.data;

import java.io.Serializable;

/**
 * Represents a network directory information
 */
public class IpassDirectoryRecord implements Serializable
{
    private String directoryId;        // Directory ID
    private String dirFileName;        // Directory File Name
    private boolean usidEnabled;              // USID flag
    private String authFormat;         // Authentication Format
    private boolean forcedAutoConnect;            // true if this directory has forced autoconnect
    /**
     * The directory autoconnect state computed while parsing this directory's AutoConnectEligible
     * value.
     */
    private EngineXml.DirectoryACValues dirAutoConnect;     // indicates the forced value of autonnect if any

    /**
     * Directory Record Constructor
     */
    public IpassDirectoryRecord(String id, String fileName, String media, String account, String icon, boolean usid,
            String format, boolean fAutoConnect, EngineXml.DirectoryACValues dirAutoConnect)
    {
        this.directoryId = id;
        this.dirFileName = fileName;
        this.usidEnabled = usid;
        this.authFormat = format;
        this.forcedAutoConnect = fAutoConnect;
        this.dirAutoConnect = dirAutoConnect;
    }

    /**
     * Gets Authentication Format
     */
    public String getAuthFormat()
    {
        return this.authFormat;
    }

    /**
     * Gets the directory autoconnect value
     */
    public EngineXml.DirectoryACValues getDirAutoConnect()
    {
        return this.dirAutoConnect;
    }
    /**
     * Gets Directory File Name
     */
    public String getDirFileName()
    {
        return this.dirFileName;
    }


    /**
     * Gets Directory ID
     */
    public String getDirectoryId()
    {
        return this.directoryId;
    }

    /**
     * Returns forced autonnect param
     * @return boolean indicating the value of autonnect if any for this directory
     */
    public boolean getForcedAutoConnect()
    {
        return this.forcedAutoConnect;
    }

    /**
     * Gets USID Flag value
     */
    public boolean isUsidEnabled()
    {
        return this.usidEnabled;
    }
}

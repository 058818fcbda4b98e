package com.sollevel.data;

import android.content.Context;

import com.sollevel.util.Logger;
import com.sollevel.util.OmFormatUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class will parse a blacklist file and insert entries into the database.
 */
public class BlacklistParser extends XmlConfigParser
{
    private static final PolicyFileName globalFileId = new PolicyFileName ("GlobalCMPolicy", "XML") ;
    /**
     * The blacklist entries come from two files: the global policy file and the CM policy file.
     */
    private static final PolicyFileName blacklistFileId = CMPolicyXmlParser.policyFileName;

    protected com.sollevel.data.ManualLogin.ManualLoginNetworkHelper store;

    // parse path
    private final String[] policyPath = {"CMPolicy", "CannedPolicy", "NetworkFilter"};
    private final String[] networkPath = {"CMPolicy", "CannedPolicy", "NetworkFilter", "Networks", "Network"};

    // data fields
    private String action = "";
    private String type = "";
    private String ssid = "";
    private String mac = "";

    public BlacklistParser(com.sollevel.data.ManualLogin.ManualLoginNetworkHelper store)
    {
        this.store = store;
    }

    /**
     * Insert entry in to the database.
     * @return true if insertion of entry into database succeeded otherwise false
     */
    private boolean saveEntry()
    {
        boolean result = false;

        // mac may be empty; an entry needs ssid, action and type, and is skipped without notice
        // when one is missing.
        if((!isBlank(ssid)) && (!isBlank(action)) && (!isBlank(type))) {
            try {
                result = store.insert(ssid, mac, action, type);
            } catch (Exception e) {
                // A failed insert is logged and parsing goes on, so one bad row does not abort the
                // file.
                Logger.e("OM.BlacklistParser", e.getMessage());
            }
        }

        return result;
    }

    /**
     * Determine whether the string provided is blank (null or empty).
     * @param str The string to check.
     * @return true if the string is blank otherwise false.
     */
    private boolean isBlank(String str)
    {
        return ((str == null) || (str.length() == 0));
    }

    /**
     * Get the files where blacklist networks are stored.
     * @param context The current application context.
     * @param current Specifies whether to return the file names for current data set or update data set.
     * @return a list of file names where blacklist networks are stored.
     */
    public static ArrayList <String> getBlacklistNetworkFile(Context context, boolean current) {      
        ArrayList <String> fileNames = new ArrayList<String> ();
        String globalCustomFile = null;
        String blacklistCustomFile = null;
        String globalFileName = null;
        String blacklistFileName = null;
        
        try {

            //The current data set is being used
            if (current) 
            {
                // Same path naming, only difference is the "current" string
                globalCustomFile = context.getDir("Profile", Context.MODE_PRIVATE) + "/Custom/" + globalFileId;
                blacklistCustomFile = context.getDir("Profile", Context.MODE_PRIVATE) + "/Custom/" + blacklistFileId;
                globalFileName = context.getDir("Profile", Context.MODE_PRIVATE) + "/" + globalFileId;
                blacklistFileName = context.getDir("Profile", Context.MODE_PRIVATE) + "/" + blacklistFileId;
            }
            //the update data set is being used.
            else 
            {
                globalCustomFile = context.getDir("Profile_update", Context.MODE_PRIVATE) + "/Custom/" + globalFileId;
                blacklistCustomFile = context.getDir("Profile_update", Context.MODE_PRIVATE) + "/Custom/" + blacklistFileId;
                globalFileName = context.getDir("Profile_update", Context.MODE_PRIVATE) + "/" + globalFileId;
                blacklistFileName = context.getDir("Profile_update", Context.MODE_PRIVATE) + "/" + blacklistFileId;
            }

            File globalCustomFileName = new File(globalCustomFile);
            File blacklistCustomFilename = new File(blacklistCustomFile);
            File GlobalFileName = new File(globalFileName);
            File blacklistFile = new File(blacklistFileName);

            // If custom blacklist network files exist, they takes precedence
            if (globalCustomFileName.exists() || blacklistCustomFilename.exists())
            {
                if (globalCustomFileName.exists()) {
                    fileNames.add(globalCustomFile);
                }

                if (blacklistCustomFilename.exists()) {
                    fileNames.add(blacklistCustomFile);
                }
            }
            else if (GlobalFileName.exists() || blacklistFile.exists())
            {
                if (GlobalFileName.exists()) {
                    fileNames.add(globalFileName);
                }

                if (blacklistFile.exists()) {
                    fileNames.add(blacklistFileName);
                }
            }
            else
            {
                Logger.i("OM.BlacklistParser", new Object[] { "File for blacklist networks does not exist" });
            }
        }
        catch (Exception e)
        {
            Logger.i("OM.BlacklistParser", new Object[] { e.getMessage() });
        }

        return fileNames;
    }


    /**
     * Re-uses the base class' XML parsing function and adds support for getting the blacklist
     * network settings and inserting them in to the database.
     */
    protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
    {
        int eventType = xpp.getEventType();

        // process the various pieces of data
        switch (eventType)
        {
            case XmlPullParser.START_TAG:

                if(isCurrentPath(policyPath))
                {
                    // Action and Type come from the NetworkFilter element and apply to every
                    // Network inside it until its end tag clears them.
                    action = xpp.getAttributeValue(null, "Action");
                    type =  xpp.getAttributeValue(null, "Type");
                } else if(isCurrentPath(networkPath))
                {
                    ssid = xpp.getAttributeValue(null, "ssid");
                    mac = OmFormatUtils.convertToOMFormat(xpp.getAttributeValue(null, "mac"));
                }
                break;

            case XmlPullParser.END_TAG:
                if(isCurrentPath(policyPath))
                {
                    action = "";
                    type = "";
                } else if(isCurrentPath(networkPath))
                {
                    saveEntry();
                    // Cleared after each save so a Network with no ssid cannot reuse the one
                    // before it.
                    ssid = "";
                    mac = "";
                }
                break;
        }
        return true;
    }


    /**
     * Override readXML method from the XmlConfigParser class.  We added the support for begin a transaction and if
     * everything works well commit the transaction otherwise rollback the tranaction.
     */
    @Override
    public void readXML(InputStream inputStream) throws IOException
    {
        // All inserts go in a single transaction; endTransaction in the finally block commits only
        // if setTransactionSuccessful was reached.
        try
        {
            store.beginTransaction();
            // process the file and save it in the database.
            super.readXML(inputStream);
            store.setTransactionSuccessful();
        }
        catch (IOException e)
        {
            Logger.e("OM.BlacklistParser", e.getMessage());
            // An IOException is passed up to the caller, while any other exception is only logged
            // and swallowed; in both cases the transaction rolls back.
            throw e;
        }
        catch (Exception e)
        {
            Logger.e("OM.BlacklistParser", e.getMessage());
        }
        finally
        {
            store.endTransaction();
        }
    }
}

/*
 * Turns the Engine XML configuration into directory records, auto-connect settings,
 * connectivity-check URL entries, policy file names and ISEEL authentication values. processXml
 * handles the parser's current event: on a start tag it reads attributes of the matched element,
 * and on an end tag it reads element text through getText(). Children of a Directory element are
 * gathered in scratch fields. When the enclosing Directory element closes they are packed into an
 * IpassDirectoryRecord and cleared, so each directory's children must close before it does. The
 * getters then expose the parsed state, and the directory list is guarded by the object's lock.
 */
package com.sollevel.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.util.AmIOnEntry;

/**
 * Represents data parsed from Engine.xml file
 */

public class EngineXml extends XmlConfigParser
{
    public static final PolicyFileName componentTag = new PolicyFileName("Engine", "XML");

    /**
     * enumerates the autoconnect states a directory can impose
     */
    public enum DirectoryACValues
    {
        DIR_AC_ENABLED,    // autoconnect forced to enabled for all connections by the directory
        DIR_AC_DISABLED,   // autoconnect disabled forced to disabled for all connections by the directory
        DIR_NO_AUTOCONNECT // directory do not affect autoconnecting to eligible connnections
    }

    /**
     * Keeps the display and enable flags of the most recent wifi AutoConnect Network entry; the
     * media argument is not kept.
     */
    private class AutoConnectConfig
    {
        private boolean displayEnabled;
        private boolean enabled;

        public AutoConnectConfig(String media, boolean displayEnabled, boolean enabled)
        {
            this.displayEnabled = displayEnabled;
            this.enabled = enabled;
        }

        public boolean isDisplayEnabled()
        {
            return displayEnabled;
        }

        public boolean isEnabled()
        {
            return enabled;
        }
    }

    /**
     * Element-name paths from the root, each handed to isCurrentPath to pick the matching branch
     * in processXml; a path such as the Account path is tested at both start and end tags and
     * gives different data in each.
     */
    private final String[] iPassServerUrlPath = new String[] {"Engine", "iPassServerInterface", "DialerIdServer", "URL"};
    private final String[] directoryFileNamePath = new String[] {"Engine", "NetworkDirectory", "Directory", "DirectoryFileName"};
    private final String[] urlListEntryPath = new String[] {"Engine", "Connectivity", "AmIOn", "UrlList", "UrlEntry"};
    private final String[] androidHotspotFinderUrlPath = new String[] {"Engine", "Platforms", "Android", "HotspotFinderURL"};
    private final String[] hotspotFinderUrlPath = new String[] {"Engine", "HotspotFinderURL"};
    private final String[] directoryIdPath = new String[] {"Engine", "NetworkDirectory", "Directory", "DirectoryID"};
    private final String[] mediaPath = new String[] {"Engine", "NetworkDirectory", "Directory", "Media"};
    private final String[] accountPath = new String[] {"Engine", "NetworkDirectory", "Directory", "Account"};
    private final String[] iconPath = new String[] {"Engine", "NetworkDirectory", "Directory", "Icon"};
    private final String[] usidPath = new String[] {"Engine", "NetworkDirectory", "Directory", "USID"};
    private final String[] forcedAutoConnectPath = new String[] {"Engine", "NetworkDirectory", "Directory", "ForcedAutoConnect"};
    private final String[] autoConnectEligiblePath = new String[] {"Engine", "NetworkDirectory", "Directory", "AutoConnectEligible"};
    private final String[] directoryPath = new String[] {"Engine", "NetworkDirectory", "Directory"};
    private final String[] autoConnectNetworkPath = new String[] {"Engine", "Connectivity", "AutoConnect", "Network"};
    private final String[] mobileSupportedMediaPath = new String[] {"Engine", "Connectivity", "SupportedMedia", "Mobile"};
    private final String[] hotspotFinderHostnamePath = new String[] {"Engine", "HotspotFinder", "InApp", "Hostname"};
    private final String[] webHotspotFinderUrlPath = new String[] {"Engine", "HotspotFinder", "WebBased", "HotspotFinderURL"};
    private final String[] policyListPath = new String[] {"Engine", "PolicyList"};
    private final String[] policyPath = new String[] {"Engine", "PolicyList", "Policy"};
    private final String[] sendLogsEmailToPath = new String[] {"Engine", "Misc", "SendLogs", "EmailTo"};
    private final String[] sendLogsEmailTextPath = new String[] {"Engine", "Misc", "SendLogs", "EmailText"};
    private final String[] iseelPath = new String[] {"Engine", "Authentication", "ISEEL"};
    private final String[] credentialsCheckPath = new String[] {"Engine", "CredentialsCheck"};
    private final String[] iseelPublicKeyPath = new String[] {"Engine", "Authentication", "ISEEL", "PublicKey"};
    private final String[] iseelKeyVersionPath = new String[] {"Engine", "Authentication", "ISEEL", "KeyVersion"};
    private final String[] iseelAlgorithmPath = new String[] {"Engine", "Authentication", "ISEEL", "Algorithm"};
    /**
     * Set per Directory from its ForcedAutoConnect text; resetDirectoryFields does not clear it or
     * dirAutoConnect, so a Directory lacking those elements reuses the values left by the one
     * before.
     */
    private boolean forcedAutoConnect = false;
    private DirectoryACValues dirAutoConnect = DirectoryACValues.DIR_NO_AUTOCONNECT;
    /**
     * Scratch values for the Directory being parsed: filled by child end tags, copied into a
     * record when Directory closes, then cleared by resetDirectoryFields.
     */
    private String directoryId;
    private String dirFileName;
    private String media;
    private String account;
    private String icon;
    /**
     * Starts false and is set from a USID start tag; after each Directory it is reset to true, and
     * getProfileUSIDEnabled returns whatever value is current at the time of the call.
     */
    private boolean usidEnabled;
    private String authFormat;
    private boolean autoConnectEligible;
    /**
     * Built only from a Network entry whose Media is wifi; stays null when none was seen, which
     * both wifi auto-connect queries treat as off.
     */
    private AutoConnectConfig autoConnectConfig;
    private boolean iseelSupported;
    private String iseelPublicKey;
    private String iseelKeyVersion;
    
    private String iseelAlgorithm;

    /**
     * Default used unless a HotspotFinderURL element at either of its two paths supplies text; the
     * last one read wins.
     */
    private String hotspotFinderUrl = "http://www.hotspots.example/mobilehotspot/";

    private ArrayList<AmIOnEntry> amIOnList = new ArrayList<>();
    private ArrayList<IpassDirectoryRecord> directoryList = new ArrayList<>();
    /**
     * File attributes of Policy elements in document order; emptied whenever a PolicyList start
     * tag is seen.
     */
    private List<String> policyFiles = new ArrayList<>();
    private boolean credentialsCheck = false;
    /**
     * Set by any AutoConnect Network element; decides whether the wifi queries consult
     * autoConnectConfig or give their fixed answers.
     */
    private boolean autoConnectAdminControlled = false;
    /**
     * Turned on by the first AutoConnectEligible end tag and never turned off here, so
     * dirEnabledAC gives DIR_NO_AUTOCONNECT only before that point.
     */
    private boolean autoConnectConfigured = false;

    /**
     * Holds two attribute values in turn: the ResourceID of the SendLogs EmailText element, then
     * its ResourceFile name.
     */
    String resourceId;
    /**
     * The only key written here is EmailText, and only when that element carries a ResourceID; a
     * later EmailText element replaces the earlier entry.
     */
    Map<String, ResourceInfo> resources = new HashMap<>();

    /**
     * addDirectoryRecord(..) method to add the Directory object List
     */
    private synchronized void addDirectoryRecord(String directoryId, String dirFileName,
            String media, String account, String icon, boolean usidEnabled, String authFormat,
            boolean forcedAutoConnect, DirectoryACValues dirAutoConnect)
    {
        // Appends and never replaces, so two Directory elements with the same ID both stay in the
        // list and getDirInfo returns the first of them.
        IpassDirectoryRecord record =
            new IpassDirectoryRecord(directoryId, dirFileName, media, account, icon, usidEnabled,
                    authFormat, forcedAutoConnect, dirAutoConnect);
        directoryList.add(record);
    }

    /**
     * Reset Directory fields API
     */
    private void resetDirectoryFields()
    {
        // Called after each Directory record is stored; usidEnabled goes back to true, the same
        // value used when USID has no Enabled attribute.
        directoryId = null;
        dirFileName = null;
        media = null;
        account = null;
        icon = null;
        usidEnabled = true;
        authFormat = null;
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {
        // Only START_TAG and END_TAG events are acted on; attributes are read at start tags,
        // element text at end tags.
        switch (parser.getEventType())
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(urlListEntryPath))
                {
                    // Each UrlEntry adds one AmIOnEntry from its Url, ResponseSubstring and
                    // UserAgent attributes, any of which may be null; entries keep document order.
                    String url = parser.getAttributeValue(null, "Url");
                    String substring =  parser.getAttributeValue(null, "ResponseSubstring");
                    String userAgent =  parser.getAttributeValue(null, "UserAgent");
                    AmIOnEntry amIOnEntry = new AmIOnEntry(url, substring, userAgent);
                    amIOnList.add(amIOnEntry);
                }
                else if (isCurrentPath(usidPath))
                {
                    // A missing Enabled attribute means enabled; otherwise only yes in any case
                    // enables, so Enabled="YES" gives true while "no" or "1" gives false.
                    String val = parser.getAttributeValue(null, "Enabled");
                    if (val == null)
                        this.usidEnabled = true;
                    else
                        this.usidEnabled = (val.toLowerCase().equals("yes")) ? true : false;

                }
                else if (isCurrentPath(accountPath))
                {
                    // The Account element is handled twice: its AuthFormat attribute here, its
                    // text at the end tag.
                    this.authFormat = parser.getAttributeValue(null, "AuthFormat");
                }
                else if (isCurrentPath(autoConnectNetworkPath))
                {
                    String media = parser.getAttributeValue(null, "Media");
                    String provsionerType = parser.getAttributeValue(null, "ProvisionerType");
                    String enabled = parser.getAttributeValue(null, "Enabled");
                    // Set for every AutoConnect Network element, even non-wifi media, so the
                    // wifi config may still be null when no wifi entry was seen.
                    this.autoConnectAdminControlled = true;
                    // Unlike the other yes/no attributes here, these tests are case-sensitive:
                    // only ProvisionerType="Provisioned" shows the option and only Enabled="Yes"
                    // turns it on, so "yes" counts as off.
                    boolean displayEnabled = false;
                    if (provsionerType != null && provsionerType.equals("Provisioned"))
                        displayEnabled = true;
                    boolean autoConnectEnabled = false;
                    if (enabled != null && enabled.equals("Yes"))
                        autoConnectEnabled = true;
                    // Only a wifi entry, matched in any case, is kept; each later wifi entry
                    // replaces the earlier config.
                    if (media.equalsIgnoreCase("wifi"))
                        this.autoConnectConfig =
                            new AutoConnectConfig(media, displayEnabled, autoConnectEnabled);

                }
                else if (isCurrentPath(mobileSupportedMediaPath))
                {
                    String val = parser.getAttributeValue(null, "EnableSQMConnectionData");
                    if (val == null)
                        return true;
                    boolean enabled = (val.toLowerCase().equals("yes")) ? true : false;
                }
                else if (isCurrentPath(policyListPath))
                {
                    // Clearing at the PolicyList start means a second PolicyList replaces, rather
                    // than adds to, the files gathered from the first one.
                    policyFiles.clear();
                }
                else if (isCurrentPath(policyPath))
                {
                    String fileName = parser.getAttributeValue(null, "File");
                    // A Policy element without a File attribute is skipped.
                    if (fileName != null)
                        policyFiles.add(fileName);
                }
                else if (isCurrentPath(sendLogsEmailTextPath))
                {
                    // Use the default Email text resource info
                    useDefaultResourceValue(parser);

                    // If the resource contains a ResourceID, record it
                    ResourceInfo resource = new ResourceInfo();
                    // The assignment inside the test keeps the ResourceID for the check; nothing
                    // is put into resources when it is absent.
                    if ((resourceId = getAttributeValue(parser, "ResourceID")) != null) {
                        resource.setResourceId(resourceId);

                        // Get the corresponding resource file
                        resourceId = getAttributeValue(parser, "ResourceFile");
                        resource.setResourceFileName(resourceId);
                        resources.put("EmailText", resource);
                    }
                    getText();
                }
                else if (isCurrentPath(iseelPath))
                {
                    String val = parser.getAttributeValue(null, "Supported");
                    // A missing Supported attribute means false; yes in any case means true.
                    iseelSupported = (val != null) ?  (val.toLowerCase().equals("yes")) ? true : false : false;
                }
                else if (isCurrentPath(credentialsCheckPath))
                {
                    String val = parser.getAttributeValue(null, "Enabled");
                    // Same rule as for Supported: credentials checking is on only when Enabled
                    // equals yes in any case, and off when the attribute is missing.
                    credentialsCheck = (val != null) ?  (val.toLowerCase().equals("yes")) ? true : false : false;
                }

                break;

            case XmlPullParser.END_TAG:
                if (isCurrentPath(iPassServerUrlPath))
                {
                    // Read but not used.
                    getText();
                }
                else if (isCurrentPath(forcedAutoConnectPath))
                {
                    // The text is lower-cased before comparing, so Yes and YES both force
                    // auto-connect; any other text, including empty, clears the flag for this and
                    // later directories until changed.
                    this.forcedAutoConnect = (getText().toLowerCase().equals("yes")) ? true : false;
                }
                else if (isCurrentPath(autoConnectEligiblePath))
                {
                    // record we have passed the stage of configuration autoconnect
                    // for directories even if they are not applicable
                    this.autoConnectConfigured = true;
                    // Yes or No in any case set eligibility, and any other text leaves the
                    // previous value; dirAutoConnect is recomputed either way, e.g. text No gives
                    // DIR_AC_DISABLED.
                    if (getText().equalsIgnoreCase("Yes"))
                        autoConnectEligible = true;
                    else if (getText().equalsIgnoreCase("No"))
                        autoConnectEligible = false;
                    dirAutoConnect = dirEnabledAC();
                }
                else if (isCurrentPath(directoryIdPath))
                {
                    // Directory child values are captured at their end tags and held until the
                    // Directory element itself closes.
                    this.directoryId = getText();
                }
                else if (isCurrentPath(directoryFileNamePath))
                {
                    this.dirFileName = getText();
                }
                else if (isCurrentPath(mediaPath))
                {
                    this.media = getText();
                }
                else if (isCurrentPath(accountPath))
                {
                    this.account = getText();
                }
                else if (isCurrentPath(iconPath))
                {
                    this.icon = getText();
                }
                else if ((isCurrentPath(hotspotFinderUrlPath)) || (isCurrentPath(androidHotspotFinderUrlPath)))
                {
                    hotspotFinderUrl = getText();
                } else if (isCurrentPath(directoryPath)) {
                    // Children close before their parent, so by this end tag every field from this
                    // Directory's children is in place; the record is built before the reset
                    // clears them.
                    addDirectoryRecord(directoryId, dirFileName, media, account, icon, usidEnabled,
                            authFormat, forcedAutoConnect, dirAutoConnect);
                    resetDirectoryFields();
                } else if (isCurrentPath(hotspotFinderHostnamePath) || isCurrentPath(webHotspotFinderUrlPath)) {
                    // Saw these parameters but not used.
                    getText();
                } else if (isCurrentPath(sendLogsEmailToPath)) {
                    // Saw this parameter but not used.
                    getText();
                } else if (isCurrentPath(iseelPublicKeyPath))
                {
                    this.iseelPublicKey = getText();
                }
                else if (isCurrentPath(iseelKeyVersionPath))
                {
                    this.iseelKeyVersion = getText();
                }
                else if (isCurrentPath(iseelAlgorithmPath))
                {
                    this.iseelAlgorithm = getText();
                }
                break;

            default:
                // Do not need to do anything for other start/end tags if any.
                break;
        } //switch

        // Every path that returns gives true; the early return for a missing SQM attribute also
        // gives true.
        return true;
    }

    /**
     * Reads an attribute with no namespace, the same lookup processXml makes inline elsewhere.
     */
    private String getAttributeValue(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value;
    }

    List<String> getPolicyFiles()
    {
        // Returns the live list, so parsing a later PolicyList changes what callers hold.
        return policyFiles;
    }

    /* Clear Directory list API */
    public synchronized void clearDirectories()
    {
        // Empties the list that getDirectoryList hands out, so callers holding that reference see
        // it empty as well.
        directoryList.clear();
    }

    public DirectoryACValues dirEnabledAC()
    {
        // Three outcomes: DIR_NO_AUTOCONNECT before any AutoConnectEligible has been read, then
        // DIR_AC_ENABLED or DIR_AC_DISABLED from autoConnectEligible; e.g. after text Yes it gives
        // DIR_AC_ENABLED.
        DirectoryACValues rv = DirectoryACValues.DIR_NO_AUTOCONNECT;
        if (this.autoConnectConfigured)
        {
            if (this.autoConnectEligible)
                rv = DirectoryACValues.DIR_AC_ENABLED;
            else
                rv = DirectoryACValues.DIR_AC_DISABLED;
        }
        return rv;
    }

    /**
     * getAmIOnList() API
     */
    public ArrayList<AmIOnEntry> getAmIOnList()
    {
        // Returns the internal list itself, in document order.
        return amIOnList;
    }

    public boolean getCredentialsCheck()
    {
        return credentialsCheck;
    }

    /**
     * getDirInfo(...) API
     *
     * @return directory record
     */
    public IpassDirectoryRecord getDirInfo(String directoryId)
    {
        // Scans in insertion order under the object's lock for the first record whose ID equals
        // the argument exactly; result is needed because rec holds the last record checked even
        // when none matched, and null is returned then, as it is for an empty list.
        IpassDirectoryRecord rec = null;
        boolean result = false;
        synchronized (this)
        {
            int len = directoryList.size();
            int counter = 0;

            while (counter < len)
            {
                rec = directoryList.get(counter);
                if (rec.getDirectoryId().equals(directoryId))
                {
                    result = true;
                    break;
                }
                counter++;
            }
        }
        return result ? rec : null;
    }

    /* getList API */
    public synchronized ArrayList<IpassDirectoryRecord> getDirectoryList()
    {
        // The lock covers only handing out the reference; the caller gets the live list, not a
        // copy.
        return directoryList;
    }

    public String getHotspotFinderUrl()
    {
        return hotspotFinderUrl;
    }

    public String getISEELAlgorithm()
    {
        return iseelAlgorithm;
    }

    public String getISEELKeyVersion()
    {
        return iseelKeyVersion;
    }

    public String getISEELPublicKey()
    {
        return iseelPublicKey;
    }

    public boolean getProfileISEELSupported()
    {
        return iseelSupported;
    }

    public boolean getProfileUSIDEnabled()
    {
        return usidEnabled;
    }

    public synchronized boolean hasForceAutoConnectDirectory()
    {
        // True as soon as one stored record has forced auto-connect; false for an empty list.
        for (IpassDirectoryRecord rec : directoryList)
        {
            if (rec.getForcedAutoConnect())
            {
                return true;
            }
        }

        return false;
    }

    public boolean isAutoConnectAdminCotrolled()
    {
        return autoConnectAdminControlled;
    }


    public boolean isWifiAutoConnectEnabled()
    {
        // Enabled only when an AutoConnect Network element was seen and a wifi entry among them
        // had Enabled="Yes".
        if (isAutoConnectAdminCotrolled())
        {
            return this.autoConnectConfig != null && this.autoConnectConfig.isEnabled();
        }
        return false;
    }

    public boolean showAutoConnectForWiFi()
    {
        // Without any admin AutoConnect entry the option is shown; with one, it is shown only for
        // a wifi entry whose ProvisionerType was Provisioned, so a file listing only non-wifi
        // entries hides it.
        if (isAutoConnectAdminCotrolled())
            return autoConnectConfig != null && autoConnectConfig.isDisplayEnabled();
        else
            return true;
    }
}

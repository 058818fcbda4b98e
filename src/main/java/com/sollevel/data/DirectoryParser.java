/*
 * Parses a network directory XML through XmlConfigParser's event loop and inserts one
 * WifiNetworkHelper row for each WifiEntryPoint element. Start tags reset the per-entry state and
 * capture attributes. End tags store element text in fields, chosen by matching the current
 * element path. Each closed AuthProcedure becomes an EapConfig in authProcedures, keyed by its
 * Name. When a WifiEntryPoint closes, its AuthenticationMethod text is looked up in that map, so
 * an entry only gets EAP data from procedures that closed before it. certificatePath and
 * directoryId are read while parsing, so set them before readXML.
 */
package com.sollevel.data;

import com.sollevel.cert.CertKey;
import com.sollevel.cert.CertificateManager;
import com.sollevel.data.eap.CertificateChecker;
import com.sollevel.data.eap.CredentialNaiFormat;
import com.sollevel.data.eap.CredentialType;
import com.sollevel.data.eap.PlainNaiFormat;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DirectoryParser extends XmlConfigParser
{
    /**
     * These arrays are checked by isCurrentPath against the element currently open. Paths under
     * WifiEntryPoint hold values for one network; paths under AuthProcedureList hold values for
     * one auth procedure.
     */
    private final String[] entryPointPath = { "NetworkDirectory", "WifiEntryPoint" };
    private final String[] broadcastPath =
            { "NetworkDirectory", "WifiEntryPoint", "Broadcast" };
    private final String[] securityPath = { "NetworkDirectory", "WifiEntryPoint", "Security" };
    private final String[] authMethodPath =
            { "NetworkDirectory", "WifiEntryPoint", "AuthenticationMethod" };

    private final String[] prefixPath =
            { "NetworkDirectory", "WifiEntryPoint", "Prefix" };
    private final String[] suffixPath =
            { "NetworkDirectory", "WifiEntryPoint", "Suffix" };

    private final String[] keyValuePath = { "NetworkDirectory", "WifiEntryPoint", "KeyValue" };
    private final String[] inprPath = { "NetworkDirectory", "WifiEntryPoint", "INPR" };
    private final String[] useGatewayUrlPath =
            { "NetworkDirectory", "WifiEntryPoint", "PostConnectURL", "UseGatewayReturnedURL" };
    private final String[] localContentUrlPath =
            { "NetworkDirectory", "WifiEntryPoint", "PostConnectURL", "LocalContentURL" };
    private final String[] ssidMatchPath =
            { "NetworkDirectory", "WifiEntryPoint", "SSIDMatchRegExp" };
    private final String[] wildCardPath =
            { "NetworkDirectory", "WifiEntryPoint", "SSIDMatchRegExp", "WildCardPattern" };

    private final String[] authProcedurePath = { "NetworkDirectory", "AuthProcedureList", "AuthProcedure" };
    private final String[] protocolPath = { "NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null };
    private final String[] accountPath = { "NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null, "AuthMode", "User", "CredentialSource", "Account"};
    private final String[] definedFormatPath = { "NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null, "AuthMode", "User", "OuterTunnel", "DefinedCredentialSource", "Format"};
    private final String[] userSpecifiedPath = { "NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null, "AuthMode", "User", "OuterTunnel", "UserSpecified"};
    private final String[] innerFormatPath = { "NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null, "AuthMode", "User", "InnerTunnel", "DefinedCredentialSource", "Format"};
    private final String[] serverCertPath = { "NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null, "ServerCertificate"};
    private final String[] trustedCaPath = { "NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null, "ServerCertificate", "TrustedCAList", "CA"};
    private final String[] serverNamePath = { "NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null, "ServerCertificate", "ServerNameList", "Name"};

    private final String[] supportedPrefixPath = { "NetworkDirectory", "WifiEntryPoint", "SupportedPrefixList", "SupportedPrefix" };
    private final String[] supportedSuffixPath = { "NetworkDirectory", "WifiEntryPoint", "SupportedSuffixList", "SupportedSuffix" };
    private final String[] commonRateSelectorPath = { "NetworkDirectory", "WifiEntryPoint", "CommonRateSelector" };
    private final String[] iseelEnabledPath = { "NetworkDirectory", "WifiEntryPoint", "ISEELEnabled" };

    /**
     * Values for the current entry, cleared by the WifiEntryPoint start tag and used when that
     * entry closes.
     */
    private String prefix = null;
    private String suffix = null;
    private String ssid = null;
    private String keyValue = null;
    private String security = null;
    private String authMethod = null;
    private String postConnectUrl = null;
    private String localContentUrl = null;
    private String inpr = null;
    /**
     * Stays "true" for any entry without a Broadcast element, because the start tag resets it to
     * this value.
     */
    private String broadcast = "true";

    private boolean ssidMatchFound = false;

    /**
     * Values for the AuthProcedure being parsed, cleared after it closes. When an entry closes,
     * they are also overwritten with that entry's looked-up config before the insert.
     */
    private String protocol = null;
    private PlainNaiFormat innerTunnelFormat = null;
    private CredentialNaiFormat outerTunnelFormat = null;
    private String trustedCAs = null;
    private String serverNames = null;
    private String account = null;
    private String validateCertificate = null;
    private String caFileName = null;
    private String authProcedureName;

    /**
     * Incremented by each readXML call, so all rows inserted in one read share one version; the
     * first read gives 1.
     */
    private int directoryVersion = 0;
    private int recordCount = 0;
    private String directoryId = null;
    private String certificatePath = null;

    /**
     * Maps a procedure Name to its config; a repeated Name replaces the earlier config.
     */
    private HashMap<String, IpassNwRecord.EapConfig> authProcedures = new HashMap<String, IpassNwRecord.EapConfig>();

    /**
     * Built by appending a comma and then the item, so each list starts with an extra comma. The
     * comma is stripped when the entry closes: "A" then "B" gives ",A,B", which becomes "A,B".
     */
    private String supportedPrefixes = "";
    private String supportedSuffixes = "";
    private String commonRateSelector = null;
    private String iseelEnabled = null;

    /**
     * Null until an SSIDMatchRegExp start tag creates the list that WildCardPattern values are
     * added to.
     */
    private List<String> ssidWildCards = null;

    /**
     * Joins several trusted CA or server names into one string, for example "ca1|ca2".
     */
    private char separator = '|';

    private WifiNetworkHelper wifiHelper;

    public DirectoryParser(WifiNetworkHelper helper)
    {
        super();
        wifiHelper = helper;
    }

    /**
     * Skips every leading c and returns the rest: ",,A" gives "A", and ",,," gives "". The
     * caller's string is not modified.
     */
    private String trimLeadingChar(String s, char c)
    {
        StringBuilder builder = new StringBuilder(s);
        int startIdx = 0;
        while (startIdx < builder.length() && builder.charAt(startIdx) == c)
        {
            startIdx++;
        }

        return builder.substring(startIdx, builder.length());
    }

    /**
     * Handles one closing tag. The if/else-if chain stops at the first path that matches, so only
     * one branch runs per tag.
     */
    private void handleEndTag(XmlPullParser xpp) throws IOException
    {
        String tag = xpp.getName();
        if (tag == null)
        {
            return;
        }

        if (isCurrentPath(authProcedurePath))
        {
            boolean isValidate = false;

            // Only the text "true", in any case, turns validation on; a missing attribute or any
            // other value leaves it off.
            if (validateCertificate != null && validateCertificate.equalsIgnoreCase("true"))
            {
                isValidate = true;
            }

            IpassNwRecord.EapConfig eapConfig =
                    new IpassNwRecord.EapConfig(account, protocol, authProcedureName, innerTunnelFormat, outerTunnelFormat, serverNames,
                                                trustedCAs, caFileName, isValidate);

            // determine whether certificate validation should be performed
            if (isValidate)
            {
                // The validate flag is replaced by whether CertificateChecker finds a certificate
                // for the trusted CA list. Validation is kept only when that check succeeds.
                eapConfig.setValidateServerCertificate(CertificateChecker.isCertExist(eapConfig.getTrustedCAList()));
            }

            // The fields are cleared after storing, so the next procedure starts from null rather
            // than inheriting these values. authProcedureName is left as is, because the next
            // AuthProcedure start tag replaces it.
            authProcedures.put(authProcedureName, eapConfig);

            // reset values/names and certs from previous authProcedure list
            protocol = null;
            innerTunnelFormat = null;
            outerTunnelFormat = null;
            caFileName = null;
            serverNames = null;
            trustedCAs = null;
            validateCertificate = null;
            account = null;
        }
        else if (isCurrentPath(definedFormatPath))
        {
            outerTunnelFormat = new CredentialNaiFormat(CredentialType.DEFINED_SOURCE, getText());
        }
        else if (isCurrentPath(userSpecifiedPath))
        {
            outerTunnelFormat = new CredentialNaiFormat(CredentialType.USER_SPECIFIED, getText());
        }
        else if (isCurrentPath(innerFormatPath))
        {
            innerTunnelFormat = new PlainNaiFormat(getText());
        }
        else if (isCurrentPath(trustedCaPath))
        {

            String tmpName = getText();
            // A CA name that is an existing file under certificatePath becomes caFileName, and the
            // last such name wins. Any other name is appended to trustedCAs. For example, an
            // existing "root.pem" and a missing "OtherCA" give caFileName "root.pem" and
            // trustedCAs "OtherCA".
            if ((new File(certificatePath + "/" + tmpName)).exists())
            {
                caFileName = tmpName;
            }
            else
            {
                trustedCAs =
                        (trustedCAs != null) ? new StringBuffer(trustedCAs).append(separator).append(tmpName).toString()
                                : tmpName;
            }
        }
        else if (isCurrentPath(accountPath))
        {
            account = getText();
        }
        else if (isCurrentPath(protocolPath))
        {
            // The protocol is taken from the closing element's name, not from its text.
            protocol = xpp.getName();
        }
        else if (isCurrentPath(prefixPath))
        {
            prefix = getText();
        }
        else if (isCurrentPath(suffixPath))
        {
            suffix = getText();
        }
        else if (isCurrentPath(keyValuePath))
        {
            keyValue = getText();
        }
        else if (isCurrentPath(securityPath))
        {
            security = getText();
        }
        else if (isCurrentPath(authMethodPath))
        {
            authMethod = getText();
        }
        else if (isCurrentPath(localContentUrlPath))
        {
            localContentUrl = getText();
        }
        else if (isCurrentPath(useGatewayUrlPath))
        {
            postConnectUrl = getText();
        }
        else if (isCurrentPath(inprPath))
        {
            inpr = getText();
        }
        else if (isCurrentPath(supportedPrefixPath))
        {
            // Each SupportedPrefix adds ",value", and the leading comma is removed when the entry
            // closes.
            supportedPrefixes = supportedPrefixes + "," + getText();
        }
        else if (isCurrentPath(supportedSuffixPath))
        {
            supportedSuffixes = supportedSuffixes + "," + getText();
        }
        else if (isCurrentPath(commonRateSelectorPath))
        {
            commonRateSelector = getText();
        }
        else if (isCurrentPath(wildCardPath))
        {
            String tmpString = getText();
            // Blank patterns are skipped, and the rest are stored with surrounding whitespace
            // trimmed.
            if (!StringUtils.isNullOrEmpty(tmpString))
            {
                ssidWildCards.add(tmpString.trim());
            }
        }
        else if (isCurrentPath(iseelEnabledPath))
        {
            iseelEnabled = getText();
            iseelEnabled = iseelEnabled.trim();
        }
        else if (isCurrentPath(serverNamePath))
        {
            String tmpName = getText();
            // Names accumulate in document order: "a.com" then "b.com" gives "a.com|b.com".
            serverNames =
                    (serverNames != null) ? new StringBuffer(serverNames).append(separator).append(tmpName).toString()
                            : tmpName;
        }
        else if (isCurrentPath(broadcastPath))
        {
            broadcast = getText();
        }
        else if (isCurrentPath(entryPointPath))
        {
            // The entry's AuthenticationMethod text is the key into authProcedures. On a match,
            // the EAP fields and authMethod itself are replaced by the config's values before the
            // insert.
            IpassNwRecord.EapConfig tmpEapConfig = authProcedures.get(authMethod);
            // Inserted as "true" by default, as "false" when the config turned validation off, and
            // as null together with account when no config matched.
            String validateCert = "true";
            String localPlaceholderCa = "";
            String account;
            boolean certReadFailed = false;

            if (tmpEapConfig != null)
            {
                authMethod = tmpEapConfig.getAuthenticationMethod();
                protocol = tmpEapConfig.getProtocol();
                innerTunnelFormat = tmpEapConfig.getInnerTunnelFormat();
                outerTunnelFormat = tmpEapConfig.getOuterTunnelFormat();
                trustedCAs = tmpEapConfig.getConcatenatedTrustedCAs();
                serverNames = tmpEapConfig.getConcatenatedServerNames();
                if (!tmpEapConfig.getIsValidateServerCertificate())
                {
                    validateCert = "false";
                }
                account = tmpEapConfig.getAccount();

                if (tmpEapConfig.getIsValidateServerCertificate())
                {
                    // A CA file is loaded only when validation is on and caFileName is set, and
                    // its canonical string is stored. An IOException while reading is logged and
                    // leaves the CA empty. A read that returns null instead throws an IOException
                    // out of handleEndTag.
                    String tmpFileName = tmpEapConfig.getCaFileName();
                    if (!StringUtils.isNullOrEmpty(tmpFileName))
                    {
                        CertKey rootCA = null;
                        try
                        {
                            rootCA = CertificateManager.getKey(new File(certificatePath + "/" + tmpFileName));
                        }
                        catch (IOException e)
                        {
                            Logger.i("OM.DirectoryParser", "IOException found: " + e.getMessage());
                            certReadFailed = true;
                        }
                        if (!certReadFailed)
                        {
                            if (rootCA == null)
                            {
                                String errMsg = "certificate " + tmpFileName + " not found";
                                throw new IOException(errMsg);
                            }
                            localPlaceholderCa = rootCA.toCanonicalString();
                        }
                    }
                }
            }
            else
            {
                validateCert = null;
                account = null;
            }

            // Strips the leading comma added during accumulation.
            supportedPrefixes = trimLeadingChar(supportedPrefixes, ',');
            supportedSuffixes = trimLeadingChar(supportedSuffixes, ',');

            String naiOuterTunnel = null;
            String naiInnerTunnel = null;
            String credType = null;

            // Both NAI formats are turned into strings for the insert; credType comes from the
            // outer format's type, and all three stay null when a format is absent.
            if (innerTunnelFormat != null)
            {
                naiInnerTunnel = innerTunnelFormat.getValue();
            }
            if (outerTunnelFormat != null)
            {
                naiOuterTunnel = outerTunnelFormat.getValue();
                credType = outerTunnelFormat.getCredentialType().toString();
            }

            wifiHelper.insert(directoryVersion, ssid, prefix, suffix, authMethod, security, keyValue, directoryId,
                              protocol, naiInnerTunnel, naiOuterTunnel, credType, localPlaceholderCa,
                              validateCert, postConnectUrl, localContentUrl, inpr,
                              supportedPrefixes, supportedSuffixes, commonRateSelector, iseelEnabled, ssidMatchFound,
                              ssidWildCards, broadcast, serverNames, trustedCAs, account);
            // Counts inserted rows for the summary log in readXML.
            recordCount++;
        }

    }

    /**
     * Reacts only to start and end tags, ignores every other event type, and returns true in every
     * case.
     */
    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        String tag = null;
        int eventType = xpp.getEventType();
        switch (eventType)
        {
        case XmlPullParser.START_TAG:
            tag = xpp.getName();
            // Each entry starts from reset values. commonRateSelector is reset to "*", so an entry
            // without a CommonRateSelector element is stored with "*".
            if (tag.equals("WifiEntryPoint"))
            {
                prefix = null;
                suffix = null;
                keyValue = null;
                security = null;
                authMethod = null;
                protocol = null;
                innerTunnelFormat = null;
                outerTunnelFormat = null;
                trustedCAs = null;
                serverNames = null;
                account = null;
                validateCertificate = null;
                localContentUrl = null;
                postConnectUrl = null;
                inpr = null;
                supportedPrefixes = "";
                supportedSuffixes = "";
                commonRateSelector = "*";
                iseelEnabled = null;
                ssidMatchFound = false;
                ssidWildCards = null;
                broadcast = "true";
                caFileName = null;
                if (xpp.getAttributeCount() >= 0)
                {
                    // getAttributeValue returns null when the ssid attribute is absent, so such an
                    // entry is inserted with a null ssid.
                    ssid = xpp.getAttributeValue(null, "ssid");
                }
            }
            else if (isCurrentPath(authProcedurePath))
            {
                // This Name becomes the key in authProcedures when the procedure closes.
                authProcedureName = xpp.getAttributeValue(null, "Name");
            }
            else if (isCurrentPath(serverCertPath))
            {
                // Read at the start tag because the attribute is only available here, while the
                // AuthProcedure close needs it.
                validateCertificate = xpp.getAttributeValue(null, "ValidateCertificate");
            }
            else if (isCurrentPath(ssidMatchPath))
            {
                // The mere presence of SSIDMatchRegExp sets the flag. A fresh list is created for
                // each entry that has one.
                ssidMatchFound = true;
                ssidWildCards = new ArrayList<String>();
            }
            break;

        case XmlPullParser.END_TAG:
            handleEndTag(xpp);
            break;
        }
        return true;
    }

    /**
     * Bumps the version and resets the count, then parses. An IOException is logged and rethrown,
     * while other exceptions are logged and swallowed. After a swallowed exception the summary
     * still logs the rows inserted before the failure.
     */
    @Override
    public void readXML(InputStream is) throws IOException
    {
        directoryVersion++;
        recordCount = 0;
        try
        {
            super.readXML(is);
        }
        catch (IOException e)
        {
            Logger.e("OM.DirectoryParser", e.getMessage());
            throw e;
        }
        catch (Exception e)
        {
            Logger.e("OM.DirectoryParser", e.getMessage());
        }
        Logger.i("OM.DirectoryParser", String.format("loaded %d records", recordCount));
    }

    /**
     * Directory that TrustedCA names and CA file names are resolved against during parsing.
     */
    public void setCertificatePath(String certificatePath)
    {
        this.certificatePath = certificatePath;
    }

    /**
     * Stored with every row that this parser inserts.
     */
    public void setDirectoryID(String directoryID)
    {
        directoryId = directoryID;
    }
}

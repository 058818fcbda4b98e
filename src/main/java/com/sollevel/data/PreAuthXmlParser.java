/*
 * Parses the PreAuthV2 policy XML into Condition summaries keyed by id and Network reports keyed
 * by name. Each network holds a list of action profiles. Parsing depends on element order: a
 * Network start tag sets currentNetwork, each Action under it creates a Profile attached to that
 * network, Execute fills that action's contact, and the closing PassCriteria text becomes the
 * action's name. The root PreAuth element yields a VersionInfo only when id, delimiter and version
 * are all present. getVersion runs a throwaway parser over the file found at one location and
 * turns that version into a query fragment.
 */
package com.sollevel.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import app.data.Profile;
import app.data.Report;
import app.data.Summary;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;
import com.sollevel.util.VersionInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class  PreAuthXmlParser extends XmlConfigParser {
    private static final String TAG = "OM.PreAuthXml";

    /**
     * File name and extension pair passed to Config.findConfigFile when locating the policy.
     */
    public static final PolicyFileName preAuthFileType = new PolicyFileName("PreAuthV2", "XML");

    String[] preAuthPath = new String[] {"PreAuth", "Network", "Actions", "Action", "PassCriteria"};

    VersionInfo versionInfo = null;

    /* Policy parameters we're interested in */
    Summary currentCondition = null;
    /**
     * Keyed by Condition id. A later Condition with the same id replaces the earlier one.
     */
    HashMap<String, Summary> conditions = new HashMap<String, Summary>();

    /**
     * Keyed by Network name. A network is stored only when an Action starts inside it, so a
     * Network with no Action never appears here.
     */
    HashMap<String, Report> networks = new HashMap<String, Report>();

    Profile currentAction = null;
    Report currentNetwork = null;

    /**
     * Case-insensitive, so "YES" and "yes" both give true; null, empty or any other text gives
     * false.
     */
    private boolean isYes(String str) {
        if (!StringUtils.isNullOrEmpty(str) && str.equalsIgnoreCase("Yes")) {
            return true;
        }
        return false;
    }


    /**
     * Returns "" when no file is found at the location, when reading throws, or when no usable
     * version was parsed. Otherwise it prefixes the VersionInfo string, so a string "X" yields
     * "&preauth=X".
     */
    public static String getVersion(Context context, Config.EnumFileLocation location) {
        PreAuthXmlParser parser = new PreAuthXmlParser();
        Config.EnumFileLocation[] files = { location };
        FileInputStream fis = null;
        File f = Config.getInstance(context).findConfigFile(files, preAuthFileType);
        if (f != null) {
            try {
                fis = new FileInputStream(f);
                parser.readXML(fis);
            } catch (Exception e) {
                Logger.error(TAG, "Could not find file... to load version");
            } finally {
                Config.close(fis);
            }
        }

        // Stays null unless the PreAuth start tag carried all three version attributes, so a
        // failed read falls through to the empty result.
        VersionInfo returnObject = parser.versionInfo;

        String version = "";

        if (returnObject != null)
            version = returnObject.getString();

        if (StringUtils.isNullOrEmpty(version))
            return "";

        return "&" + "preauth" + "=" + version;
    }

    public void parseVersionInfo(XmlPullParser parser) {
        String id = parser.getAttributeValue(null, "id");
        String delimiter = parser.getAttributeValue(null, "delimiter");
        String version = parser.getAttributeValue(null, "version");

        // All three attributes must be non-empty. A partial set is ignored and versionInfo keeps
        // whatever it held before.
        if (!(StringUtils.isNullOrEmpty(id) || StringUtils.isNullOrEmpty(delimiter) || StringUtils.isNullOrEmpty(version))) {
            versionInfo = new VersionInfo(id, delimiter, version);
        }
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
        // Read before the switch but used only for START_TAG, where the pull parser supplies the
        // element name.
        String tagName = parser.getName();
        switch (parser.getEventType()) {
        case XmlPullParser.START_TAG:
            if (tagName.equals("PreAuth")) {
                parseVersionInfo(parser);
            } else if (tagName.equals("Condition")) {
                // Conditions do not depend on the current network; each goes straight into the
                // conditions map under its id attribute.
                currentCondition = new Summary();
                currentCondition.label = StringUtils.null2Empty(parser.getAttributeValue("", "id"));
                currentCondition.secondary = StringUtils.null2Empty(parser.getAttributeValue("", "state"));
                currentCondition.primary = StringUtils.null2Empty(parser.getAttributeValue("", "type"));
                currentCondition.tertiary = StringUtils.null2Empty(parser.getAttributeValue("", "value"));
                currentCondition.quaternary = StringUtils.null2Empty(parser.getAttributeValue("", "path"));
                conditions.put(currentCondition.label, currentCondition);
            } else if (tagName.equals("Network")) {
                currentNetwork = new Report();
                currentNetwork.note = StringUtils.null2Empty(parser.getAttributeValue("", "name"));
                currentNetwork.title = StringUtils.null2Empty(parser.getAttributeValue("", "matchType"));
                currentNetwork.enabled = isYes(StringUtils.null2Empty(parser.getAttributeValue("", "followHTMLRedirect")));
                currentNetwork.message = StringUtils.null2Empty(parser.getAttributeValue("", "userAgent"));
            } else if (tagName.equals("Action")) {
                // Needs a preceding Network start tag: before the first Network, currentNetwork is
                // null and this line throws. Re-putting the network on every Action stores the
                // same object under the same key.
                currentAction = new Profile();
                currentNetwork.contacts.add(currentAction);
                networks.put(currentNetwork.note, currentNetwork);
            } else if (tagName.compareTo("Execute") == 0) {
                // Writes into the contact of the most recent Action, so Execute must follow an
                // Action. A second Execute in one Action overwrites the first.
                currentAction.contact.command = StringUtils.null2Empty(parser.getAttributeValue("", "command"));
                currentAction.contact.value = StringUtils.null2Empty(parser.getAttributeValue("", "value"));
                currentAction.contact.nextCommand = StringUtils.null2Empty(parser.getAttributeValue("", "nextCommand"));
            }
            break;
        case XmlPullParser.TEXT:
            break;
        case XmlPullParser.END_TAG: {
            // The full-path check means only PassCriteria under PreAuth/Network/Actions/Action
            // names an action. The name goes to the most recent Action.
            if (isCurrentPath(preAuthPath)) {
                currentAction.name = StringUtils.null2Empty(getText());
            }
            break;
        }
        // These event types need no handling; processXml returns true for every event.
        case XmlPullParser.CDSECT:
        case XmlPullParser.START_DOCUMENT:
        case XmlPullParser.END_DOCUMENT:
        case XmlPullParser.ENTITY_REF:
        case XmlPullParser.IGNORABLE_WHITESPACE:
        case XmlPullParser.COMMENT:
        case XmlPullParser.DOCDECL:
        case XmlPullParser.PROCESSING_INSTRUCTION:
        default:
            break;
        }
        return true;
    }
}

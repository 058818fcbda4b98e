/*
 * Reads Contract.xml from a directory and reports what it finds to a ContractCallback while the
 * XML is streamed. When the Contract element opens, its id, delimiter and version attributes are
 * joined into one contract id. When Contract/RateSelector closes, its text picks a time or volume
 * rate type. load() opens the file only if it exists and hands the stream to the inherited
 * readXML. processXml is the per-event hook that XmlConfigParser calls.
 */
package com.sollevel.data;

import com.sollevel.util.Constants;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContractXmlParser extends XmlConfigParser {
    /**
     * Concatenated directly with "Contract.xml", so it must end with a path separator: "conf/"
     * gives "conf/Contract.xml", but "conf" gives "confContract.xml".
     */
    private String contractDir = "";

    public ContractXmlParser(String contractDir, ContractCallback callback) {
        this.callback = callback;
        this.contractDir = contractDir;
    }

    public interface ContractCallback {
        void setContractId(String id);

        void setPreferedRateSelectionType(Constants.EnumAccessRateType type);
    }

    /**
     * Element paths from the document root, matched by isCurrentPath. Contract attributes are read
     * on the opening tag, while RateSelector text is read only on its closing tag.
     */
    private static final String[] contractPath = new String[] { "Contract" };
    private static final String[] rateSelectorPath = new String[] { "Contract", "RateSelector" };

    private ContractCallback callback;

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
        switch (parser.getEventType()) {
        case (XmlPullParser.START_TAG):
            if (isCurrentPath(contractPath)) {
                // Absent attributes come back null and become empty strings before joining. The
                // callback fires if at least one is non-empty: id "C1", delimiter "." and version
                // "2" give "C1.2", and version "2" alone gives "2".
                String contractID = parser.getAttributeValue(null, "id");
                String separator = parser.getAttributeValue(null, "delimiter");
                String version = parser.getAttributeValue(null, "version");

                // just work with exists ones
                if (!StringUtils.isNullOrEmpty(contractID) || !StringUtils.isNullOrEmpty(separator)
                        || !StringUtils.isNullOrEmpty(version))
                    callback.setContractId((contractID == null ? "" : contractID) + (separator == null ? "" : separator)
                            + (version == null ? "" : version));
            }
            break;
        case (XmlPullParser.TEXT):
            break;
        case (XmlPullParser.END_TAG):
            if (isCurrentPath(rateSelectorPath)) {
                String rateType = getText();

                // Only the exact strings "T" and "V" select a rate type; any other text, such as
                // "t" or " T", makes no callback call.
                if (rateType.compareTo("T") == 0) {
                    callback.setPreferedRateSelectionType(Constants.EnumAccessRateType.Time);
                } else if (rateType.compareTo("V") == 0) {
                    callback.setPreferedRateSelectionType(Constants.EnumAccessRateType.Volume);
                }
            }
            break;
        }
        return true;
    }

    private static final String TAG = "OM.ContractXml";

    public void load() {
        FileInputStream fis = null;
        try {
            File file = new File(contractDir + "Contract.xml");
            // An absent file is skipped without any log entry. Exceptions from opening or parsing
            // are caught and logged here.
            if (file.exists()) {
                fis = new FileInputStream(file);
                readXML(fis);
            }
        } catch (Exception e) {
            Logger.error(TAG, String.format("%s does not exist", "Contract.xml"));
        } finally {
            // Runs whether or not the stream was opened, so fis may still be null at this point.
            Config.close(fis);
        }
    }
}

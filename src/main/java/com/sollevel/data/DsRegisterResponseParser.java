/*
 * Collects the text of the status, errMsg and errCode children of a dsRegisterResponse document
 * into three strings exposed by getters. Each value is captured when its element closes. An
 * element that never appears leaves its field at the initial empty string, and a repeated element
 * overwrites the earlier value.
 */
package com.sollevel.data;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DsRegisterResponseParser extends XmlConfigParser {

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
        switch (parser.getEventType()) {
        case (XmlPullParser.START_TAG):
            break;
        case (XmlPullParser.TEXT):
            break;
        case (XmlPullParser.END_TAG):
            if (isCurrentPath(statusPath)) {
                responseStatus = getText();
            } else if (isCurrentPath(errMsgPath)) {
                responseErrMsg = getText();
            } else if (isCurrentPath(errCodePath)) {
                responseErrCode = getText();
            }
            break;
        }
        return true;
    }

    /**
     * Full paths from the root, so an element of the same name nested anywhere else is ignored.
     */
    private final String[] statusPath = new String[] { "dsRegisterResponse", "status" };
    private final String[] errMsgPath = new String[] { "dsRegisterResponse", "errMsg" };
    private final String[] errCodePath = new String[] { "dsRegisterResponse", "errCode" };

    /**
     * Start empty, so a getter called before parsing, or for an element the response lacks,
     * returns "".
     */
    private String responseStatus = "";
    private String responseErrMsg = "";
    private String responseErrCode = "";

    public String getResponseErrCode() {
        return responseErrCode;
    }

    public String getResponseErrMsg() {
        return responseErrMsg;
    }

    public String getResponseStatus() {
        return responseStatus;
    }
}

/*
 * Pulls gateway data out of portal HTTP responses: WISPr gateway parameters through
 * GisMessageParser, PreLogin and captcha replies through their own parsers, and a redirect target
 * from the Location header or a meta refresh tag. Each lookup builds a fresh parser, so calls
 * share no parse state; only logTag, fixed at construction, is shared and used as the logging tag.
 */
package com.sollevel.auth.gis.message;

import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GisUtil {
    private String logTag = "OM.GisUtil";

    public GisUtil(String logTag) {
        this.logTag = logTag;
    }

    /**
     * Collects each "<meta ... >" element, matched without regard to case; a "<meta" with no later
     * '>' is dropped.
     */
    ArrayList<String> findMetaElements(String text) {

        ArrayList<String> metaElements = new ArrayList<String>();
        String tmpStr = text.toLowerCase();
        int offset = 0, endoffset = 0;

        // Searching resumes one character past the last match, so "<META a><meta b>" yields both
        // elements and the loop cannot stall.
        while ((offset = tmpStr.indexOf("<meta", offset)) != -1) {
            if ((endoffset = tmpStr.indexOf(">", offset)) != -1) {
                // Offsets found in the lowercased copy slice the original text, so URLs keep their
                // case.
                String element = text.substring(offset, endoffset + 1);
                ConnectionLog.info(logTag, new Object[] { "element: " + element });
                metaElements.add(element);
            }
            offset++;
        }

        return metaElements;
    }

    /**
     * Returns the text from the opening WISPAccessGatewayParam tag through its closing tag, or an
     * empty string when either tag is missing.
     */
    public String extractWISPrTags(String responseMessage) {
        if (StringUtils.isNullOrEmpty(responseMessage)) {
            return "";
        }
        // Try extracting the WISPr message from the response message.
        GisMessageParser messageParser = new GisMessageParser();
        
        String strMsg = messageParser.extractGISSection(responseMessage);

        return strMsg;
    }

    public PreLoginMessage getCGInfo(String responseMessage) {
        // a non-empty message without PreLogin tags is rejected; null or empty input still goes to the parser
        if (!StringUtils.isNullOrEmpty(responseMessage)
                && !responseMessage.contains("<PreLogin>") && !responseMessage.contains("<PreLoginStatusReply>")) {
            return null;
        }
        
        // Try extracting the Prelogin message from the response message.
        PreLoginParser parser = new PreLoginParser();
        PreLoginMessage cgMessage = null;
        // Null is returned unless the parser reports a complete message.
        if (parser.parse(responseMessage)) {
            cgMessage = parser.GetCGMessage();
        }

        return cgMessage;
    }

    public CaptchaMessage getGCInfo(String responseMessage) {
        // Try extracting the captcha message from the response message.
        CaptchaLookupParser parser = new CaptchaLookupParser();
        // Missing reply tags are only logged; parsing is still attempted and decides the result.
        if (!parser.isCaptchaAvailable(responseMessage)) {
            ConnectionLog.error(logTag, "Captcha reply tags not present!");
        }
        CaptchaMessage captchaMessage = null;
        if (parser.parse(responseMessage)) {
            captchaMessage = parser.getGCMessage();
        }
        return captchaMessage;
    }

    public GisMessage getGISInfo(String responseMessage) {
        // Try extracting the WISPr message from the response message.
        GisMessageParser messageParser = new GisMessageParser();
        GisMessage gisMessage = null;
        // Parse succeeds only when the closing WISPAccessGatewayParam tag is reached after the
        // first child element closes; otherwise null.
        if (messageParser.parse(responseMessage)) {
            gisMessage = messageParser.getGISMessage();
        }
        return gisMessage;
    }

    public String getLocationRedirectURL(HttpResponse response) {
        String hdrKey = null;
        String hdrValue = null;

        Map<String, List<String>> headers = response.getHeaderFields();

        // Get the hdrKey in case they sent it back with different case
        for (String key : headers.keySet()) {
            // Header names may arrive in any case, so the actual key is found before the map
            // lookup.
            if (key.compareToIgnoreCase("location") == 0) {
                hdrKey = key;
                break;
            }
        }

        if (hdrKey == null) {
            hdrKey = "location";
        }

        // With no matching key this falls back to the literal "location" and usually finds
        // nothing, giving null.
        List<String> locationList = headers.get(hdrKey);
        if (locationList == null || locationList.size() == 0) {
            return null;
        }

        for (String key : locationList) {
            ConnectionLog.logDiagInfoEx(logTag, "redirect URL: ", key);
        }

        // Every value is logged, but only the first is used.
        hdrValue = locationList.get(0);

        if (hdrValue != null) {
            ConnectionLog.logDiagInfoEx(logTag, "found location redirect URL: ", hdrValue);
        }

        return hdrValue;
    }

    public String getMetaRefreshUrl(String responseBody) {
        if (responseBody != null) {
            // check if we have meta refresh
            ArrayList<String> metaElements = findMetaElements(responseBody);
            // The first meta element that holds a refresh URL wins.
            for (String me : metaElements) {
                String url = getUrl(me);
                if (url != null) {
                    return url;
                }
            }
        }
        return null;
    }

    public String getMetarefreshURL(String responseBody) {
        String metaRefreshUrl = getMetaRefreshUrl(responseBody);
        if (metaRefreshUrl != null) {
            ConnectionLog.logDiagInfoEx(logTag, "found metarefresh URL: ", metaRefreshUrl);
        }
        return metaRefreshUrl;
    }

    public String getRedirectURL(HttpResponse response) {
        // perform below steps to extract redirect URL
        // 1) get the "location" header , if it is present, that will be the redirect URL
        // 2) get the "meta refresh" section from meta header only if the "location" is not present
        String urlToFetch = getLocationRedirectURL(response);
        // The Location header takes priority; the body is searched only when it is null or empty,
        // and the result may still be null.
        if (StringUtils.isNullOrEmpty(urlToFetch)) {
            ConnectionLog.logDiagInfoEx(logTag, "Location redirect url not found, checking for metarefresh Url");
            urlToFetch = getMetarefreshURL(response.getResponseBody());
        }
        if (StringUtils.isNullOrEmpty(urlToFetch)) {
            ConnectionLog.logDiagInfoEx(logTag, "Metarefresh Url not found");
        }
        return urlToFetch;
    }

    public String getUrl(String meta) {
        String tmpStr = null;
        int offset, endoffset = 0;
        String urlString = null;

        tmpStr = meta.toLowerCase();
        if ((tmpStr.contains("http-equiv")) && tmpStr.contains("refresh") && tmpStr.contains("content")) {
            if ((offset = tmpStr.indexOf("url=")) != -1) {
                // next double-quote
                if ((endoffset = tmpStr.indexOf("\"", offset)) == -1) {
                    // Without a closing double quote the value ends at the tag's '>' instead.
                    endoffset = tmpStr.indexOf(">", offset);
                }
                if (endoffset != -1) {
                    // a URL in single quotes loses them
                    urlString = meta.substring(offset + 4, endoffset).replaceAll("^'(.*)'$", "$1");
                    ConnectionLog.info(logTag, new Object[] { "found meta refresh url:" + urlString });
                    return urlString;
                }
            }
        }
        return null;
    }

}

package com.sollevel.auth.fhis.redirect;

import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FhisUtil {

    public FhisUtil() {
        
    }

    /**
     * Collects every "<meta" element up to its first '>', in document order; a tag with no closing
     * '>' is left out. Throws on a null body.
     */
    ArrayList<String> getMetaTags(String responseBody) {
        ArrayList<String> metaElements = new ArrayList<String>();
        // Search runs on a lowercased copy so "<META" matches too, but the substring is cut from
        // the original so URL case is kept; this relies on lowercasing keeping the length.
        String resp = responseBody.toLowerCase();

        int pos1 = 0;
        int metaTagLen = "<meta".length();
        while ((pos1 = resp.indexOf("<meta", pos1)) != -1) {
            // Look for the first > following <meta
            int pos2 = resp.indexOf(">", pos1);

            if (pos2 != -1) {
                // include '>', therefore +1
                String element = responseBody.substring(pos1, pos2 + 1);
                ConnectionLog.info("OM.FHISUtil", "element: " + element);
                metaElements.add(element);
            }
            // Steps past the found "<meta" so the next search starts after it; without this the
            // loop would find the same tag forever.
            pos1 = pos1 + metaTagLen;
        }
        return metaElements;
    }

    /**
     * Checks for regex match in html Body (http response body)
     * @param rPattern pattern to look for in responseBody
     * @return true if found, else false
     */
    public boolean foundRegexMatch(String data, String rPattern) {
        // The pattern is compiled on every call, and an invalid pattern throws
        // PatternSyntaxException. find() matches anywhere in the data, not the whole string.
        Pattern pattern = Pattern.compile(rPattern);
        Matcher matcher = pattern.matcher(data);
        return matcher.find();
    }

    /*
     * Looks for Location redirect URL in HTTP header. Or, if not found, looks
     * for in meta tabs as well.
     * @return the redirect URL found in either the HTTP header or the HTML
     * body.
     */
    public String getHeaderORMetaRefreshURL(HttpResponse response) {

        // The Location header wins; the meta refresh tag is only read when there is no Location
        // value or it is empty. Null is returned when neither is found.
        String url = getLocationRedirectURL(response); // searches through HTTP header
        if (StringUtils.isNullOrEmpty(url)) {
           ConnectionLog.logDiagInfoEx("OM.FHISUtil", "Location redirect url not found, checking for metarefresh Url");
           url = getMetarefreshURL(response.getResponseBody()); // searches through HTML
        }
        if (StringUtils.isNullOrEmpty(url)) {
            ConnectionLog.logDiagInfoEx("OM.FHISUtil", "Metarefresh Url not found");
        }
        return url;
    }

    /*
     *  Looks for 'Location' redirect URL in HTTP header 
     */
    public String getLocationRedirectURL(HttpResponse httpResp) {
        String redirectURL = null;
        Map<String, List<String>> headers = httpResp.getHeaderFields();

        // Header field names are case insensitive. So, get them in case insensitive manner
        Iterator<String> i = headers.keySet().iterator();
        String locKey = "location";
        while (i.hasNext()) {
            String hdrName = i.next();
            // Header names are compared ignoring case, and the map's own spelling is then used for
            // the lookup, since the map itself is case sensitive.
            if (hdrName.compareToIgnoreCase(locKey) == 0) {
                locKey = hdrName; // get the case sensitive key string.
                break;
            }
        }
        // If no name matched, the lookup uses "location" as written and gives null when absent.
        List<String> redirectURLs = headers.get(locKey);

        if (redirectURLs != null && redirectURLs.size() != 0) {
            i = redirectURLs.iterator();
            while (i.hasNext()) {
                String url = i.next();
                 ConnectionLog.logDiagInfoEx("OM.FHISUtil","redirect URL: ", url);
            }
            // Only the first one is returned.
            redirectURL = redirectURLs.get(0);
            if (redirectURL != null) {
                ConnectionLog.logDiagInfoEx("OM.FHISUtil","found location redirect URL: ", redirectURL);
            }
        }

        return redirectURL;

    }

    /*
     * Looks for meta refresh URL in HTML body.
     */
    public String getMetaRefreshUrl(String responseBody) {
        String url = null;
        if (responseBody != null) {
            ArrayList<String> mTags = getMetaTags(responseBody);
            for (String tag : mTags) {
                url = getUrl(tag);
                if (url != null) {
                    break;
                }

            }

        }

        return url;
    }

    /*
     *  Gets the meta refresh 'url' from the body. This will contain the redirect URL.
     */
    public String getMetarefreshURL(String responseBody) {
        String metarefreshURL = null;

        metarefreshURL = getMetaRefreshUrl(responseBody);
        if (metarefreshURL != null) {
            ConnectionLog.logDiagInfoEx("OM.FHISUtil","found metarefresh URL: ", metarefreshURL);
        }
        return metarefreshURL;
    }

    /**
     * The first non-empty regex that matches the body decides the action, so the iteration order
     * of the set picks the winner when several match. Null is returned when nothing matches.
     */
    public RegexActionMatch getRegexActionMatch(FhisData fhisData, String responseBody) {
        RegexActionMatch match = null;
        if (fhisData != null) {
            Set<String> regexKeys = fhisData.getRegexList();
            if (regexKeys != null) {
                for (String regex : regexKeys) {
                    if (regex.isEmpty()) {
                        continue;
                    }
                    if (foundRegexMatch(responseBody, regex)) {
                        String actionId = fhisData.getActionId(regex);
                        match = new RegexActionMatch(regex, actionId);
                        break;
                    }
                }
            }
        }

        return match;
    }

    public class RegexActionMatch {

        private String regex;
        private String actionId;

        public RegexActionMatch(String regex, String actionId) {
            this.regex = regex;
            this.actionId = actionId;
        }

        public String getActionId() {
            return actionId;
        }

        public String getRegex() {
            return regex;
        }
    }

    /* Sample tag
     * <meta http-equiv="refresh" content="0;url=...">
     */
    public String getUrl(String metaElement) {
        String url = null;
        // Keyword tests run on lowercase text, while the URL is cut from the original element at
        // the same offsets.
        String element = metaElement.toLowerCase();

        // This may not give the right refresh because the content param can be in any order.
        // need to look into this more....
        if (element.contains("http-equiv") &&
                element.contains("refresh") && element.contains("content")) {
            // get the url
            int pos1 = element.indexOf("url=");
            if (pos1 != -1) {
                int pos2 = element.indexOf("\"", pos1); // find quote following "url="
                if (pos2 == -1) {
                    pos2 = element.indexOf(">", pos1); // find >
                }
                if (pos2 != -1) {
                    // add "url=" to begin index; a URL in single quotes loses them
                    url = metaElement.substring(pos1 + "url=".length(), pos2).replaceAll("^'(.*)'$", "$1");
                    ConnectionLog.info("OM.FHISUtil", "found meta refresh url:" + url);
                }
            }
        }
        return url;
    }
}

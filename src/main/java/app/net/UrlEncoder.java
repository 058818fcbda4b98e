/*
 * Re-encodes a URL's query and fragment as UTF-8 percent-encoded text and keeps the path as given.
 * encodeUrl splits the string at the first "?" and the last "#", then passes the query to
 * encodeQuery, which groups it into name/value entries. Each name, each value and the fragment go
 * through normalizeParam, which decodes before it encodes, so text that is already encoded is not
 * encoded twice. In the query, plus signs become "%20", and any spaces left in the path become
 * "%20".
 */
package app.net;

import com.sollevel.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Encodes the query and fragment of a URL string into a valid ASCII string.
 * It does the following: 
 *   - decode each parameter first, so already encoded values are not encoded twice.
 *   - encode the parameters and join back to string.
 */
public class UrlEncoder {
    /**
     * One query entry; a null value means the entry had no "=" and is written back without one.
     */
    private class Param {
      String name;
      String value;
    }
    
    /**
     * Decodes and then encodes with UTF-8: "a%20b" decodes to "a b" and encodes to "a+b", the same
     * result plain "a b" gives. If decoding fails, for example on a stray "%", the raw text is
     * encoded instead, so that "%" becomes "%25".
     */
    private String normalizeParam(String param) {
      try {
          param = URLDecoder.decode(param, "UTF-8");
      } catch (Exception e) {
      }
      
      // encode
      try {
          param = URLEncoder.encode(param, "UTF-8");
      } catch (UnsupportedEncodingException e) {
          Logger.e("IPassURLEncoder", e.getMessage().toString());
      }
      
      return param;
    }

    private String encodeQuery(String query) {
        StringBuilder encodedQuery = new StringBuilder();
        int index = 0;
        String[] params = query.split("&");
        // Integer keys taken from index keep insertion order, which sets the order of the output.
        Map<Integer, Param> paramMap = new LinkedHashMap<Integer, Param>();
        
        // Pieces without "=" are joined back onto the previous entry's value with "&", so
        // "a=1&b&c=2" yields a="1&b" and c="2", and that "&" is later encoded as "%26".
        for (int i = 0; i < params.length; i++) {
            if (params[i].indexOf("=") == -1) {
                if (index > 0) {
                    Param pm = paramMap.get(--index);
                    pm.value = pm.value + "&" + params[i];
                    paramMap.put(index, pm);
                    index++;
                    continue;
                }else {
                    // A leading piece with no "=" becomes a name-only entry.
                    Param pm = new Param();
                    pm.name = params[i];
                    pm.value = null;
                    paramMap.put(index++, pm);
                    continue;
                }
            }else {
                String[] nvPairs = params[i].split("=");
                // A piece such as "a=" gets an empty value and is written back as "a=".
                String value = nvPairs.length > 1 ? nvPairs[1] : "";
                Param pm = new Param();
                pm.name = nvPairs[0];
                pm.value = value;
                paramMap.put(index++, pm);
            }
        }
        
        Set<Entry<Integer, Param>> paramArr = paramMap.entrySet();
        Iterator<Entry<Integer, Param>> it = paramArr.iterator();
        while (it.hasNext()) {
            // A failure on one entry skips only that entry; the rest are still written.
            try{
                Entry<Integer, Param> entry = it.next();
                String param = entry.getValue().name;
                param = normalizeParam(param);
                
                String value = null;
                if (entry.getValue().value != null) {
                    value = entry.getValue().value;
                    value = normalizeParam(value);
                }

                // The separator goes before every entry except the first one written.
                if (encodedQuery.length() != 0) param = "&" + param;
                
                encodedQuery.append(param);
                if (value != null)
                    encodedQuery.append("=" + value);
            }
            catch(Exception e) {
                //encode failed, skip processing
                Logger.e("IPassURLEncoder", e.getMessage().toString());
            }
        }
        
        return encodedQuery.toString();
    }
    
    /*
     * http://hostname.example/serv1?p1=v1&p1=v2#p2
     *         Url                           query                fragment
     */
    public String encodeUrl(String url) {
        // Split url into path, query string and fragment; encode query and fragment
        StringBuilder encodedUrl = new StringBuilder();
        String ret = "";

        try {
            int separator = url.indexOf("?");
            int fragIndex = url.lastIndexOf("#");

            String query = null;
            String fragment = null;
            // The "> 0" checks mean a "?" or "#" at position 0 is not treated as a separator. If
            // "#" comes before "?", substring throws and ret stays empty.
            if (separator > 0 && fragIndex > 0) {
                query = url.substring(separator + 1, fragIndex);
                fragment = url.substring(fragIndex + 1);
                url = url.substring(0, separator);
            } else if (separator > 0) {
                query = url.substring(separator + 1);
                url = url.substring(0, separator);
            } else if (fragIndex > 0) {
                fragment = url.substring(fragIndex + 1);
                url = url.substring(0, fragIndex);
            }
            encodedUrl.append(url);

            if (query != null) {
                query = encodeQuery(query);
                // Turns the "+" that URLEncoder writes for spaces into "%20".
                query = query != null ? query.replaceAll("\\+", "%20") : query;
                encodedUrl.append("?" + query);
            }
            if (fragment != null) {
                fragment = normalizeParam(fragment);
                encodedUrl.append("#" + fragment);
            }
            
            ret = encodedUrl.toString();
            ret = ret.replaceAll(" ", "%20");
        } catch (Exception e) {
            Logger.e("IPassURLEncoder", e.getMessage().toString());
        }
        return ret;
    }
}

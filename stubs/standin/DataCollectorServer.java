/*
 * Stand-in for the data collector (SQM and Demeter uploads, iSEEL key check), on 127.0.0.1. Each
 * POST under /sqm/ (client, connection, connectionquality, fhis, falsepositive) with an XML body is
 * stored under its path and answered 200; other methods get 405 and a body that is not XML 400.
 * POST /iseelverification (an authenticationRequest with the iSEEL NAI and encrypted password),
 * kept the same way, answers an iSeelResponse with responseCode 50 when they undo (as libIpSpap
 * made them, see iseelMatches) to the account setIseelAccount gave, else 3.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataCollectorServer extends LocalHttpServer {

    private final Map<String, List<String>> uploads = new ConcurrentHashMap<String, List<String>>();
    private volatile String[] iseelAccount;

    public DataCollectorServer() {
        route("/sqm/", new Handler() {
            public void handle(HttpExchange exchange) throws Exception {
                store(exchange);
            }
        });
        route("/iseelverification", new Handler() {
            public void handle(HttpExchange exchange) throws Exception {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    send(exchange, 405, "text/plain", "POST only");
                    return;
                }
                String body = new String(readBody(exchange), "UTF-8");
                String[] a = iseelAccount;
                keep("/iseelverification", body);
                boolean valid = a != null && iseelMatches(a[0], a[1], a[2], a[3], element(body, "nai"), element(body, "password"));
                send(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<iSeelResponse><responseCode>"
                        + (valid ? 50 : 3) + "</responseCode></iSeelResponse>");
            }
        });
        start();
    }

    /** The bodies stored under a path such as "/sqm/connectionquality" or "/iseelverification", oldest first. */
    public List<String> getUploads(String path) {
        List<String> list = uploads.get(path);
        if (list == null) {
            return Collections.<String>emptyList();
        }
        synchronized (list) {
            return new ArrayList<String>(list);
        }
    }

    /** The account (user, plain password) whose iSEEL credentials under that key the key check accepts. */
    public void setIseelAccount(String keyVersion, String publicKey, String user, String password) {
        iseelAccount = new String[] {keyVersion, publicKey, user, password};
    }

    /**
     * Whether an iSEEL NAI (key version, algorithm, the cipher's tail, ecc, 3-char counter, "/",
     * the user) and encrypted password (the cipher's head) are user's with password: the cipher
     * (2n hex digits of the password XORed with IpSpap.c's key stream, then the stream's 16-digit
     * digest) is undone for the split of tail and ecc whose digest matches.
     */
    static boolean iseelMatches(String keyVersion, String publicKey, String user, String password, String nai, String encrypted) {
        int slash = nai == null ? -1 : nai.indexOf('/');
        if (encrypted == null || slash <= keyVersion.length() || !nai.startsWith(keyVersion) || !user.equals(nai.substring(slash + 1))) {
            return false;
        }
        String algorithm = nai.substring(keyVersion.length(), keyVersion.length() + 1);
        String rest = nai.substring(keyVersion.length() + 1, slash);
        for (int split = 1; split <= rest.length() - 3; split++) {
            String cipher = encrypted + rest.substring(0, split);
            int n = (cipher.length() - 16) / 2;
            if (n < 0 || cipher.length() != 2 * n + 16 || encrypted.length() != Math.max(15, n)) {
                continue;
            }
            long h = 0xcbf29ce484222325L;
            for (String input : new String[] {algorithm, publicKey, rest.substring(split, rest.length() - 3), rest.substring(rest.length() - 3)}) {
                h = ActivationServicesServer.mix(h, input);
            }
            byte[] plain = new byte[n];
            try {
                for (int i = 0; i < n; i++) {
                    h = (h ^ i) * 0x100000001b3L;
                    plain[i] = (byte) (Integer.parseInt(cipher.substring(2 * i, 2 * i + 2), 16) ^ (h >>> 56));
                }
            } catch (NumberFormatException e) {
                continue;
            }
            if (String.format("%016x", h).equals(cipher.substring(2 * n))) {
                return password.equals(new String(plain, StandardCharsets.UTF_8));
            }
        }
        return false;
    }

    /** The text of the first element name in xml, out of its CDATA section(s). */
    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).replaceAll("<!\\[CDATA\\[|\\]\\]>", "") : null;
    }

    private void store(HttpExchange exchange) throws Exception {
        String body = new String(readBody(exchange), "UTF-8").trim();
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "POST only");
        } else if (!body.startsWith("<")) {
            send(exchange, 400, "text/plain", "an XML body is required");
        } else {
            keep(exchange.getRequestURI().getPath(), body);
            send(exchange, 200, "text/xml", "<ack/>");
        }
    }

    private void keep(String path, String body) {
        uploads.putIfAbsent(path, Collections.synchronizedList(new ArrayList<String>()));
        uploads.get(path).add(body);
    }
}

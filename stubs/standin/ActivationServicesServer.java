/*
 * Stand-in for the activation services (SDK activation, ACA, registration check, dialer id), on
 * 127.0.0.1. It keeps the users' keys that activate the SDK, the accounts that may move to
 * auto-assigned (ACA) credentials, the devices it has registered and the dialer ids it has issued:
 * <ul>
 * <li>POST /sdkactivation (JSON credentialsInfo.userName, the user's key, and deviceInfo.guid): a
 * known key gets status SUCCESS with its profile archive as the job's resource, its hotspot
 * credentials (principal) and the device's dialer id; any other key gets INVALID_CREDENTIALS;</li>
 * <li>POST /aca/migration (JSON username, password, guid, ...): a known user with the right
 * password gets "Success" with new ACAMigrated credentials and a dialer id, and the device is
 * registered; otherwise "NoAction";</li>
 * <li>POST /aca/credreissue: a registered device gets new credentials, a suspended one
 * "Deactivate_UserSuspended", others "NoAction";</li>
 * <li>GET /cfcregistrationcheck?guid=: REGISTERED, SUSPENDED, UN_REGISTERED (a device whose
 * registration was removed) or DEVICE_NOT_FOUND;</li>
 * <li>POST /credentialscheck (JSON username, the NAI, and password): {"status":"AUTHENTICATED"} when
 * the NAI holds a user it issued and the password is the dynamic one that the device derives from
 * that user's auth token and secret (as stubs/native/dyncred-jni.c does), else {"status":"REJECTED"};</li>
 * <li>GET /dialerid?guid=: the device's dialer id, issued on first request.</li>
 * </ul>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ActivationServicesServer extends LocalHttpServer {

    private final Map<String, String[]> keys = Collections.synchronizedMap(new HashMap<String, String[]>());
    private final Map<String, String> accounts = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, String> devices = Collections.synchronizedMap(new HashMap<String, String>());
    /** user@domain -> auth token, secret and device guid of the ACA credentials issued. */
    private final Map<String, String[]> issued = Collections.synchronizedMap(new HashMap<String, String[]>());
    private final Map<String, String> dialerIds = Collections.synchronizedMap(new HashMap<String, String>());
    private final SecureRandom random = new SecureRandom();
    private final String domain;

    public ActivationServicesServer(String domain) {
        this.domain = domain;
        route("/sdkactivation", new Handler() {
            public void handle(HttpExchange exchange) throws Exception {
                JSONObject request = new JSONObject(new String(readBody(exchange), "UTF-8"));
                String[] key = keys.get(request.getJSONObject("credentialsInfo").optString("userName"));
                JSONObject reply = new JSONObject().put("status", key == null ? "INVALID_CREDENTIALS" : "SUCCESS");
                if (key != null) {
                    JSONArray resources = new JSONArray().put(new JSONObject().put("name", "Profile").put("url", key[0]).put("compressed", "true"));
                    reply.put("profile", new JSONObject().put("jobdata", new JSONObject().put("resources", resources)));
                    reply.put("principal", new JSONObject().put("prefix", "").put("userName", key[1])
                            .put("domain", ActivationServicesServer.this.domain).put("password", key[2]));
                    reply.put("clientInfo", new JSONObject().put("dialerId", dialerId(request.getJSONObject("deviceInfo").optString("guid"))));
                }
                send(exchange, 200, "application/json", reply.toString());
            }
        });
        route("/aca/migration", new Handler() {
            public void handle(HttpExchange exchange) throws Exception {
                migrate(exchange, false);
            }
        });
        route("/aca/credreissue", new Handler() {
            public void handle(HttpExchange exchange) throws Exception {
                migrate(exchange, true);
            }
        });
        route("/cfcregistrationcheck", new Handler() {
            public void handle(HttpExchange exchange) throws Exception {
                String state = devices.get(query(exchange).get("guid"));
                send(exchange, 200, "text/plain", state == null ? "DEVICE_NOT_FOUND" : state);
            }
        });
        route("/credentialscheck", new Handler() {
            public void handle(HttpExchange exchange) throws Exception {
                JSONObject request = new JSONObject(new String(readBody(exchange), "UTF-8"));
                boolean accepted = false;
                synchronized (issued) {
                    for (Map.Entry<String, String[]> user : issued.entrySet()) {
                        String[] aca = user.getValue();
                        // the device's id is the dialer id issued to it; "999" is the client's offset
                        accepted |= request.optString("username").contains(user.getKey())
                                && dynamicPassword(aca[0], aca[1], "999", dialerId(aca[2])).equals(request.optString("password"));
                    }
                }
                send(exchange, 200, "application/json",
                        "{\"status\":\"" + (accepted ? "AUTHENTICATED" : "REJECTED") + "\"}");
            }
        });
        route("/dialerid", new Handler() {
            public void handle(HttpExchange exchange) throws Exception {
                String guid = query(exchange).get("guid");
                if (guid == null || guid.isEmpty()) {
                    send(exchange, 400, "text/plain", "guid required");
                } else {
                    send(exchange, 200, "text/plain", dialerId(guid));
                }
            }
        });
        start();
    }

    /**
     * A user's key (e-mail form) that activates the SDK with the profile archive at profileUrl and
     * the hotspot credentials username (in this server's domain) and password.
     */
    public void addKey(String key, String profileUrl, String username, String password) {
        keys.put(key, new String[] {profileUrl, username, password});
    }

    /** An account whose (manual) credentials may be moved to ACA credentials. */
    public void addAccount(String username, String password) {
        accounts.put(username, password);
    }

    /** The registration state of a device: REGISTERED, SUSPENDED or UN_REGISTERED. */
    public void setDeviceState(String guid, String state) {
        devices.put(guid, state);
    }

    public String getDeviceState(String guid) {
        return devices.get(guid);
    }

    private synchronized String dialerId(String guid) {
        String id = dialerIds.get(guid);
        if (id == null) {
            id = "D" + (100000 + dialerIds.size());
            dialerIds.put(guid, id);
        }
        return id;
    }

    private void migrate(HttpExchange exchange, boolean reissue) throws Exception {
        JSONObject request = new JSONObject(new String(readBody(exchange), "UTF-8"));
        String guid = request.optString("guid");
        String state = devices.get(guid);
        JSONObject reply = new JSONObject();
        if (reissue && "SUSPENDED".equals(state)) {
            reply.put("result", "Deactivate_UserSuspended");
        } else if (reissue ? "REGISTERED".equals(state) : knownAccount(request)) {
            String username = "aca" + Math.abs(random.nextLong() % 1000000000L);
            String password = Long.toHexString(random.nextLong());
            String secret = Long.toHexString(random.nextLong());
            String token = Long.toHexString(random.nextLong());
            issued.put(username + "@" + domain, new String[] {token, secret, guid});
            devices.put(guid, "REGISTERED");
            JSONObject credentials = new JSONObject();
            credentials.put("prefix", "");
            credentials.put("username", username);
            credentials.put("domain", domain);
            credentials.put("password", password);
            credentials.put("credtype", "ACAMigrated");
            credentials.put("secret", secret);
            credentials.put("authtoken", token);
            reply.put("result", "Success");
            reply.put("status", "session=" + Long.toHexString(random.nextLong()));
            reply.put("credentials", credentials);
            reply.put("dialerId", dialerId(guid));
        } else {
            reply.put("result", "NoAction");
        }
        send(exchange, 200, "application/json", reply.toString());
    }

    /** dyncred-jni's dynamic password: 16 hex digits of an FNV-1a digest of the inputs (mix). */
    static String dynamicPassword(String... inputs) {
        long h = 0xcbf29ce484222325L;
        for (String input : inputs) {
            h = mix(h, input);
        }
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            h = (h ^ i) * 0x100000001b3L;
            password.append("0123456789abcdef".charAt((int) (h >>> 60)));
        }
        return password.toString();
    }

    /** stubs/native/fnv.h's mix: FNV-1a of the string's UTF-8 bytes, closed by 0xff. */
    static long mix(long h, String s) {
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            h = (h ^ (b & 0xff)) * 0x100000001b3L;
        }
        return (h ^ 0xff) * 0x100000001b3L;
    }

    private boolean knownAccount(JSONObject request) {
        String password = accounts.get(request.optString("username"));
        return password != null && password.equals(request.optString("password"));
    }
}

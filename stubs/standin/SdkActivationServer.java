package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the SDK (credential) activation server, on 127.0.0.1, on top of the activation
 * services (registration check, ACA, dialer id) of {@link ActivationServicesServer}:
 * <ul>
 * <li>POST /sdkactivation (JSON credentialsInfo, deviceInfo, productInfo, sdkInfo, dsRequest,
 * header X-OM-ACA-Key): 401 without the key it was given; "INVALID_CREDENTIALS" for a user name
 * (user@domain) or password it does not hold; else "SUCCESS" with the profile's archive as a
 * compressed Profile resource, the principal, a dialer id and the device-service answer, and the
 * device (deviceInfo.guid) becomes REGISTERED;</li>
 * <li>GET /sdkactivation/files/PROFILE.zip: the archive, built from the profile files of the
 * provisioning stand-in.</li>
 * </ul>
 */
public class SdkActivationServer extends ActivationServicesServer {

    private final Map<String, String> users = Collections.synchronizedMap(new HashMap<String, String>());
    private final String acaKey;
    private final ProvisioningServer provisioning;
    private final String profileId;
    private int activations = 0;

    public SdkActivationServer(String domain, String acaKey, ProvisioningServer provisioning, String profileId) {
        super(domain);
        this.acaKey = acaKey;
        this.provisioning = provisioning;
        this.profileId = profileId;
        route("/sdkactivation/files/", new Handler() {
            public void handle(HttpExchange exchange) throws Exception {
                String name = exchange.getRequestURI().getPath().substring("/sdkactivation/files/".length());
                if (name.equals(SdkActivationServer.this.profileId + ".zip")) {
                    send(exchange, 200, "application/zip", archive());
                } else {
                    send(exchange, 404, "text/plain", "no such file");
                }
            }
        });
        route("/sdkactivation", new Handler() {
            public void handle(HttpExchange exchange) throws Exception {
                activate(exchange);
            }
        });
    }

    /** A user who may activate: userName is user@domain. */
    public void addUser(String userName, String password) {
        users.put(userName, password);
    }

    public synchronized int getActivations() {
        return activations;
    }

    private void activate(HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "POST only");
            return;
        }
        if (!acaKey.equals(exchange.getRequestHeaders().getFirst("X-OM-ACA-Key"))) {
            send(exchange, 401, "application/json", "{\"status\":\"INVALID_KEY\"}");
            return;
        }
        JSONObject request = new JSONObject(new String(readBody(exchange), StandardCharsets.UTF_8));
        JSONObject credentials = request.optJSONObject("credentialsInfo");
        String userName = credentials == null ? "" : credentials.optString("userName");
        String password = users.get(userName);
        if (password == null || !password.equals(credentials.optString("password"))) {
            send(exchange, 200, "application/json", "{\"status\":\"INVALID_CREDENTIALS\"}");
            return;
        }
        String guid = request.optJSONObject("deviceInfo") == null ? "" : request.optJSONObject("deviceInfo").optString("guid");
        setDeviceState(guid, "REGISTERED");
        synchronized (this) {
            activations++;
        }

        JSONObject resource = new JSONObject();
        resource.put("name", "Profile");
        resource.put("url", baseUrl() + "/sdkactivation/files/" + profileId + ".zip");
        resource.put("compressed", "true");
        JSONObject jobdata = new JSONObject();
        jobdata.put("service", "Activation");
        jobdata.put("id", Integer.toString(activations));
        jobdata.put("resources", new JSONArray().put(resource));
        JSONObject profile = new JSONObject();
        profile.put("profileId", profileId);
        profile.put("jobdata", jobdata);

        int at = userName.indexOf('@');
        JSONObject principal = new JSONObject();
        principal.put("userName", at < 0 ? userName : userName.substring(0, at));
        principal.put("domain", at < 0 ? "" : userName.substring(at + 1));
        principal.put("password", password);
        principal.put("prefix", "");
        principal.put("activationEmail", userName);

        JSONObject ds = new JSONObject();
        JSONObject dsRequest = request.optJSONObject("dsRequest");
        if (dsRequest != null && dsRequest.optString("uuid").length() > 0) {
            ds.put("status", "OK");
        } else {
            ds.put("status", "FAILED");
            ds.put("errCode", 1);
            ds.put("errMsg", "no device-service data");
        }

        JSONObject reply = new JSONObject();
        reply.put("status", "SUCCESS");
        reply.put("profile", profile);
        reply.put("clientInfo", new JSONObject().put("dialerId", "D" + (200000 + activations)));
        reply.put("principal", principal);
        reply.put("dsRegisterResponse", ds);
        send(exchange, 200, "application/json", reply.toString());
    }

    private byte[] archive() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (Map.Entry<String, String> file : provisioning.profileFiles(profileId).entrySet()) {
            zip.putNextEntry(new ZipEntry(file.getKey()));
            zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }
}

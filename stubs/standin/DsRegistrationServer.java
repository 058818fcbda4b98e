/*
 * Stand-in for the activation server's DS (hotspot library) device registration, on 127.0.0.1:
 * POST /dsregistration with a JSON body (dsRegType, dsRegUuid, dsRegKey or dsRegEncKey,
 * dsRegLocale, dsRegModel, dsRegSig, dsRegCountryCode, dsRegEmail, dsRegPassword) and the client
 * key header X-OM-ACA-Key. A request with the expected key, a device id and a key is stored by
 * device id and answered with dsRegisterResponse status OK, error code 0; otherwise FAIL with
 * error code 401 (wrong client key) or 400 (missing field).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DsRegistrationServer extends LocalHttpServer {

    private final String clientKey;
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<String, JSONObject>();

    public DsRegistrationServer(String clientKey) {
        this.clientKey = clientKey;
        route("/dsregistration", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                JSONObject body = new JSONObject(new String(readBody(exchange), "UTF-8"));
                int error = 0;
                if (!DsRegistrationServer.this.clientKey.equals(exchange.getRequestHeaders().getFirst("X-OM-ACA-Key"))) {
                    error = 401;
                } else if (body.optString("dsRegUuid").isEmpty()
                        || (body.optString("dsRegKey").isEmpty() && body.optString("dsRegEncKey").isEmpty())) {
                    error = 400;
                } else {
                    devices.put(body.getString("dsRegUuid"), body);
                }
                send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dsRegisterResponse><status>"
                        + (error == 0 ? "OK" : "FAIL") + "</status><errCode>" + error + "</errCode><errMsg>"
                        + (error == 0 ? "" : "registration refused") + "</errMsg></dsRegisterResponse>");
            }
        });
    }

    /** The registration stored for a device id, or null. */
    public JSONObject registration(String uuid) {
        return devices.get(uuid);
    }
}

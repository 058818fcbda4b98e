/*
 * Stand-in for the provisioning (profile) server, on 127.0.0.1. It keeps a set of profiles, each
 * with a version and an optional pin, builds each profile's archive itself and answers the
 * client's requests from that data:
 * <ul>
 * <li>GET /profilefinder?profileid=ID: the profile's resources, an empty job when the profile
 * needs a pin, 404 for an unknown profile;</li>
 * <li>POST /activationlogin (form profileid=ID.V0&amp;pin=PIN): 404 unknown profile, 401 wrong
 * pin, else 200 with a session cookie;</li>
 * <li>GET /update?profileid=ID.Vn: for n = 0 (activation) the resources, once the session
 * cookie of a pin login comes along where the profile has a pin (else 403); for n &gt; 0 (update
 * check) the resources when the server holds a newer version, else an empty job;</li>
 * <li>GET /profile/files/ID-Vn.zip: the archive.</li>
 * </ul>
 * The archive holds Profile.xml, Engine.xml (one network directory, and the AmIOn list when
 * setAmIOn gives one), the directory, Accounts.xml (when enableIseel gives an iSEEL key, Engine.xml
 * carries it, the directory hotspot has iSEEL on and Accounts.xml's AuthFormat puts the iSEEL part
 * in the NAI), PreferenceProfiles.xml (one profile),
 * ServiceInterface.xml (update service on this server), Custom/CustomCMPolicy.xml (the directory
 * hotspot may log in without https), ConnectionsProfiler.xml (when setSpeedTest gives its server),
 * fhis.sqlite.zip (the FHIS database; when setFreeHotspot gives a free-hotspot portal, the directory
 * hotspot logs in by FHIS and the database holds its config row: the portal's landing page leads to
 * one HTTP action that accepts the terms) and Custom/ServerConfig.xml, which points the
 * client's servers (activation, logs, ...) at the base URLs it is given (this server unless
 * setServer says otherwise).
 */
package standin;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ProvisioningServer extends LocalHttpServer {

    public static final String DIRECTORY_ID = "9001";
    public static final String DIRECTORY_SSID = "StandIn Hotspot";

    private static class Profile {
        final String companyId;
        final String pin;
        int version;
        boolean aca;
        String iseelKeyVersion;
        String iseelKey;

        Profile(String companyId, String pin, int version) {
            this.companyId = companyId;
            this.pin = pin;
            this.version = version;
        }
    }

    private final Map<String, Profile> profiles = new HashMap<String, Profile>();
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, String> servers = new LinkedHashMap<String, String>();
    private final List<String> requests = Collections.synchronizedList(new java.util.ArrayList<String>());
    private String amIOnUrl;
    private String amIOnMarker;
    private String speedTestUrl;
    private FreeHotspotPortalServer freeHotspot;

    public ProvisioningServer() {
        route("/profilefinder", new Handler() {
            public void handle(HttpExchange exchange) throws Exception {
                finder(exchange);
            }
        });
        route("/activationlogin", new Handler() {
            public void handle(HttpExchange exchange) throws Exception {
                login(exchange);
            }
        });
        route("/update", new Handler() {
            public void handle(HttpExchange exchange) throws Exception {
                update(exchange);
            }
        });
        route("/profile/files/", new Handler() {
            public void handle(HttpExchange exchange) throws Exception {
                file(exchange);
            }
        });
        start();
        // by default every server of the client is this one
        for (String name : new String[] {"ProfileServer", "ActivationServer", "DataCollectorServer",
                "LogServiceServer", "KronosServer", "AidServer", "OAAServer"}) {
            servers.put(name, baseUrl() + "/");
        }
    }

    /** Points one server entry of the profile's Custom/ServerConfig.xml at url (ending in "/"). */
    public synchronized void setServer(String name, String url) {
        servers.put(name, url);
    }

    /** Puts an internet check (page url, marker text in it) in the profile's AmIOn list. */
    public synchronized void setAmIOn(String url, String marker) {
        amIOnUrl = url;
        amIOnMarker = marker;
    }

    /** Puts a ConnectionsProfiler.xml in the profile, its speed test downloading from and uploading to url. */
    public synchronized void setSpeedTest(String url) {
        speedTestUrl = url;
    }

    /** Makes the directory hotspot an FHIS one behind portal, with its config row in the FHIS database. */
    public synchronized void setFreeHotspot(FreeHotspotPortalServer portal) {
        freeHotspot = portal;
    }

    /** Publishes a profile (or a new version of it); a null pin lets the finder serve it. */
    public synchronized void putProfile(String profileId, String companyId, String pin, int version) {
        profiles.put(profileId, new Profile(companyId, pin, version));
    }

    /** Turns on ACA (auto-assigned credentials) in the profile's Accounts.xml. */
    public synchronized void enableAca(String profileId) {
        profiles.get(profileId).aca = true;
    }

    /** Gives the profile an iSEEL key (algorithm S) and turns iSEEL on for the directory hotspot. */
    public synchronized void enableIseel(String profileId, String keyVersion, String publicKey) {
        profiles.get(profileId).iseelKeyVersion = keyVersion;
        profiles.get(profileId).iseelKey = publicKey;
    }

    /** The requests this server answered, as "METHOD path?query". */
    public List<String> getRequests() {
        return requests;
    }

    private void finder(HttpExchange exchange) throws IOException {
        requests.add("GET " + exchange.getRequestURI());
        Profile profile = profile(query(exchange).get("profileid"));
        if (profile == null) {
            send(exchange, 404, "text/plain", "unknown profile");
        } else if (profile.pin != null) {
            send(exchange, 200, "text/xml", jobXml(null, 0));
        } else {
            send(exchange, 200, "text/xml", jobXml(query(exchange).get("profileid").trim(), profile.version));
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = params(new String(readBody(exchange), StandardCharsets.UTF_8));
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String[] id = splitVersion(form.get("profileid"));
        Profile profile = id == null ? null : profile(id[0]);
        if (!"POST".equals(exchange.getRequestMethod()) || profile == null) {
            send(exchange, 404, "text/plain", "unknown profile");
        } else if (profile.pin != null && !profile.pin.equals(form.get("pin"))) {
            send(exchange, 401, "text/plain", "pin mismatch");
        } else {
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
            send(exchange, 200, "text/plain", "OK");
        }
    }

    private void update(HttpExchange exchange) throws IOException {
        requests.add("GET " + exchange.getRequestURI());
        String[] id = splitVersion(query(exchange).get("profileid"));
        Profile profile = id == null ? null : profile(id[0]);
        if (profile == null) {
            send(exchange, 404, "text/plain", "unknown profile");
            return;
        }
        int clientVersion = Integer.parseInt(id[1]);
        if (clientVersion == 0) {
            if (profile.pin != null && !hasSession(exchange)) {
                send(exchange, 403, "text/plain", "login first");
            } else {
                send(exchange, 200, "text/xml", jobXml(id[0], profile.version));
            }
        } else {
            send(exchange, 200, "text/xml", jobXml(clientVersion < profile.version ? id[0] : null, profile.version));
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        requests.add("GET " + exchange.getRequestURI());
        String name = exchange.getRequestURI().getPath().substring("/profile/files/".length());
        int dash = name.lastIndexOf("-V");
        Profile profile = dash < 0 || !name.endsWith(".zip") ? null : profile(name.substring(0, dash));
        if (profile == null || !name.equals(name.substring(0, dash) + "-V" + profile.version + ".zip")) {
            send(exchange, 404, "text/plain", "no such file");
        } else {
            send(exchange, 200, "application/zip", buildArchive(name.substring(0, dash)));
        }
    }

    private boolean hasSession(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String c = cookie.trim();
                    if (c.startsWith("session=") && sessions.contains(c.substring("session=".length()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private synchronized Profile profile(String profileId) {
        return profileId == null ? null : profiles.get(profileId.trim());
    }

    /** "ID.Vn" as {ID, n}, or null. */
    private static String[] splitVersion(String value) {
        int dot = value == null ? -1 : value.lastIndexOf(".V");
        if (dot <= 0) {
            return null;
        }
        try {
            Integer.parseInt(value.substring(dot + 2));
        } catch (NumberFormatException e) {
            return null;
        }
        return new String[] {value.substring(0, dot), value.substring(dot + 2)};
    }

    /** An UpdateResponse with the profile's archive, or an empty job when profileId is null. */
    private String jobXml(String profileId, int version) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<UpdateResponse><Job>");
        if (profileId != null) {
            xml.append("<Resource Name=\"Profile\" Compressed=\"true\"><URL>").append(baseUrl())
                    .append("/profile/files/").append(profileId).append("-V").append(version)
                    .append(".zip</URL></Resource>");
        }
        return xml.append("</Job></UpdateResponse>\n").toString();
    }

    /** The files of a profile's archive, by path inside the archive. */
    public synchronized Map<String, String> profileFiles(String profileId) {
        Profile profile = profiles.get(profileId);
        Map<String, String> files = new LinkedHashMap<String, String>();
        files.put("Profile.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Profile id=\"" + profileId + "\"><AccountID>" + profile.companyId + "</AccountID>"
                + "<Name>Stand-in profile " + profileId + "</Name><Version>" + profile.version + "</Version>"
                + "<TargetBundle><Platform>Android</Platform></TargetBundle></Profile>\n");
        files.put("Engine.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Engine>" + (profile.iseelKey == null ? "" : "<Authentication><ISEEL Supported=\"yes\"><PublicKey>"
                + profile.iseelKey + "</PublicKey><KeyVersion>" + profile.iseelKeyVersion
                + "</KeyVersion><Algorithm>S</Algorithm></ISEEL></Authentication>")
                + "<NetworkDirectory><Directory><DirectoryID>" + DIRECTORY_ID + "</DirectoryID>"
                + "<DirectoryFileName>Directory" + DIRECTORY_ID + ".xml</DirectoryFileName>"
                + "</Directory></NetworkDirectory>" + (amIOnUrl == null ? "" : "<Connectivity><AmIOn><UrlList><UrlEntry Url=\""
                + amIOnUrl + "\" ResponseSubstring=\"" + amIOnMarker + "\" UserAgent=\"Stand-in\"/></UrlList></AmIOn></Connectivity>")
                + "</Engine>\n");
        files.put("Directory" + DIRECTORY_ID + ".xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<NetworkDirectory id=\"" + DIRECTORY_ID + "\" version=\"" + profile.version + "\">"
                + "<WifiEntryPoint ssid=\"" + DIRECTORY_SSID + "\"><Security>1</Security>"
                + (profile.iseelKey == null ? "" : "<ISEELEnabled>1</ISEELEnabled>")
                + "<AuthenticationMethod>" + (freeHotspot == null ? "GIS" : "FHIS") + "</AuthenticationMethod></WifiEntryPoint></NetworkDirectory>\n");
        files.put("Accounts.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Accounts><Account><DisplayText>Stand-in account</DisplayText>"
                + (profile.iseelKey == null ? "" : "<Attributes><AuthFormat>%p%a%u@%d</AuthFormat></Attributes>") + "</Account>"
                + (profile.aca ? "<ACA Enabled=\"yes\"/>" : "") + "</Accounts>\n");
        files.put("PreferenceProfiles.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<PreferenceProfiles default=\"balanced\" version=\"" + profile.version + "\">"
                + "<PreferenceProfile id=\"balanced\" name=\"Balanced\" description=\"Stand-in profile\" type=\"default\">"
                + "<DefaultConnectRSSIThreshold>-75</DefaultConnectRSSIThreshold></PreferenceProfile></PreferenceProfiles>\n");
        files.put("ServiceInterface.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<ServiceInterface><Service Name=\"UpdateService\"><URL>" + baseUrl()
                + "/update</URL></Service></ServiceInterface>\n");
        files.put("Custom/CustomCMPolicy.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CustomCMPolicy><SslError ssid=\""
                + DIRECTORY_SSID + "\" error=\"untrusted\" ignore=\"yes\"/></CustomCMPolicy>\n");
        if (speedTestUrl != null) {
            // one grade a measure, a good and a fair range, and the full test (download file, times)
            files.put("ConnectionsProfiler.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ConnectionsProfiler>"
                    + "<ProfilerProperties><Quality><Range><Value Type=\"Good\" MinScore=\"50\"/><Value Type=\"Fair\" MinScore=\"0\"/></Range>"
                    + "<Params><Param Type=\"Download\" Weight=\"1\"><Grades><Grade MinThreshold=\"1\" Score=\"100\" Unit=\"MEGABITSPERSECOND\"/></Grades></Param>"
                    + "<Param Type=\"Upload\" Weight=\"1\"><Grades><Grade MinThreshold=\"1\" Score=\"100\" Unit=\"MEGABITSPERSECOND\"/></Grades></Param>"
                    + "<Param Type=\"Latency\" Weight=\"1\"><Grades><Grade MinThreshold=\"0\" Score=\"100\" Unit=\"ms\"/></Grades></Param>"
                    + "<Param Type=\"PacketLoss\" Weight=\"1\"><Grades><Grade MinThreshold=\"0\" Score=\"100\" Unit=\"PERCENT\"/></Grades></Param>"
                    + "</Params></Quality><SpeedTestConfig><Providers><HTTP>"
                    + "<DownloadServers><Server URL=\"" + speedTestUrl + "\"/></DownloadServers>"
                    + "<UploadServers><Server URL=\"" + speedTestUrl + "\"/></UploadServers>"
                    + "<FullTest MaxDownloadTime=\"00:00:05\" MaxUploadTime=\"00:00:02\">download.bin</FullTest>"
                    + "<MiniTest MaxDownloadTime=\"00:00:02\" MaxUploadTime=\"00:00:01\">download.bin</MiniTest>"
                    + "</HTTP></Providers></SpeedTestConfig></ProfilerProperties></ConnectionsProfiler>\n");
        }
        StringBuilder serverConfig = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ServerConfig>");
        for (Map.Entry<String, String> server : servers.entrySet()) {
            serverConfig.append('<').append(server.getKey()).append('>').append(server.getValue())
                    .append("</").append(server.getKey()).append('>');
        }
        files.put("Custom/ServerConfig.xml", serverConfig.append("</ServerConfig>\n").toString());
        return files;
    }

    private byte[] buildArchive(String profileId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (Map.Entry<String, String> file : profileFiles(profileId).entrySet()) {
            zip.putNextEntry(new ZipEntry(file.getKey()));
            zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        zip.putNextEntry(new ZipEntry("fhis.sqlite.zip"));
        zip.write(fhisArchive(profiles.get(profileId).version, freeHotspot));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    /** fhis.sqlite (the tables FhisDbHelper reads, the profile's version, the portal's config row) zipped. */
    private static byte[] fhisArchive(int version, FreeHotspotPortalServer portal) throws IOException {
        File file = File.createTempFile("fhis", ".sqlite");
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE fhis_config (id INTEGER PRIMARY KEY, ssid TEXT, level INTEGER, config TEXT)");
        db.execSQL("CREATE TABLE fhis_version (id INTEGER, delimiter TEXT, version INTEGER)");
        db.execSQL("INSERT INTO fhis_version VALUES (?, ?, ?)", new Object[] {1, ".V", version});
        if (portal != null) {
            // the footprint is the landing page's accept form; its action accepts the terms
            String config = "{\"footprints\":[{\"regex\":\"action=./accept\",\"actionid\":\"A1\"}],"
                    + "\"actions\":[{\"id\":\"A1\",\"actionType\":\"http\",\"action\":\"" + portal.baseUrl()
                    + "/accept?terms=yes\",\"method\":\"get\",\"respregex\":\"now connected\"}]}";
            db.execSQL("INSERT INTO fhis_config (ssid, level, config) VALUES (?, ?, ?)", new Object[] {DIRECTORY_SSID, 1, config});
        }
        db.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("fhis.sqlite"));
        zip.write(Files.readAllBytes(file.toPath()));
        zip.close();
        SQLiteDatabase.deleteDatabase(file);
        return bytes.toByteArray();
    }
}

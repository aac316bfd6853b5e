// Stands in for the app's backend on 127.0.0.1: the HTTP endpoints (Api), the personal-tracking
// socket (Config.SERVER_SOCKET) and one vehicle socket per subscriber (Config.SERVER_SOCKET_VEHICLE_PT
// + subscription id), with a console for a GPS unit's reports. See README.md, "Stand-in backend".
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.AckRequest;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

public final class Backend {

    /** The event a personal tracker emits on the tracker socket, and its JSON fields. */
    public static final String TRACK_EVENT = "updateLocation";

    private static Backend forTests;

    private final Store store;
    private final Api api;
    private final boolean verbose;
    private HttpServer http;
    private SocketIOServer tracker;
    private final Map<String, SocketIOServer> vehicleSockets = new LinkedHashMap<>();

    private Backend(File data, boolean verbose) throws Exception {
        this.store = new Store(data);
        this.api = new Api(this, store);
        this.verbose = verbose;
    }

    /**
     * Starts the endpoints on httpPort, the tracker socket on trackerPort (0: free ports) and a
     * vehicle socket for each company; with freeSubscriptions each company first gets a random
     * free subscription id (100-999), so that runs on one machine do not clash.
     */
    public static Backend start(int httpPort, int trackerPort, File data, boolean freeSubscriptions, boolean verbose) throws Exception {
        Backend b = new Backend(data, verbose);
        b.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        b.http.createContext("/", b.api);
        b.http.setExecutor(Executors.newFixedThreadPool(4));
        b.http.start();

        b.tracker = socketServer(trackerPort == 0 ? freePort() : trackerPort);
        b.tracker.addEventListener(TRACK_EVENT, Object.class, new DataListener<Object>() {
            @Override
            public void onData(SocketIOClient client, Object data, AckRequest ack) {
                b.tracked(client, data);
            }
        });
        // a tracker names its company in the handshake (?SID=, as the forms name it; engine.io has "sid"),
        // so it hears of trips before its first fix
        b.tracker.addConnectListener(new ConnectListener() {
            @Override
            public void onConnect(SocketIOClient client) {
                String sid = client.getHandshakeData().getSingleUrlParam("SID");
                if (sid != null) {
                    client.joinRoom(sid);
                }
            }
        });
        b.tracker.start();

        Random random = new Random();
        for (JSONObject company : b.store.all("companies")) {
            int port = -1;
            while (freeSubscriptions && port < 0) {
                String id = String.valueOf(100 + random.nextInt(900));
                if (isFree(vehiclePort(id))) {
                    company.put("subs_id", id);
                    port = vehiclePort(id);
                }
            }
            SocketIOServer server = socketServer(vehiclePort(company.getString("subs_id")));
            server.start();
            b.vehicleSockets.put(company.getString("sid"), server);
        }
        return b;
    }

    /** The vehicle socket's port as the app builds it: "11" + the id, padded with "0"s to 3 chars. */
    static int vehiclePort(String subsId) {
        return Integer.parseInt("11" + String.format("%3s", subsId).replace(' ', '0'));
    }

    /**
     * Long-polling only: the app's vehicle clients set a default sslContext for every socket.io
     * client, and with one socket.io-client's websocket upgrade (OkHttp) fails to start under
     * Robolectric, which stops the polling too.
     */
    private static SocketIOServer socketServer(int port) {
        Configuration config = new Configuration();
        config.setTransports(Transport.POLLING);
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        return new SocketIOServer(config);
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static boolean isFree(int port) {
        try (ServerSocket s = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The system properties that point the app at this server. */
    public Map<String, String> appProperties() {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("friendsapp.base_url", "http://127.0.0.1:" + http.getAddress().getPort() + "/");
        p.put("friendsapp.tracker_socket", "http://127.0.0.1:" + tracker.getConfiguration().getPort());
        p.put("friendsapp.vehicle_socket", "http://127.0.0.1:11");
        return p;
    }

    public void stop() {
        http.stop(0);
        tracker.stop();
        for (SocketIOServer s : vehicleSockets.values()) {
            s.stop();
        }
    }

    void log(String line) {
        if (verbose) {
            System.out.println(line);
        }
    }

    // ---- positions and trip status ----

    /** A position from the tracker socket: {sid, device_id, lat, lng, speed, time}. */
    private void tracked(SocketIOClient client, Object data) {
        try {
            JSONObject o = data instanceof Map ? new JSONObject((Map<?, ?>) data) : new JSONObject(String.valueOf(data));
            String sid = o.getString("sid");
            client.joinRoom(sid);
            long time = System.currentTimeMillis();
            try {
                time = LocalDateTime.parse(o.getString("time"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                        .atZone(store.zone).toInstant().toEpochMilli();
            } catch (RuntimeException | JSONException ignored) {
                // a device without a readable time reports now
            }
            position(sid, o.getString("device_id"), o.getDouble("lat"), o.getDouble("lng"), o.optDouble("speed", 0), "1", time);
        } catch (JSONException e) {
            log("tracker: unreadable " + TRACK_EVENT + " " + data);
        }
    }

    /**
     * Stores one report of a device and sends it to its company's vehicle sockets. A device of the
     * tracker socket that the company does not have yet becomes one of its units (a tracked phone).
     */
    String position(String sid, String imei, double lat, double lng, double speed, String acc, long time) throws JSONException {
        JSONObject message = new JSONObject();
        synchronized (store) {
            JSONObject vehicle = store.first("vehicles", "imei", imei);
            if (vehicle == null) {
                if (sid == null || store.first("companies", "sid", sid) == null) {
                    return "unknown device " + imei;
                }
                vehicle = store.insert("vehicles", new JSONObject().put("sid", sid)
                        .put("branch", store.where("branches", "sid", sid).get(0).getString("id")).put("vendor", "")
                        .put("name", "Phone " + imei).put("reg", imei).put("imei", imei).put("sim", ""));
            }
            sid = vehicle.getString("sid");
            store.report(imei, new Store.Fix(time, lat, lng, speed, acc));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("dn", sid);
        m.put("fn", "updatePersonnelTrackingData");
        m.put("imei", imei);
        m.put("acc_is", acc);
        m.put("speed", Api.num(speed));
        m.put("date_time", new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss z", Locale.ENGLISH).format(new Date(time)));
        m.put("lat", String.valueOf(lat));
        m.put("lng", String.valueOf(lng));
        SocketIOServer sockets = vehicleSockets.get(sid);
        if (sockets != null) {
            sockets.getBroadcastOperations().sendEvent("message", m);
        }
        return "sent " + m;
    }

    /** Tells the company's trackers that a pickup point was reached. */
    void pointReached(String sid, String pointId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("fn", "Reached");
        m.put("ppid", pointId);
        tracker.getRoomOperations(sid).sendEvent("message", m);
        log("tracker " + sid + ": " + m);
    }

    /** Tells the company's trackers that a trip started or completed. */
    void tripStatus(String sid, String fn, String tripStatusId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("fn", fn);
        m.put("trip_status_id", tripStatusId);
        tracker.getRoomOperations(sid).sendEvent("message", m);
        log("tracker " + sid + ": " + m);
    }

    // ---- console ----

    /** Runs one console command and returns its output. */
    public String command(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "pos":
                    return position(null, w[1], Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                            w.length > 5 ? w[5] : "1", System.currentTimeMillis());
                case "otp":
                    synchronized (store) {
                        return "OTP of " + w[1] + ": " + api.pendingOtp(w[1]);
                    }
                case "blank":
                    synchronized (store) {
                        api.blank.add(w[1]);
                    }
                    return "the next answer of " + w[1] + " has an empty body";
                case "vehicles":
                    StringBuilder out = new StringBuilder();
                    synchronized (store) {
                        for (JSONObject v : store.all("vehicles")) {
                            Store.Fix f = store.last(v.getString("imei"));
                            out.append(v.getString("sid")).append(' ').append(v.getString("reg")).append(" imei ")
                                    .append(v.getString("imei")).append(f == null ? " no position"
                                            : " at " + f.lat + "," + f.lng + " speed " + f.speed + " acc " + f.acc + " " + new Date(f.time))
                                    .append('\n');
                        }
                    }
                    return out.toString().trim();
                case "":
                    return "";
                default:
                    return "commands: pos <imei> <lat> <lng> <speed> [acc 1|0]  (a GPS unit's report, now)\n"
                            + "          vehicles  |  otp <mobile>  |  blank <endpoint.php>  |  quit";
            }
        } catch (RuntimeException | JSONException e) {
            return "? " + e.getMessage() + " (type help)";
        }
    }

    // ---- for tests in the app's JVM ----

    /**
     * Starts one server per JVM on free ports (random subscription ids) from stubs/server/data.json
     * and sets the friendsapp.* system properties; later calls only return them.
     */
    public static synchronized Map<String, String> startForTests() throws Exception {
        if (forTests == null) {
            forTests = start(0, 0, new File(System.getProperty("backend.data", "stubs/server/data.json")), true, false);
            for (Map.Entry<String, String> e : forTests.appProperties().entrySet()) {
                System.setProperty(e.getKey(), e.getValue());
            }
        }
        return forTests.appProperties();
    }

    /** A console command on the test server. */
    public static String testCommand(String line) {
        return forTests.command(line);
    }

    // ---- main ----

    /** Args or system properties: [http port (backend.http_port)] [tracker port (backend.tracker_port)] [data file (backend.data)]; under mvn use the properties (exec.args would also reach the pom's android-res execution). */
    public static void main(String[] args) throws Exception {
        int httpPort = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("backend.http_port", "8088"));
        int trackerPort = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("backend.tracker_port", "9040"));
        File data = new File(args.length > 2 ? args[2] : System.getProperty("backend.data", "stubs/server/data.json"));
        Backend b = start(httpPort, trackerPort, data, false, true);
        System.out.println("Stand-in backend running. Point the app at it with:");
        for (Map.Entry<String, String> e : b.appProperties().entrySet()) {
            System.out.println("  -D" + e.getKey() + "=" + e.getValue());
        }
        for (JSONObject c : b.store.all("companies")) {
            System.out.println("  vehicle socket of " + c.getString("sid") + " (subscription " + c.getString("subs_id")
                    + "): port " + vehiclePort(c.getString("subs_id")));
        }
        System.out.println(b.command("help"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String out = b.command(line);
            if (!out.isEmpty()) {
                System.out.println(out);
            }
        }
        if (line == null) {
            // no console (input closed): serve until killed
            Thread.currentThread().join();
        }
        b.stop();
        System.exit(0);
    }
}

// Stand-in for the product's servers, which are not part of this project. One program plays:
//  - the web API under ServerUrls.baseUrl (HTTP; default http://127.0.0.1:9090/C2C): the RSA certificate info and
//    file (getCRIRSA; the "certificate" is the PEM public key of a key pair made once per JVM), auto_register,
//    user_register/userRegister (new IDs), updateServiceAppStatus and query_broker_server_info (answers this
//    server's own broker address); plus the status query http://<broker ip>:9090/brokerserver/StatusQueryNew,
//    answered from who is logged in. Request bodies are RSAUtils_php / NativeRSAUtils mode 2 ciphertext, undone
//    with the private key; check_key (NativeRSAUtils mode 3) must name the request's value and a time this
//    server issued. Encrypted replies are made with the private key, so the app reads them with the public one.
//  - the broker (TCP) for both roles: controlled 0x1100 login / 0x1103 request -> 0x1102 / 0x1104, master
//    0x1015 / 0x1017 -> 0x1016 / 0x1018; success is 1 + this server's address.
//  - the relay server (TCP, default 8080): logins (controlled 0x1001 -> 0x1002, master 0x1010 -> 0x1011) with the
//    registered ID and password, and the pairing: a request names a logged-in ID of the other role, the answer
//    pairs them, then each side's wrapped messages (controlled 0x0030, master 0x0020) go to its peer unwrapped.
// Failure codes are the ones each client maps: bad ID / bad password = 11 / 13 (controlled broker and login),
// 13 / 8 (master broker login), 7 / 8 (master broker request), 7 / 5 (master login). A broker request for an
// unknown ID gets 18, for one not logged in 6, for one busy 19.
// The helper's video channel logs in on the relay port too (bare 0x0021 [id:32] -> 33 [u16 1]); the desktop then goes
// straight from the client's phone to the helper's own video server, at the address the 0x005D request names.
// Messages the clients send with no type of their own in the code, as this server reads them: cancel a request
// = bare 0x100B, cancel after acceptance = bare 0x100D (the master decodes both), come back = 0x01E0 [len 0]
// (controlled) and 0x001E [len 0] (master). Any other [type][len] message is read and ignored.
// What the server sends for the pairing: master <- 18 (incoming request), 105 (paired, after it accepted), 4115
// (request result: 0 not available, 1 rejected, 2 accepted + the client's info, 3 busy, 4 timeout), 4107 / 4109
// (cancel / cancel accepted), 30 [u16] (0: your answer timed out, 1: come back confirmed), 82 (peer left);
// controlled <- 0x0132 (incoming request), 0x1004 (request result, same codes; 2 + the helper's info), 0x0690
// (paired after it accepted), 0x0140 / 0x01F0 (cancel / cancel accepted), 0x007A (answer timed out), 0x01E0 [u16]
// (come back confirmed), 0x00AE (peer left), and after pairing 0x0A70 (start audio detection); its 0x0009 path mode
// reaches the master as 9, the master's 0x000C path mode reaches it as 0x000C. An empty wrapper is its sender's
// voice-detect timeout: the master gets 2574 [len 0], the controlled 0x0A0F [len 0].
//  - the UDP voice relay (port 21228): hellos 0x0200 (controlled) / 0x0203 (master) [id:32] are answered 0x0201 /
//    0x0205 and tell the paired peer this address over TCP (master 514 / controlled 0x0204, [0][addr%:49][port:2]);
//    0x00B0 [0][addr%:49][port:2] + the payload is passed on to that address.
// sendApk plays a helper sending the client a file to install (see there); c2c_ice_server answers RtcSession's ICE
// fetch (check_key of "type"), app_distribute records AppInfoUploadThread's fields (appInfos), decrypted.
// The two update checks (ServerUrls.appVersionUrl / serviceUpdateUrl) answer from the version they are given: the app's
// findNewVersion?version= and the companion service's service_version (decrypted, check_key of "btmac") get an
// update (appVersion / serviceVersion, with the url of app_update.apk / service_update.apk and the md5) when theirs
// differs, else none (app: result 0, service: result 2).
package com.zalnolio.cchelper.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {

    private static KeyPair keys;
    private static byte[] cert;
    private static final Set<Long> issuedTimes = ConcurrentHashMap.newKeySet();

    public final String host;
    public final int httpPort, brokerPort, relayPort;
    /** How long a request waits for its answer. */
    public long answerTimeoutMs = 60000;

    private HttpServer http;
    private ServerSocket broker, relay;
    private DatagramSocket udp;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r));
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> online = new HashMap<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
    /** Files being sent by sendApk, by session uuid. */
    private final Map<String, File> apks = new ConcurrentHashMap<>();
    private final Set<String> directApks = ConcurrentHashMap.newKeySet();
    /** The clients' answers to sendApk: "<session> E1 <u16>", "<session> E4", "<session> finish" / "ack". */
    public final List<String> apkReplies = Collections.synchronizedList(new ArrayList<>());
    /** The app infos posted to app_distribute, each field decrypted. */
    public final List<Map<String, String>> appInfos = Collections.synchronizedList(new ArrayList<>());
    /** The versions on offer to the update checks, and their apks. appForced makes the app update result 1. */
    public String appVersion = "1.1", serviceVersion = "1.1";
    public boolean appForced = false;
    public byte[] appApk = "stand-in app update".getBytes(StandardCharsets.UTF_8),
            serviceApk = "stand-in service update".getBytes(StandardCharsets.UTF_8);
    private int nextId = 10000001;
    private long nextServiceId = 1;

    private static class User {
        String id, countryCode, phone, secret;
    }

    private static final int IDLE = 0, ASKING = 1, ASKED = 2, PAIRED = 3;

    private static class Session {
        final Socket socket;
        boolean master;
        String id, phone, model = "", localIp = "";
        int scheme, audioMode, osType, state = IDLE;
        Session peer;
        ScheduledFuture<?> timeout;
        InetSocketAddress udp;

        Session(Socket socket) {
            this.socket = socket;
        }
    }

    public StandInServer(String host, int httpPort, int brokerPort, int relayPort) {
        this.host = host;
        this.httpPort = httpPort;
        this.brokerPort = brokerPort;
        this.relayPort = relayPort;
    }

    /** Args: [host 127.0.0.1] [http port 9090] [broker port 9100] [relay port 8080]. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? args[0] : "127.0.0.1",
                args.length > 1 ? Integer.parseInt(args[1]) : 9090, args.length > 2 ? Integer.parseInt(args[2]) : 9100,
                args.length > 3 ? Integer.parseInt(args[3]) : 8080).start();
        System.out.println("stand-in server up; base URL " + server.baseUrl() + ", broker " + server.host + ":"
                + server.brokerPort + ", relay " + server.host + ":" + server.relayPort);
        Thread.currentThread().join();
    }

    /** The value for ServerUrls.setBaseUrl (ConfigReceiver's action_test_server, extra test_server). */
    public String baseUrl() {
        return "http://" + host + ":" + httpPort + "/C2C";
    }

    public StandInServer start() throws IOException {
        synchronized (StandInServer.class) {
            if (keys == null) {
                try {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(1024);
                    keys = generator.generateKeyPair();
                } catch (Exception e) {
                    throw new IOException(e);
                }
                String key = Base64.getMimeEncoder(64, new byte[] {10}).encodeToString(keys.getPublic().getEncoded());
                cert = ("-----BEGIN PUBLIC KEY-----\n" + key + "\n-----END PUBLIC KEY-----\n")
                        .getBytes(StandardCharsets.US_ASCII);
            }
        }
        InetAddress address = InetAddress.getByName(host);
        http = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
        http.createContext("/", this::handleHttp);
        http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r)));
        http.start();
        broker = new ServerSocket(brokerPort, 50, address);
        relay = new ServerSocket(relayPort, 50, address);
        accept(broker, false);
        accept(relay, true);
        udp = new DatagramSocket(21228, address);
        daemon(this::udpRelay).start();
        return this;
    }

    public void stop() {
        http.stop(0);
        close(broker);
        close(relay);
        udp.close();
        timer.shutdownNow();
        synchronized (this) {
            for (Session s : online.values()) {
                close(s.socket);
            }
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        return t;
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (Exception e) {
        }
    }

    private void accept(ServerSocket server, boolean isRelay) {
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> {
                        try {
                            if (isRelay) {
                                relay(socket);
                            } else {
                                broker(socket);
                            }
                        } catch (IOException e) {
                            // the client went away
                        } finally {
                            close(socket);
                        }
                    }).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }).start();
    }

    // ---------------------------------------------------------------- HTTP

    private void handleHttp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] reply;
        try {
            switch (name) {
                case "getCRIRSA": {
                    long time = System.currentTimeMillis() / 1000;
                    issuedTimes.add(time);
                    String url = "http://" + ex.getRequestHeaders().getFirst("Host")
                            + path.substring(0, path.length() - name.length()) + "cc_rsa_public.cert";
                    reply = new JSONObject().put("time", time)
                            .put("md5", hex(MessageDigest.getInstance("MD5").digest(cert))).put("url", url)
                            .toString().getBytes(StandardCharsets.UTF_8);
                    break;
                }
                case "cc_rsa_public.cert":
                    reply = cert;
                    break;
                case "auto_register": {
                    JSONObject json = decrypt(body);
                    String result = "0";
                    if (checkKey(json, "btmac")) {
                        synchronized (this) {
                            result = devices.put(json.optString("btmac"), json) == null ? "1" : "3";
                        }
                    }
                    reply = result.getBytes(StandardCharsets.UTF_8);
                    break;
                }
                case "user_register":
                case "userRegister":
                    reply = encrypt(register(decrypt(body)));
                    break;
                case "updateServiceAppStatus": {
                    JSONObject json = decrypt(body);
                    boolean ok = checkKey(json, "appkey");
                    if (ok) {
                        synchronized (this) {
                            devices.put(json.optString("btmac"), json);
                        }
                    }
                    reply = encrypt(new JSONObject().put("result", ok ? "1" : "0").toString());
                    break;
                }
                case "query_broker_server_info": {
                    JSONObject answer = new JSONObject().put("result", "0");
                    if (checkKey(decrypt(body), "app_key")) {
                        answer = new JSONObject().put("broker_ip", host).put("broker_port", String.valueOf(brokerPort));
                    }
                    reply = encrypt(answer.toString());
                    break;
                }
                case "StatusQueryNew":
                    reply = encrypt(status(decrypt(body)));
                    break;
                case "c2c_ice_server": {
                    // the caller's ICE servers and the credentials of both ends; the callee gets the reply from the caller
                    JSONObject json = decrypt(body);
                    JSONObject answer = new JSONObject().put("result", "FAILED");
                    if (checkKey(json, "type")) {
                        answer = new JSONObject().put("result", "SUCCESS").put("ttl", 86400)
                                .put("localusername", json.optString("local")).put("localpassword", uuid())
                                .put("remoteusername", json.optString("remote")).put("remotepassword", uuid())
                                .put("pc_config", new JSONObject().put("iceServers", new JSONArray()
                                        .put(new JSONObject().put("urls", "turn:" + host + ":3478"))).toString());
                    }
                    reply = encrypt(answer.toString());
                    break;
                }
                case "findNewVersion": {
                    String query = ex.getRequestURI().getQuery(), version = null;
                    for (String pair : (query == null ? "" : query).split("&")) {
                        if (pair.startsWith("version=")) {
                            version = pair.substring(8);
                        }
                    }
                    JSONObject answer = new JSONObject().put("result", 0);
                    if (version != null && !version.equals(appVersion)) {
                        answer.put("result", appForced ? 1 : 2).put("version", appVersion).put("url", sibling(ex, path, name, "app_update.apk"));
                    }
                    reply = answer.toString().getBytes(StandardCharsets.UTF_8);
                    break;
                }
                case "updateService": {
                    JSONObject json = decrypt(body);
                    JSONObject answer = new JSONObject().put("result", 0).put("msg", "unknown device");
                    if (checkKey(json, "btmac")) {
                        answer = json.optString("service_version").equals(serviceVersion) ? new JSONObject().put("result", 2)
                                : new JSONObject().put("result", 1).put("url", sibling(ex, path, name, "service_update.apk"))
                                        .put("md5", hex(MessageDigest.getInstance("MD5").digest(serviceApk))).put("sd_path", 0);
                    }
                    reply = answer.toString().getBytes(StandardCharsets.UTF_8);
                    break;
                }
                case "app_update.apk":
                    reply = appApk;
                    break;
                case "service_update.apk":
                    reply = serviceApk;
                    break;
                case "app_distribute":
                    appInfos.add(appInfo(body));
                    reply = "1".getBytes(StandardCharsets.UTF_8);
                    break;
                default:
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
            }
        } catch (Exception e) {
            // undecryptable body or bad JSON: the app reads the empty reply as a failure
            reply = new byte[0];
        }
        ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        if (reply.length > 0) {
            ex.getResponseBody().write(reply);
        }
        ex.close();
    }

    /** The url of another file in the requested path's folder. */
    private static String sibling(HttpExchange ex, String path, String name, String file) {
        return "http://" + ex.getRequestHeaders().getFirst("Host") + path.substring(0, path.length() - name.length()) + file;
    }

    private synchronized String register(JSONObject json) throws Exception {
        // RegisterUserThread sends country_code, user_id (the phone) and security_code (MD5 of the password,
        // or the raw code when mob_appkey is set)
        String phone = json.optString("user_id");
        String secret = json.optString("security_code");
        JSONObject answer = new JSONObject();
        if (!checkKey(json, "user_id") || phone.isEmpty() || secret.isEmpty()) {
            return answer.put("result", "0").toString();
        }
        User user = find(phone);
        if (user == null) {
            user = new User();
            user.id = String.valueOf(nextId++);
            user.countryCode = json.optString("country_code");
            user.phone = phone;
            user.secret = secret;
            users.put(user.id, user);
            answer.put("result", "1");
        } else {
            // the same phone again: its ID back if the password matches, else failure 3
            answer.put("result", user.secret.equals(secret) ? "2" : "3");
        }
        return answer.put("zalnolio_id", user.id).toString();
    }

    private synchronized String status(JSONObject json) throws Exception {
        JSONArray results = new JSONArray();
        JSONArray names = json.optJSONArray("users");
        boolean ok = checkKey(json, null);
        for (int i = 0; names != null && i < names.length(); i++) {
            String name = names.optString(i);
            User user = find(name);
            // 0 error, 1 offline, 2 asking for help, 3 offering help, 4 / 5 the same while busy, 6 unknown ID
            int status = !ok ? 0 : user == null ? 6 : 1;
            if (ok && user != null) {
                Session c = online.get("C" + user.id), m = online.get("M" + user.id);
                status = c != null ? (c.state == IDLE ? 2 : 4) : m != null ? (m.state == IDLE ? 3 : 5) : 1;
            }
            results.put(new JSONObject().put("id", user != null ? user.id : name)
                    .put("phone", user != null ? user.phone : "").put("status", String.valueOf(status)));
        }
        return new JSONObject().put("results", results).toString();
    }

    /**
     * check_key is NativeRSAUtils mode 3 of "value|time|fingerprint"; field null means "query_status".
     */
    private static boolean checkKey(JSONObject json, String field) {
        try {
            byte[] key = Base64.getMimeDecoder().decode(json.getString("check_key"));
            String text = new String(rsa(Cipher.DECRYPT_MODE, key), StandardCharsets.UTF_8);
            int last = text.lastIndexOf('|'), time = text.lastIndexOf('|', last - 1);
            Object value = field == null ? "query_status" : json.opt(field);
            return text.substring(0, time).equals(String.valueOf(value))
                    && issuedTimes.contains(Long.parseLong(text.substring(time + 1, last)));
        } catch (Exception e) {
            return false;
        }
    }

    /** An AppInfoUploadThread form: each field Base64 of AES/CBC/NoPadding (zero IV and padding) under "extra". */
    private static Map<String, String> appInfo(String body) throws Exception {
        Map<String, String> form = new HashMap<>(), info = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getMimeDecoder().decode(form.remove("extra")), "AES"),
                new IvParameterSpec(new byte[16]));
        for (Map.Entry<String, String> e : form.entrySet()) {
            byte[] plain = aes.doFinal(Base64.getMimeDecoder().decode(e.getValue()));
            info.put(e.getKey(), new String(plain, StandardCharsets.UTF_8).replaceAll("\0+$", ""));
        }
        return info;
    }

    private static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JSONObject decrypt(String body) throws Exception {
        return new JSONObject(new String(rsa(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(body.trim())),
                StandardCharsets.UTF_8));
    }

    private static byte[] encrypt(String text) throws Exception {
        return Base64.getEncoder().encode(rsa(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Block by block with the private key, as RSAUtils_php and NativeRSAUtils cut theirs. */
    private static byte[] rsa(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, keys.getPrivate());
        int keyBytes = ((RSAKey) keys.getPrivate()).getModulus().bitLength() / 8;
        int block = mode == Cipher.ENCRYPT_MODE ? keyBytes - 11 : keyBytes;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += block) {
            out.write(cipher.doFinal(data, off, Math.min(block, data.length - off)));
        }
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- users

    /** By ID, else by phone (the wait screens send an 11-digit entry as a phone). */
    private User find(String name) {
        User user = users.get(name);
        if (user == null) {
            for (User u : users.values()) {
                if (u.phone.equals(name)) {
                    return u;
                }
            }
        }
        return user;
    }

    /** 0 ok, 1 unknown ID, 2 wrong password (the stored MD5, or the password it was made from). */
    private synchronized int check(String id, String password) throws IOException {
        User user = users.get(id);
        if (user == null) {
            return 1;
        }
        try {
            String md5 = hex(MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)));
            return user.secret.equals(password) || user.secret.equalsIgnoreCase(md5) ? 0 : 2;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // ---------------------------------------------------------------- broker

    private void broker(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
            int type = in.readUnsignedShort();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            boolean master = type == 0x1015 || type == 0x1017;
            boolean request = type == 0x1103 || type == 0x1017;
            int replyType = type == 0x1100 ? 0x1102 : type == 0x1103 ? 0x1104 : type == 0x1015 ? 0x1016 : 0x1018;
            if (type != 0x1100 && type != 0x1103 && !master) {
                continue;
            }
            int code = check(text(body, 0, 32), text(body, 34, 32));
            int result = 1;
            if (code != 0) {
                result = !master ? (code == 1 ? 11 : 13) : request ? (code == 1 ? 7 : 8) : (code == 1 ? 13 : 8);
            } else if (request) {
                synchronized (this) {
                    User target = find(text(body, 66, 32));
                    Session peer = target == null ? null : online.get((master ? "C" : "M") + target.id);
                    result = target == null ? 18 : peer == null ? 6 : peer.state != IDLE ? 19 : 1;
                }
            }
            send(socket, result == 1 ? frame(replyType, u16(1), ip(host)) : frame(replyType, u16(result)));
        }
    }

    // ---------------------------------------------------------------- relay

    private void relay(Socket socket) throws IOException {
        Session me = new Session(socket);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        try {
            while (true) {
                int type = in.readUnsignedShort();
                switch (type) {
                    case 0x0130:
                    case 0x0013:
                        answer(me, true);
                        continue;
                    case 0x0230:
                    case 0x0023:
                        answer(me, false);
                        continue;
                    case 0x100B:
                        cancel(me);
                        continue;
                    case 0x100D:
                        cancelAccepted(me);
                        continue;
                    case 0x0021: {
                        // the helper's video login [id:32], answered 33 [u16 1 if that helper is logged in]; the
                        // desktop itself then goes straight from the client to the helper's own video server
                        byte[] id = new byte[32];
                        in.readFully(id);
                        boolean known;
                        synchronized (this) {
                            known = online.containsKey("M" + text(id, 0, 32));
                        }
                        send(me, frameless(u16(0x0021), u16(known ? 1 : 0)));
                        continue;
                    }
                    case 0x0009:
                    case 0x000C: {
                        // bare audio-detect path and mode (plus two zero bytes), passed on without the zeros
                        byte[] b = new byte[4];
                        in.readFully(b);
                        toPeer(me, new byte[] {0, (byte) type, b[0], b[1]});
                        continue;
                    }
                    default:
                        break;
                }
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                switch (type) {
                    case 0x1001:
                    case 0x1010:
                        login(me, type == 0x1010, body);
                        break;
                    case 0x1003:
                    case 0x1012:
                        request(me, text(body, 0, 32));
                        break;
                    case 0x0030:
                    case 0x0020:
                        if (body.length == 0) {
                            toPeer(me, frame(me.master ? 0x0A0F : 2574));
                        } else if (!apkReply(me, body)) {
                            toPeer(me, body);
                        }
                        break;
                    case 0x009D:
                        // a client fetching a file of sendApk: [session][client uuid][helper uuid]
                        send(socket, frame(0x00EB, u16(1)));
                        sendApkData(socket, text(body, 0, 32), false);
                        break;
                    case 0x0096:
                        // its end: [0x00A4][len][session]
                        apkReplies.add(text(body, 6, 32) + " finish");
                        break;
                    case 0x01E0:
                    case 0x001E:
                        send(me, frame(type, u16(1)));
                        break;
                    default:
                        break;
                }
            }
        } finally {
            leave(me);
        }
    }

    /**
     * Plays a helper that sends the logged-in client a file to install, over the code's messages: 0x00E0
     * [session][name] asks; when the client says yes (0x00E1) the file comes straight from a socket of the helper
     * (direct: 0x00E3 [session][address][port u16], then 0x00E5 chunks, acked with 0x00A4), or through the file
     * transfer server, this relay port (0x009C [session][helper uuid][address][port u32]; the client logs in with
     * 0x009D, gets 0x00EB 1 and deflated 0x00A3 chunks and ends with 0x0096). A chunk's 8-byte field counts the
     * bytes still to come. Returns the session; the client's answers go to apkReplies.
     */
    public String sendApk(String clientId, File file, boolean direct) throws IOException {
        Session client;
        synchronized (this) {
            client = online.get("C" + clientId);
        }
        if (client == null) {
            throw new IOException(clientId + " is not logged in");
        }
        String session = uuid();
        apks.put(session, file);
        if (direct) {
            directApks.add(session);
        }
        send(client, frame(0x00E0, fixed(session, 32), file.getName().getBytes(StandardCharsets.UTF_8)));
        return session;
    }

    /** The client's 0x00E1 [session][u16 1: yes] and 0x00E4 [session] to a file of sendApk. */
    private boolean apkReply(Session me, byte[] body) throws IOException {
        int type = body.length < 40 ? 0 : ByteBuffer.wrap(body).getShort();
        String session = type == 0 ? "" : text(body, 6, 32);
        if ((type != 0x00E1 && type != 0x00E4) || !apks.containsKey(session)) {
            return false;
        }
        short answer = ByteBuffer.wrap(body, 38, 2).getShort();
        apkReplies.add(session + (type == 0x00E4 ? " E4" : " E1 " + answer));
        if (type == 0x00E1 && answer == 1 && directApks.contains(session)) {
            ServerSocket helper = new ServerSocket(0, 1, InetAddress.getByName(host));
            daemon(() -> {
                try (ServerSocket server = helper; Socket socket = server.accept()) {
                    sendApkData(socket, session, true);
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    byte[] ack = new byte[38];
                    in.readFully(ack);
                    apkReplies.add(text(ack, 6, 32) + " ack");
                } catch (IOException e) {
                    // the client went away
                }
            }).start();
            send(me, frame(0x00E3, fixed(session, 32), ip(host), u16(helper.getLocalPort())));
        } else if (type == 0x00E1 && answer == 1) {
            send(me, frame(0x009C, fixed(session, 32), fixed(uuid(), 32), ip(host), u32(relayPort)));
        }
        return true;
    }

    private void sendApkData(Socket socket, String session, boolean direct) throws IOException {
        File file = apks.get(session);
        if (file == null) {
            return;
        }
        byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
        byte[] name = file.getName().getBytes(StandardCharsets.UTF_8);
        int off = 0;
        do {
            byte[] chunk = Arrays.copyOfRange(data, off, Math.min(data.length, off + 4096));
            off += chunk.length;
            if (direct) {
                send(socket, frame(0x00E5, fixed(session, 32), u32(name.length), name, u64(data.length - off), chunk));
            } else {
                // no key (16 zero bytes), not encrypted, compressed
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (DeflaterOutputStream out = new DeflaterOutputStream(zipped)) {
                    out.write(chunk);
                }
                send(socket, frame(0x00A3, fixed(session, 32), new byte[16], new byte[] {0, 1}, u32(name.length), name,
                        u64(data.length - off), zipped.toByteArray()));
            }
        } while (off < data.length);
    }

    private void login(Session me, boolean master, byte[] body) throws IOException {
        String id = text(body, 0, 32);
        int code = check(id, text(body, 34, 32));
        int result = code == 0 ? 1 : master ? (code == 1 ? 7 : 5) : (code == 1 ? 11 : 13);
        Session old = null;
        if (code == 0) {
            synchronized (this) {
                me.master = master;
                me.id = id;
                me.phone = users.get(id).phone;
                me.scheme = ByteBuffer.wrap(body, 32, 2).getShort();
                if (master) {
                    me.localIp = text(body, 67, 49);
                    me.audioMode = ByteBuffer.wrap(body, 116, 2).getShort();
                    me.osType = ByteBuffer.wrap(body, 118, 2).getShort();
                } else {
                    int pkgLen = ByteBuffer.wrap(body, 116, 4).getInt();
                    int modelLen = ByteBuffer.wrap(body, 120 + pkgLen, 4).getInt();
                    me.model = new String(body, 124 + pkgLen, modelLen, StandardCharsets.UTF_8);
                }
                old = online.put((master ? "M" : "C") + id, me);
            }
        }
        send(me, frame(master ? 0x1011 : 0x1002, u16(result)));
        if (old != null && old != me) {
            // a new login of the same ID takes over; the old connection's end is handled by leave()
            close(old.socket);
        }
    }

    private synchronized void request(Session me, String name) {
        User user = find(name);
        Session target = user == null || me.id == null ? null : online.get((me.master ? "C" : "M") + user.id);
        if (target == null || target.state != IDLE || me.state != IDLE) {
            send(me, frame(me.master ? 4115 : 0x1004, u16(target == null || me.state != IDLE ? 0 : 3)));
            return;
        }
        me.state = ASKING;
        target.state = ASKED;
        me.peer = target;
        target.peer = me;
        me.timeout = timer.schedule(() -> answerTimeout(me), answerTimeoutMs, TimeUnit.MILLISECONDS);
        if (me.master) {
            send(target, frame(0x0132, fixed(me.id, 32), fixed(me.phone, 32), u16(me.audioMode), u16(me.osType)));
        } else {
            byte[] model = me.model.getBytes(StandardCharsets.UTF_8);
            // the controlled login carries no audio mode or OS type: 2 (both ways) and 0
            send(target, frame(18, fixed(me.id, 32), fixed(me.phone, 32), u32(model.length), model, u16(2), u16(0)));
        }
    }

    private synchronized void answer(Session me, boolean accepted) {
        Session asker = me.peer;
        if (me.state != ASKED || asker == null) {
            return;
        }
        if (!accepted) {
            unpair(me);
            send(asker, frame(asker.master ? 4115 : 0x1004, u16(1)));
            return;
        }
        asker.timeout.cancel(false);
        me.state = asker.state = PAIRED;
        long serviceId = nextServiceId++;
        Session c = me.master ? asker : me, m = me.master ? me : asker;
        if (asker == c) {
            // the helper sends its public key on "paired" (105)
            send(m, frame(105, fixed(c.id, 32)));
            send(c, frame(0x1004, u16(2), fixed(m.id, 32), fixed(m.phone, 32), ip(m.localIp), u16(m.scheme),
                    u16(m.audioMode), u16(m.osType), u64(serviceId)));
        } else {
            send(m, frame(4115, u16(2), fixed(c.id, 32), fixed(c.phone, 32), u16(2), u64(serviceId),
                    u64(System.currentTimeMillis())));
            send(c, frame(0x0690, fixed(m.id, 32), fixed(m.phone, 32), ip(m.localIp), u16(m.scheme), u64(serviceId)));
        }
        send(c, frame(0x0A70));
    }

    private synchronized void answerTimeout(Session asker) {
        Session target = asker.peer;
        if (asker.state != ASKING || target == null) {
            return;
        }
        unpair(asker);
        send(asker, frame(asker.master ? 4115 : 0x1004, u16(4)));
        send(target, target.master ? frame(30, u16(0)) : frame(0x007A));
    }

    /** The asker withdraws its request. */
    private synchronized void cancel(Session me) {
        Session target = me.peer;
        if (me.state != ASKING || target == null) {
            return;
        }
        unpair(me);
        send(target, bare(target.master ? 4107 : 0x0140));
    }

    /** Either side of a pair withdraws after the acceptance. */
    private synchronized void cancelAccepted(Session me) {
        Session peer = me.peer;
        if (me.state != PAIRED || peer == null) {
            return;
        }
        unpair(me);
        send(peer, bare(peer.master ? 4109 : 0x01F0));
    }

    private synchronized void leave(Session me) {
        if (me.id != null) {
            online.remove((me.master ? "M" : "C") + me.id, me);
        }
        Session peer = me.peer;
        if (peer == null) {
            return;
        }
        int state = me.state;
        unpair(me);
        if (state == ASKING) {
            send(peer, bare(peer.master ? 4107 : 0x0140));
        } else if (state == ASKED) {
            send(peer, frame(peer.master ? 4115 : 0x1004, u16(0)));
        } else {
            send(peer, peer.master ? bare(82) : frame(0xAE));
        }
    }

    private void unpair(Session me) {
        for (Session s : new Session[] {me, me.peer}) {
            if (s != null && s.timeout != null) {
                s.timeout.cancel(false);
            }
        }
        if (me.peer != null) {
            me.peer.state = IDLE;
            me.peer.peer = null;
        }
        me.state = IDLE;
        me.peer = null;
    }

    private synchronized void toPeer(Session me, byte[] message) {
        if (me.state == PAIRED && me.peer != null) {
            send(me.peer, message);
        }
    }

    // ---------------------------------------------------------------- UDP voice relay

    private void udpRelay() {
        byte[] buf = new byte[65507];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                int type = p.getLength() < 2 ? -1 : ByteBuffer.wrap(buf).getShort() & 0xFFFF;
                if (type == 0x0200 || type == 0x0203) {
                    hello(type == 0x0203, text(Arrays.copyOf(buf, p.getLength()), 2, 32),
                            (InetSocketAddress) p.getSocketAddress());
                } else if (type == 0x00B0 && p.getLength() > 54) {
                    udp.send(new DatagramPacket(buf, 54, p.getLength() - 54, InetAddress.getByName(text(buf, 3, 49)),
                            ByteBuffer.wrap(buf, 52, 2).getShort() & 0xFFFF));
                }
            } catch (IOException e) {
                // closed by stop(), or a datagram that names no address
            }
        }
    }

    private synchronized void hello(boolean master, String id, InetSocketAddress from) throws IOException {
        Session me = online.get((master ? "M" : "C") + id);
        if (me == null) {
            return;
        }
        udp.send(new DatagramPacket(u16(master ? 0x0205 : 0x0201), 2, from));
        if (!from.equals(me.udp)) {
            me.udp = from;
            toPeer(me, frameless(u16(master ? 0x0204 : 0x0202), ip(from.getAddress().getHostAddress()), u16(from.getPort())));
        }
    }

    // ---------------------------------------------------------------- bytes (big-endian, as both clients)

    private void send(Session s, byte[] data) {
        try {
            send(s.socket, data);
        } catch (IOException e) {
            close(s.socket);
        }
    }

    private static void send(Socket socket, byte[] data) throws IOException {
        OutputStream out = socket.getOutputStream();
        synchronized (socket) {
            out.write(data);
            out.flush();
        }
    }

    /** A fixed field: NUL-padded text, cut at the first NUL or '%'. */
    private static String text(byte[] body, int off, int len) {
        String s = new String(body, off, Math.max(0, Math.min(len, body.length - off)), StandardCharsets.UTF_8);
        int end = s.indexOf('\0');
        s = end < 0 ? s : s.substring(0, end);
        end = s.indexOf('%');
        return (end < 0 ? s : s.substring(0, end)).trim();
    }

    private static byte[] fixed(String s, int len) {
        return Arrays.copyOf((s == null ? "" : s).getBytes(StandardCharsets.UTF_8), len);
    }

    /** A 50-byte address field: one status byte, then the address and '%' in 49 bytes. */
    private static byte[] ip(String address) {
        return frameless(new byte[1], fixed(address + "%", 49));
    }

    private static byte[] u16(int v) {
        return ByteBuffer.allocate(2).putShort((short) v).array();
    }

    private static byte[] u32(int v) {
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    private static byte[] u64(long v) {
        return ByteBuffer.allocate(8).putLong(v).array();
    }

    private static byte[] bare(int type) {
        return u16(type);
    }

    /** [type u16][length u32 of the body][body]. */
    private static byte[] frame(int type, byte[]... parts) {
        byte[] body = frameless(parts);
        return frameless(u16(type), u32(body.length), body);
    }

    private static byte[] frameless(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}

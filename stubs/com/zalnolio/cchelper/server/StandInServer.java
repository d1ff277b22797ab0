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
// Messages the clients send with no type of their own in the code, as this server reads them: cancel a request
// = bare 0x100B, cancel after acceptance = bare 0x100D (the master decodes both), come back = 0x01E0 [len 0]
// (controlled) and 0x001E [len 0] (master). Any other [type][len] message is read and ignored.
// What the server sends for the pairing: master <- 18 (incoming request), 105 (paired, after it accepted), 4115
// (request result: 0 not available, 1 rejected, 2 accepted + the client's info, 3 busy, 4 timeout), 4107 / 4109
// (cancel / cancel accepted), 30 [u16] (0: your answer timed out, 1: come back confirmed), 82 (peer left);
// controlled <- 0x0132 (incoming request), 0x1004 (request result, same codes; 2 + the helper's info), 0x0690
// (paired after it accepted), 0x0140 / 0x01F0 (cancel / cancel accepted), 0x007A (answer timed out), 0x01E0 [u16]
// (come back confirmed), 0x00AE (peer left), and after pairing 0x0A70 (start audio detection); its 0x0009 path mode
// reaches the master as 9, the master's 0x000C path mode reaches it as 0x000C.
package com.zalnolio.cchelper.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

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
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r));
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> online = new HashMap<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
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
        return this;
    }

    public void stop() {
        http.stop(0);
        close(broker);
        close(relay);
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
                        if (body.length > 0) {
                            toPeer(me, body);
                        }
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

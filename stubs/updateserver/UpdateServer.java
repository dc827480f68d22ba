package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tallalix.updateself.download.PacketPolicies;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * STAND-IN for the maker's update server, which can't be had here. It serves one APK file given
 * at start, with its versionCode, policy, update frequency and changelog, on the loopback address
 * only.
 * <ul>
 * <li>POST (the query): the packet is DES/ECB-encrypted with the protocol key and zero-padded; it
 * holds a {"head", "body"} frame. The answer is a frame of the same kind whose body is the update
 * info JSON, with md5, totelsize and fileUrl worked out from the file and this server's address.
 * <li>GET /&lt;file name&gt; (the download): honours "Range: bytes=N-" with 206 and
 * Content-Range.
 * </ul>
 * Usage: UpdateServer APK VERSION_CODE POLICY UPDATE_FREQUENCY CHANGELOG [PORT]
 */
public class UpdateServer {
    public static final int DEFAULT_PORT = 3051;

    private final File mApk;
    private final int mVerCode;
    private final int mPolicy;
    private final int mUpdateFrequency;
    private final String mChangelog;
    private HttpServer mServer;

    /** Request lines seen, e.g. "GET /app.apk bytes=100-". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public UpdateServer(File apk, int verCode, int policy, int updateFrequency, String changelog) {
        mApk = apk;
        mVerCode = verCode;
        mPolicy = policy;
        mUpdateFrequency = updateFrequency;
        mChangelog = changelog;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 5 ? Integer.parseInt(args[5]) : DEFAULT_PORT;
        new UpdateServer(new File(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                Integer.parseInt(args[3]), args[4]).start(port);
        System.out.println("update server on 127.0.0.1:" + port + " serving " + args[0]);
    }

    public UpdateServer start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                System.out.println("update server: " + e);
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        mServer.start();
        return this;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String range = exchange.getRequestHeaders().getFirst("Range");
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                + (range == null ? "" : " " + range);
        requests.add(line);
        System.out.println("update server: " + line);

        if ("POST".equals(exchange.getRequestMethod())) {
            answerQuery(exchange);
        } else if (exchange.getRequestURI().getPath().equals("/" + mApk.getName())) {
            serveFile(exchange, range);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private void answerQuery(HttpExchange exchange) throws Exception {
        byte[] plain = des(Cipher.DECRYPT_MODE, readAll(exchange.getRequestBody()));
        int length = plain.length;
        while (length > 0 && plain[length - 1] == 0) {
            length--;
        }
        JSONObject request = new JSONObject(new String(plain, 0, length, StandardCharsets.UTF_8));
        System.out.println("update server: query " + request.getString("body"));

        byte[] apk = Files.readAllBytes(mApk.toPath());
        JSONObject info = new JSONObject();
        info.put("policy", mPolicy);
        info.put("updateFrequency", mUpdateFrequency);
        info.put("verCode", mVerCode);
        info.put("md5", md5(apk));
        info.put("fileUrl", "http://127.0.0.1:" + getPort() + "/" + mApk.getName());
        info.put("dContent", mChangelog);
        info.put("totelsize", apk.length);

        JSONObject reply = new JSONObject();
        reply.put("head", request.getString("head"));
        reply.put("body", info.toString());
        send(exchange, 200, des(Cipher.ENCRYPT_MODE, reply.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private void serveFile(HttpExchange exchange, String range) throws IOException {
        long total = mApk.length();
        long start = 0;
        if (range != null && range.startsWith("bytes=")) {
            start = Long.parseLong(range.substring(6, range.indexOf('-')));
        }
        if (start >= total && start > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        byte[] body = new byte[(int) (total - start)];
        try (RandomAccessFile file = new RandomAccessFile(mApk, "r")) {
            file.seek(start);
            file.readFully(body);
        }
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (total - 1) + "/" + total);
        }
        send(exchange, range != null ? 206 : 200, body);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** DES/ECB without padding; what is encrypted is zero-padded to whole blocks. */
    private static byte[] des(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(
                new DESKeySpec(PacketPolicies.SECRET_KEY.getBytes(StandardCharsets.UTF_8))));
        if (mode == Cipher.ENCRYPT_MODE) {
            data = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        }
        return cipher.doFinal(data);
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }
}

/*
 * Stand-in control service on 127.0.0.1 over HTTPS: serves the signed service configuration.
 * The Ed25519 key pair and the TLS certificate are made when it starts; the payload is signed over
 * its canonical JSON (sorted keys, no whitespace); the answer carries an ETag, and a matching
 * If-None-Match gets 304.
 */
package standin;

import android.util.Base64;

import com.google.crypto.tink.subtle.Ed25519Sign;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ControlServer implements AutoCloseable {
    public final String keyId = "control-key-1";
    public final String publicKey;
    private final Ed25519Sign signer;
    /** The configuration served; tests may replace it. */
    public volatile JSONObject payload;
    /** "path If-None-Match" of each request. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    public ControlServer(JSONObject payload) throws Exception {
        this.payload = payload;
        Ed25519Sign.KeyPair keys = Ed25519Sign.KeyPair.newKeyPair();
        signer = new Ed25519Sign(keys.getPrivateKey());
        publicKey = Base64.encodeToString(keys.getPublicKey(), Base64.NO_WRAP);
        SSLContext tls = tls();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String match = exchange.getRequestHeaders().getFirst("If-None-Match");
            requests.add(exchange.getRequestURI().getPath() + " " + match);
            try {
                byte[] body = signed(this.payload).getBytes(StandardCharsets.UTF_8);
                String etag = "\"" + hex(MessageDigest.getInstance("SHA-256").digest(body)).substring(0, 16) + "\"";
                exchange.getResponseHeaders().set("ETag", etag);
                if (etag.equals(match)) {
                    exchange.sendResponseHeaders(304, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            } catch (Exception error) {
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The wrapper the app verifies: algorithm, key id, payload and the signature over it. */
    public String signed(JSONObject payload) throws Exception {
        byte[] signature = signer.sign(canonical(payload).getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("signature_algorithm", "Ed25519").put("signing_key_id", keyId)
                .put("payload", payload).put("signature", Base64.encodeToString(signature, Base64.NO_WRAP)).toString();
    }

    private static String canonical(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            TreeSet<String> names = new TreeSet<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) names.add(keys.next());
            StringBuilder out = new StringBuilder("{");
            for (String name : names) {
                if (out.length() > 1) out.append(',');
                out.append(quote(name)).append(':').append(canonical(object.get(name)));
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int index = 0; index < array.length(); index++) {
                if (index > 0) out.append(',');
                out.append(canonical(array.get(index)));
            }
            return out.append(']').toString();
        }
        return value instanceof String ? quote((String) value) : String.valueOf(value);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte item : bytes) out.append(String.format("%02x", item & 0xff));
        return out.toString();
    }

    /** A self-signed certificate for 127.0.0.1 made with the JDK's keytool, trusted by this process. */
    private static SSLContext tls() throws Exception {
        File store = File.createTempFile("control", ".p12");
        store.delete();
        char[] password = "stand-in".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "control", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "stand-in", "-keypass", "stand-in").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

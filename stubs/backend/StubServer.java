/*
 * Stand-in for the app's HTTPS backend (the real server can't be had here): a small HTTP/1.1 server over TLS
 * on 127.0.0.1:443 that answers for all five host names the app uses. The request line is read as bytes and
 * decoded as UTF-8 (the JDK client sends a city raw), and query values are also percent-decoded (as a phone
 * sends them). The rules and the state live in Backend. Run alone for a look with curl:
 *   mvn -q test-compile exec:java -Dexec.mainClass=backend.StubServer -Dexec.classpathScope=test
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class StubServer {

    private static ServerSocket server;
    private static Thread acceptor;

    /** Starts the server once per JVM; the key store comes from -Dstub.keystore / -Dstub.pass. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] pass = System.getProperty("stub.pass", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-key.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        ServerSocket listening = ctx.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        server = listening;
        Thread t = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket s = listening.accept();
                    new Thread(() -> serve(s)).start();
                } catch (Throwable ignored) {
                }
            }
        }, "stub-server");
        t.setDaemon(true);
        t.start();
        acceptor = t;
    }

    /**
     * Closes the server, as if the backend were down; start() opens it again with the same state. The port is
     * only free once the accepting thread has left accept(), so this waits for it.
     */
    public static synchronized void stop() throws Exception {
        server.close();
        acceptor.join();
        server = null;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend stand-in on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    private static void serve(Socket s) {
        try (Socket sock = s) {
            InputStream in = sock.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            int length = 0;
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
            }
            byte[] body = in.readNBytes(length);
            String target = requestLine[1];
            int q = target.indexOf('?');
            String path = URLDecoder.decode(q < 0 ? target : target.substring(0, q), StandardCharsets.UTF_8);
            Map<String, String> query = new HashMap<>();
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    int e = pair.indexOf('=');
                    if (e > 0) query.put(pair.substring(0, e), URLDecoder.decode(pair.substring(e + 1), StandardCharsets.UTF_8));
                }
            }
            Object res;
            try {
                res = Backend.handle(requestLine[0], path, query, body);
            } catch (Exception e) {
                res = Backend.error(400, "请求不对：" + e.getMessage());
            }
            write(sock.getOutputStream(), res);
        } catch (Exception ignored) {
        }
    }

    private static void write(OutputStream out, Object res) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] data;
        if (res instanceof JSONObject) {
            status = ((JSONObject) res).optInt("code", 200);
            data = res.toString().getBytes(StandardCharsets.UTF_8);
        } else if (res == null) {
            status = 204;
            data = new byte[0];
        } else {
            data = (byte[]) res;
            type = data.length > 1 && data[1] == 'P' ? "image/png" : "image/jpeg";
        }
        String head = "HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Status") + "\r\n"
                + (status == 204 ? "" : "Content-Type: " + type + "\r\n")
                + "Content-Length: " + data.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) throw new IOException("closed");
            if (b != '\r') buf.write(b);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }
}

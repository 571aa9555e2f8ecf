package shz.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** 针对127.0.0.1上本地回显服务器的HTTP请求 */
class HttpHelpTest {

    static HttpServer server;
    static String base;

    /** 回显"METHOD uri X-Test Content-Type body"; 以/missing开头的路径返回404 */
    static HttpServer echo(HttpServer s) {
        s.createContext("/", ex -> {
            String text = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Test")
                    + " " + ex.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = text.getBytes(StandardCharsets.UTF_8);
            boolean head = ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, head ? -1 : out.length);
            if (!head) ex.getResponseBody().write(out);
            ex.close();
        });
        s.start();
        return s;
    }

    @BeforeAll
    static void start() throws Exception {
        server = echo(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void requestsReachTheServer() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("a", "1 2");
        params.put("b", "中");
        assertEquals(base + "/q?a=1+2&b=%E4%B8%AD", HttpHelp.jointUrl(base + "/q", params));
        assertEquals(base + "/q?x=0&a=1+2&b=%E4%B8%AD", HttpHelp.jointUrl(base + "/q?x=0", params));
        assertEquals(base + "/q", HttpHelp.jointUrl(base + "/q", Map.of()));

        assertEquals("GET /q?a=1+2&b=%E4%B8%AD v null ", HttpHelp.get(HttpHelp.jointUrl(base + "/q", params), Map.of("X-Test", "v")));
        assertEquals("POST /p null application/x-www-form-urlencoded body", HttpHelp.post(base + "/p", null, "body".getBytes()));
        assertEquals("PUT /p null null b", HttpHelp.put(base + "/p", null, "b".getBytes()));
        assertEquals("DELETE /d null null ", HttpHelp.delete(base + "/d", null));
        assertEquals("", HttpHelp.head(base + "/h", null));
        InputStream is = HttpHelp.requestIs(base + "/s", null, "OPTIONS", null);
        assertEquals("OPTIONS /s null null ", new String(IOHelp.read(is), StandardCharsets.UTF_8));

        PRException e = assertThrows(PRException.class, () -> HttpHelp.get(base + "/missing", null));
        assertTrue(e.getMessage().startsWith("404"), e.getMessage());
        assertThrows(PRException.class, () -> HttpHelp.get("http://127.0.0.1:1/", null));
    }

    @Test
    void uploadMultipartFile() {
        String answer = HttpHelp.uploadMultipartFile(base + "/up", "doc", "hello".getBytes(), "a.txt");
        String prefix = "POST /up null multipart/form-data; boundary=";
        assertTrue(answer.startsWith(prefix), answer);
        String boundary = answer.substring(prefix.length(), answer.indexOf(' ', prefix.length()));
        assertEquals(32, boundary.length());
        assertTrue(answer.endsWith(" --" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"doc\"; filename=\"a.txt\"\r\n\r\n"
                + "hello\r\n--" + boundary + "--\r\n"), answer);
        assertTrue(HttpHelp.uploadMultipartFile(base + "/up", "x".getBytes(), "b.txt").contains("name=\"file\""));
    }

    @Test
    void httpsTrustsAsTheJvmDoesWhenNoCertificateIsGiven(@TempDir Path dir) throws Exception {
        Path store = dir.resolve("server.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "changeit",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        echo(https);
        String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/s";
        try {
            Certificate certificate = ks.getCertificate("server");
            assertEquals("GET /s null null ", HttpHelp.request(url, () -> HttpHelp.getDefaultSSLContext(certificate),
                    null, "GET", null, null, 0, 5000, 5000, StandardCharsets.UTF_8));

            // the JVM is told to trust the server's store: the default context must trust it too
            System.setProperty("javax.net.ssl.trustStore", store.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            assertEquals("GET /s null null ", HttpHelp.get(url, null));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
            https.stop(0);
        }
    }
}

/*
 * Starts a loopback HTTP server that echoes each request's method, URI, X-Test header,
 * Content-Type and body as one line, then calls HttpHelp against it and compares the echoed text.
 * Status codes are chosen by path so that error and non-200 success handling can be checked. For
 * HTTPS, keytool builds PKCS12 stores, one alias's key is loaded into an HttpsServer running the
 * same echo handler, and requests use SSL contexts that trust chosen certificates or, with none
 * given, the JVM's own trust settings.
 */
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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

    /**
     * Shared by all tests; created once before them and stopped after them.
     */
    static HttpServer server;
    /**
     * Scheme, loopback address and the port the server was given.
     */
    static String base;

    /** 回显"METHOD uri X-Test Content-Type body"; 以/missing开头的路径返回404 */
    static HttpServer echo(HttpServer s) {
        // Fields are joined by single spaces, so a missing header prints as "null" and an empty
        // body leaves a trailing space.
        s.createContext("/", ex -> {
            String text = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Test")
                    + " " + ex.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = text.getBytes(StandardCharsets.UTF_8);
            boolean head = ex.getRequestMethod().equals("HEAD");
            String path = ex.getRequestURI().getPath();
            // A length of -1 tells the server the response has no body, which is why nothing is
            // written for HEAD.
            ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : path.startsWith("/made") ? 201 : 200, head ? -1 : out.length);
            if (!head) ex.getResponseBody().write(out);
            ex.close();
        });
        s.start();
        return s;
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back to build base.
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
        // Parameters are URL-encoded in insertion order and appended after '&' when the URL
        // already has a query; an empty map leaves the URL as it is.
        assertEquals(base + "/q?a=1+2&b=%E4%B8%AD", HttpHelp.jointUrl(base + "/q", params));
        assertEquals(base + "/q?x=0&a=1+2&b=%E4%B8%AD", HttpHelp.jointUrl(base + "/q?x=0", params));
        assertEquals(base + "/q", HttpHelp.jointUrl(base + "/q", Map.of()));

        assertEquals("GET /q?a=1+2&b=%E4%B8%AD v null ", HttpHelp.get(HttpHelp.jointUrl(base + "/q", params), Map.of("X-Test", "v")));
        // With null headers, post is expected to send a form-urlencoded Content-Type while put
        // sends none, and a 201 from /made still returns the body.
        assertEquals("POST /p null application/x-www-form-urlencoded body", HttpHelp.post(base + "/p", null, "body".getBytes()));
        assertEquals("POST /made null application/x-www-form-urlencoded b", HttpHelp.post(base + "/made", null, "b".getBytes()));
        assertEquals("PUT /p null null b", HttpHelp.put(base + "/p", null, "b".getBytes()));
        assertEquals("DELETE /d null null ", HttpHelp.delete(base + "/d", null));
        // HEAD gets no body back, so the result is an empty string.
        assertEquals("", HttpHelp.head(base + "/h", null));
        // requestIs takes any method name and hands back the response stream for the caller to
        // read.
        InputStream is = HttpHelp.requestIs(base + "/s", null, "OPTIONS", null);
        assertEquals("OPTIONS /s null null ", new String(IOHelp.read(is), StandardCharsets.UTF_8));

        PRException e = assertThrows(PRException.class, () -> HttpHelp.get(base + "/missing", null));
        // The exception message must begin with the status code.
        assertTrue(e.getMessage().startsWith("404"), e.getMessage());
        // Nothing is expected to listen on port 1, so a connection failure must also surface as
        // PRException.
        assertThrows(PRException.class, () -> HttpHelp.get("http://127.0.0.1:1/", null));
    }

    @Test
    void uploadMultipartFile() {
        String answer = HttpHelp.uploadMultipartFile(base + "/up", "doc", "hello".getBytes(), "a.txt");
        String prefix = "POST /up null multipart/form-data; boundary=";
        assertTrue(answer.startsWith(prefix), answer);
        // The boundary is cut from the echoed Content-Type, between the prefix and the space that
        // precedes the body, and must be 32 characters long.
        String boundary = answer.substring(prefix.length(), answer.indexOf(' ', prefix.length()));
        assertEquals(32, boundary.length());
        assertTrue(answer.endsWith(" --" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"doc\"; filename=\"a.txt\"\r\n\r\n"
                + "hello\r\n--" + boundary + "--\r\n"), answer);
        // Without a field name the part is named "file".
        assertTrue(HttpHelp.uploadMultipartFile(base + "/up", "x".getBytes(), "b.txt").contains("name=\"file\""));
    }

    /** 在PKCS12密钥库store上运行JDK的keytool */
    static void keytool(Path store, String... args) throws Exception {
        // keytool is taken from the running JDK's bin directory, and every call uses the same
        // store type and password.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "changeit"));
        command.addAll(List.of(args));
        // stderr is merged into stdout so both appear in the failure message, and the output is
        // read to its end before waitFor so the process cannot stall on a full pipe.
        Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes());
        assertEquals(0, keytool.waitFor(), out);
    }

    static KeyStore load(Path store) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        return ks;
    }

    /** 以ks中alias的密钥与证书链启动https回显服务器 */
    static HttpsServer https(KeyStore ks, String alias) throws Exception {
        // Copies only the alias's key entry into an empty in-memory store, so the key manager has
        // no other key to offer, such as those of root, ca or other in the chain test.
        KeyStore one = KeyStore.getInstance("PKCS12");
        one.load(null, null);
        one.setKeyEntry(alias, ks.getKey(alias, "changeit".toCharArray()), "changeit".toCharArray(), ks.getCertificateChain(alias));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(one, "changeit".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source select the JDK defaults.
        serverContext.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        echo(https);
        return https;
    }

    static String getS(HttpsServer https, Certificate... certificates) {
        // The SSL context comes from HttpHelp.getDefaultSSLContext over the given certificates.
        return HttpHelp.request("https://127.0.0.1:" + https.getAddress().getPort() + "/s", () -> HttpHelp.getDefaultSSLContext(certificates),
                null, "GET", null, null, 0, 5000, 5000, StandardCharsets.UTF_8);
    }

    @Test
    void httpsTrustsAsTheJvmDoesWhenNoCertificateIsGiven(@TempDir Path dir) throws Exception {
        Path store = dir.resolve("server.p12");
        keytool(store, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1");
        KeyStore ks = load(store);
        HttpsServer https = https(ks, "server");
        String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/s";
        try {
            // Trusting the server's own self-signed certificate is enough.
            assertEquals("GET /s null null ", getS(https, ks.getCertificate("server")));

            // the JVM is told to trust the server's store: the default context must trust it too
            System.setProperty("javax.net.ssl.trustStore", store.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            assertEquals("GET /s null null ", HttpHelp.get(url, null));
        } finally {
            // Clearing the properties in finally keeps them out of other tests, and the server is
            // stopped even when an assertion fails.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
            https.stop(0);
        }
    }

    @Test
    void httpsTrustsAChainUpToAnyGivenCertificate(@TempDir Path dir) throws Exception {
        Path store = dir.resolve("chain.p12");
        for (String alias : new String[]{"other", "root", "ca", "server"}) {
            // Each alias starts as a self-signed key pair marked as a CA by the basic constraints
            // extension.
            keytool(store, "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-dname", "CN=" + alias, "-ext", "bc:c");
        }
        // root签发ca, ca签发server
        String[][] signs = {{"root", "ca", "bc:c=0"}, {"ca", "server", "san=ip:127.0.0.1"}};
        for (String[] sign : signs) {
            Path req = dir.resolve(sign[1] + ".csr"), cert = dir.resolve(sign[1] + ".cer");
            keytool(store, "-certreq", "-alias", sign[1], "-file", req.toString());
            // root signs ca's request with path length 0, then ca signs the server's request with
            // the loopback IP as alternative name; ca is signed first so the server's reply can
            // chain through it.
            keytool(store, "-gencert", "-alias", sign[0], "-infile", req.toString(), "-outfile", cert.toString(), "-ext", sign[2]);
            // Importing the reply replaces the alias's self-signed certificate with the issued
            // chain.
            keytool(store, "-importcert", "-alias", sign[1], "-file", cert.toString(), "-noprompt");
        }
        KeyStore ks = load(store);
        // The chain is server, ca and root.
        assertEquals(3, ks.getCertificateChain("server").length);
        HttpsServer https = https(ks, "server");
        try {
            // Trusting only the root is enough for the three-link chain, extra unrelated
            // certificates do no harm, and trusting only an unrelated certificate makes the
            // request fail with PRException.
            assertEquals("GET /s null null ", getS(https, ks.getCertificate("root")));
            assertEquals("GET /s null null ", getS(https, ks.getCertificate("other"), ks.getCertificate("root")));
            assertThrows(PRException.class, () -> getS(https, ks.getCertificate("other")));
        } finally {
            https.stop(0);
        }
    }
}

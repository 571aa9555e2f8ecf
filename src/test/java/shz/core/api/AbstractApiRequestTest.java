/*
 * Drives AbstractApiRequest end to end against a local JDK HttpServer that echoes back the request
 * as text: method, URI, the X-Req header and the body. EchoRequest puts its argument in a header
 * in init and builds the URL from the server's real port. It renders the gathered field map as a
 * key-sorted body and wraps the reply in Echo, so one string assertion shows which fields reached
 * the map. The server is started in @BeforeAll, before any request reads its port. Unconfigured
 * shows that a subclass lacking @ApiConfig is refused when it is constructed.
 */
package shz.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import shz.core.HttpHelp;
import shz.core.PRException;

class AbstractApiRequestTest {

    static HttpServer server;

    static class Echo implements ApiResponse {
        String text;

        @Override
        public boolean isOk() {
            // True only when the echoed text begins with the HTTP method, so a POST round trip is
            // what makes the response ok.
            return text.startsWith("POST");
        }
    }

    @ApiConfig(url = "http://127.0.0.1:{port}/api", method = "POST")
    static class EchoRequest extends AbstractApiRequest<String, Echo> {
        String name = "n";
        @ApiValue("5")
        Integer size;
        @ApiValue("true")
        boolean flag;
        @ApiIgnore
        String secret = "s";
        String missing;

        @Override
        protected void init(String d, Map<String, Object> reqMap) {
            headers.put("X-Req", d);
        }

        @Override
        protected String url(Map<String, Object> dataMap) {
            // The configured URL carries a "{port}" placeholder, filled with the port the server
            // actually bound, since binding to port 0 picks a free one at start.
            return HttpHelp.jointUrl(config.url.replace("{port}", String.valueOf(server.getAddress().getPort())),
                    Map.of("name", dataMap.get("name")));
        }

        @Override
        protected String body(Map<String, Object> dataMap) {
            // Copying into a TreeMap sorts the keys, so the body string has a fixed order the
            // assertion can match.
            return new TreeMap<>(dataMap).toString();
        }

        @Override
        protected Echo analysis(String response) {
            Echo echo = new Echo();
            echo.text = response;
            return echo;
        }
    }

    static class Unconfigured extends AbstractApiRequest<Void, Echo> {
        @Override
        protected Echo analysis(String response) {
            return null;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose any free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", ex -> {
            byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Req")
                    + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // Sending the exact byte length gives the client a fixed-length body rather than a
            // chunked one.
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void executeSendsTheFieldsAndAnalysisReadsTheAnswer() {
        Echo echo = new EchoRequest().execute("r1");
        assertTrue(echo.isOk());
        // null fields without @ApiValue and @ApiIgnore fields are left out; a primitive keeps its own value
        assertEquals("POST /api?name=n r1 {flag=false, name=n, size=5}", echo.text);
    }

    @Test
    void aRequestWithoutApiConfigIsRefused() {
        // The constructor itself throws, so no request is ever built without a configuration.
        assertThrows(PRException.class, Unconfigured::new);
    }
}

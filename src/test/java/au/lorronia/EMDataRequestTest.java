/*
 * Checks the JSON request and the file downloader against a local HTTP server. /eco answers with
 * the method, raw query and request body it received, plus one value of each JSON kind; /archivo
 * returns four bytes, and /falta returns 404 with no body. Synchronous requests return their
 * result from _Build and keep any failure in _GetError, while background ones deliver identifier,
 * result and error to a handler. Failures carry a numeric code for the step that failed, and
 * parsed values come back as strings, maps and lists.
 */
package au.lorronia;

import static org.junit.Assert.*;

import au.quatetia.EMException;

import com.sun.net.httpserver.HttpServer;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class EMDataRequestTest {
    private HttpServer server;
    private String base;

    /** A peer that echoes how it was asked and answers every JSON kind; /archivo serves bytes. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/eco", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String query = exchange.getRequestURI().getRawQuery();
            // The body is spliced in raw since it is already JSON, or null when the request had
            // none, as with a GET; the query is quoted as it arrived, still percent-encoded.
            String json = "{\"metodo\":\"" + exchange.getRequestMethod() + "\",\"consulta\":" + (query == null ? "null" : "\"" + query + "\"")
                    + ",\"cuerpo\":" + (body.isEmpty() ? "null" : body) + ",\"n\":5,\"ok\":true,\"vacio\":{},\"lista\":[1,null,{\"x\":\"y\"}]}";
            Reply(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/archivo", exchange -> Reply(exchange, 200, new byte[]{1, 2, 3, -4}));
        server.createContext("/falta", exchange -> Reply(exchange, 404, new byte[0]));
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    private static void Reply(com.sun.net.httpserver.HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        // For HttpServer, -1 means no body, while 0 would announce a chunked body of any length,
        // so an empty reply is sent as -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void postsJsonAndParsesEveryKindToMapsListsAndStrings() {
        List<HashMap<String, Object>> items = new ArrayList<>();
        HashMap<String, Object> params = new HashMap<>();
        // Params are an integer and a boolean; the echo shows them parsed back as "3" and "1".
        params.put("idEmpresa", 3);
        params.put("activo", true);
        // _OnItemParsed collects each parsed object as it is completed, so inner objects come
        // first and the reply itself comes last.
        HashMap<String, Object> reply = new EMNetJsonRequest<HashMap<String, Object>, HashMap<String, Object>>(base + "/eco", false)
                ._OnItemParsed(items::add)._Build(params);

        assertEquals("POST", reply.get("metodo"));
        assertEquals("3", ((HashMap) reply.get("cuerpo")).get("idEmpresa"));
        assertEquals("1", ((HashMap) reply.get("cuerpo")).get("activo"));
        assertEquals("5", reply.get("n"));
        assertEquals("1", reply.get("ok"));
        assertNull("an empty object is null under its key", reply.get("vacio"));
        // The list [1,null,{"x":"y"}] comes back with two entries, so the null element is dropped.
        assertEquals(2, ((List) reply.get("lista")).size());
        assertEquals("1", ((List) reply.get("lista")).get(0));
        assertEquals("inner objects come before the one holding them", 4, items.size());
        assertSame(reply, items.get(3));
    }

    @Test
    public void trailingQuestionMarkSendsGetAndBackgroundRequestsReachTheHandler() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("q", "uno dos");
        AtomicReference<Object[]> ended = new AtomicReference<>();
        // The trailing ? makes this a GET with params in the query, where the space becomes %20;
        // the result reaches the handler with the identifier busqueda.
        new EMNetJsonRequest<HashMap<String, Object>, HashMap<String, Object>>(base + "/eco?", params, "busqueda", true,
                (identifier, result, error) -> ended.set(new Object[]{identifier, result, error})).execute();
        AppHost.Await(() -> ended.get() != null);

        assertEquals("busqueda", ended.get()[0]);
        HashMap reply = (HashMap) ended.get()[1];
        assertEquals("GET", reply.get("metodo"));
        assertEquals("q=uno%20dos", reply.get("consulta"));
        assertNull(reply.get("cuerpo"));
        assertNull(ended.get()[2]);
    }

    @Test
    public void failuresCarryTheStepsErrorCode() {
        // A 404 from /falta: _Build returns null and the error carries code 9.
        EMNetJsonRequest<Object, Object> missing = new EMNetJsonRequest<>(base + "/falta", false);
        assertNull(missing._Build());
        assertEquals(9, missing._GetError().__errCode);

        // Nothing listens on localhost port 1, so connecting fails with code 4.
        EMNetJsonRequest<Object, Object> closed = new EMNetJsonRequest<>("http://localhost:1/eco", false);
        closed._Build();
        assertEquals(4, closed._GetError().__errCode);

        // An unknown scheme fails at the first step with code 1.
        EMNetJsonRequest<Object, Object> malformed = new EMNetJsonRequest<>("nota://eco", false);
        malformed._Build();
        assertEquals(1, malformed._GetError().__errCode);

        AtomicReference<Object> error = new AtomicReference<>();
        new EMNetJsonRequest<Object, Object>(base + "/falta", null, "x", true, (identifier, result, e) -> error.set(e)).execute();
        AppHost.Await(() -> error.get() != null);
        assertEquals(9, ((EMException) error.get()).__errCode);

        AtomicReference<Object[]> processed = new AtomicReference<>();
        // A processing step that throws is reported to the handler as code 14 instead of a result.
        new EMNetJsonRequest<Object, Object>(base + "/eco", null, "x", true, (identifier, result, e) -> processed.set(new Object[]{result, e}))
                ._DoInBackground((result, identifier, e) -> { throw new IllegalStateException("sin bytes"); }).execute();
        AppHost.Await(() -> processed.get() != null);
        assertEquals("a failed processing step", 14, ((EMException) processed.get()[1]).__errCode);
    }

    @Test
    public void fileDownloaderHandsOverTheBytesBehindTheUrl() {
        // The -4 checks that negative byte values pass through unchanged.
        ByteArrayOutputStream file = new EMFileDownloader(base + "/archivo?", false)._Build();
        assertArrayEquals(new byte[]{1, 2, 3, -4}, file.toByteArray());

        AtomicReference<ByteArrayOutputStream> posted = new AtomicReference<>();
        // With the one-argument constructor the bytes arrive through the callback, so the test
        // waits for it.
        new EMFileDownloader(base + "/archivo")._SetCallback((identifier, result, error) -> posted.set(result))._Build();
        AppHost.Await(() -> posted.get() != null);
        assertEquals(Arrays.toString(new byte[]{1, 2, 3, -4}), Arrays.toString(posted.get().toByteArray()));
    }
}

/*
 * Tests HttpHelp against a local HttpServer whose single handler records each request's method,
 * URI, headers and body in static fields and echoes METHOD:body back. Each test makes a call
 * through HttpHelp, then checks the reply and the recorded fields, so each check must follow the
 * call it inspects. Besides URL building and each HTTP method, the tests cover non-200 status
 * codes, an HTTP proxy, a read timeout, certificate pinning against a keytool-generated chain, and
 * multipart uploads.
 */
package shz.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import shz.core.model.UploadInfo;

class HttpHelpTest {
    /**
     * Password for every PKCS12 store here; keytool is given the same value as -storepass, so both
     * must change together.
     */
    private static final char[] SECRET = "secret".toCharArray();
    private static final Map<String, String> HEADER = Collections.singletonMap("X-Test", "t");
    private static HttpServer server;
    private static String base;
    /**
     * Volatile because the handler writes them on server pool threads while assertions read them
     * on the test thread; each request overwrites the previous values.
     */
    private static volatile String method, uri, body;
    private static volatile Headers headers;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", HttpHelpTest::echo);
        // A cached pool keeps the slow request from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Records the request and answers "METHOD:body"; /missing answers 404, /slow answers late.
     */
    private static void echo(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod();
        uri = exchange.getRequestURI().toString();
        headers = exchange.getRequestHeaders();
        // The body is read in full before replying; IOHelp.read also closes the request stream.
        body = IOHelp.read(IOHelp.getBr(exchange.getRequestBody(), UTF_8));
        try {
            // The one-second sleep outlasts the 200 ms read timeout used in the timeout test.
            if (uri.endsWith("/slow"))
                Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] out = (method + ":" + body).getBytes(UTF_8);
        // HEAD and 404 replies get length -1, which HttpServer takes as no body; 0 would mean a
        // chunked body instead.
        boolean empty = uri.endsWith("/missing") || method.equals("HEAD");
        exchange.sendResponseHeaders(uri.endsWith("/missing") ? 404 : 200, empty ? -1 : out.length);
        if (!empty)
            exchange.getResponseBody().write(out);
        exchange.close();
    }

    @Test
    void jointUrlAppendsEncodedParams() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("q", "a b&c");
        params.put("n", 1);
        assertEquals("http://h/p?q=a+b%26c&n=1", HttpHelp.jointUrl("http://h/p", params));
        // An existing query string is extended with & rather than a second ?.
        assertEquals("http://h/p?x=1&q=a+b%26c&n=1", HttpHelp.jointUrl("http://h/p?x=1", params));
        // Null and empty maps leave the URL untouched.
        assertEquals("http://h/p", HttpHelp.jointUrl("http://h/p", null));
        assertEquals("http://h/p", HttpHelp.jointUrl("http://h/p", Collections.emptyMap()));
    }

    @Test
    void formatUrlFoldsSlashes() {
        // The double slash after the scheme stays, while later runs of slashes fold to one.
        assertEquals("https://h/a/b/c", HttpHelp.formatUrl("https://h//a///b/c"));
    }

    @Test
    void requestsCarryMethodHeadersAndBody() {
        byte[] data = "数据".getBytes(UTF_8);
        assertEquals("GET:", HttpHelp.get(base + "/r", HEADER));
        assertEquals("t", headers.getFirst("X-Test"));
        assertEquals("POST:数据", HttpHelp.post(base, HEADER, data));
        assertEquals("PUT:数据", HttpHelp.put(base, HEADER, data));
        assertEquals("DELETE:", HttpHelp.delete(base, HEADER));
        assertEquals("OPTIONS:", HttpHelp.options(base, HEADER));
        assertEquals("TRACE:", HttpHelp.trace(base, HEADER, null));
        // HEAD returns no body, so only the recorded method shows the request was made.
        assertEquals("", HttpHelp.head(base, HEADER));
        assertEquals("HEAD", method);
    }

    @Test
    void nonOkStatusFailsWithServerCode() {
        PRException e = assertThrows(PRException.class, () -> HttpHelp.get(base + "/missing", null));
        assertEquals(404, e.getFailure().getCode());
        // The failure carries the HTTP status code, and its message is the status reason phrase.
        assertEquals("Not Found", e.getMessage());
    }

    @Test
    void requestGoesThroughProxyAndTimesOut() {
        int port = server.getAddress().getPort();
        // The URL targets port 1, but the proxy host and port point at the echo server, so the
        // echo reply shows the request went through the proxy.
        assertEquals("GET:", HttpHelp.request("http://localhost:1/via", null, null, "GET", null, "localhost", port,
                1000, 1000, UTF_8));
        // A request sent through an HTTP proxy carries the absolute URL, which is what the handler
        // records.
        assertEquals("http://localhost:1/via", uri);
        // The 200 ms read timeout ends before the handler's one-second sleep, so the call must
        // fail.
        assertThrows(PRException.class, () -> HttpHelp.request(base + "/slow", null, null, "GET", null, null, 0,
                1000, 200, UTF_8));
    }

    @Test
    void chainMustEndAtAPinnedCertificate(@TempDir Path dir) throws Exception {
        // ca signs int, int signs the server's certificate; the server sends that one and int.
        Path file = dir.resolve("chain.p12");
        // bc:c marks ca as a certificate authority so it may sign int.
        keytool(file, "-genkeypair", "-keyalg", "EC", "-alias", "ca", "-dname", "CN=ca", "-ext", "bc:c");
        keytool(file, "-genkeypair", "-keyalg", "EC", "-alias", "int", "-dname", "CN=int");
        keytool(file, "-certreq", "-alias", "int", "-file", dir.resolve("int.csr").toString());
        // int is signed with bc:c as well, so it can in turn sign the server certificate.
        keytool(file, "-gencert", "-alias", "ca", "-ext", "bc:c", "-infile", dir.resolve("int.csr").toString(),
                "-outfile", dir.resolve("int.cer").toString());
        // Importing the signed reply replaces int's self-signed certificate with the chain int,
        // ca.
        keytool(file, "-importcert", "-alias", "int", "-file", dir.resolve("int.cer").toString());
        keytool(file, "-genkeypair", "-keyalg", "EC", "-alias", "server", "-dname", "CN=localhost");
        keytool(file, "-certreq", "-alias", "server", "-file", dir.resolve("server.csr").toString());
        // The SAN entry lets the client's host name check for localhost pass.
        keytool(file, "-gencert", "-alias", "int", "-ext", "san=dns:localhost", "-infile",
                dir.resolve("server.csr").toString(), "-outfile", dir.resolve("server.cer").toString());
        keytool(file, "-importcert", "-alias", "server", "-file", dir.resolve("server.cer").toString());
        KeyStore chain = load(file);
        KeyStore serverStore = KeyStore.getInstance("PKCS12");
        serverStore.load(null, null);
        // Keeping the first two chain entries, server and int, leaves ca out, so the client has to
        // supply it.
        serverStore.setKeyEntry("server", chain.getKey("server", SECRET), SECRET,
                Arrays.copyOf(chain.getCertificateChain("server"), 2));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverStore, SECRET);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source use the defaults; the server only presents
        // its key.
        context.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", HttpHelpTest::echo);
        https.start();
        try {
            String url = "https://localhost:" + https.getAddress().getPort() + "/s";
            Certificate ca = chain.getCertificate("ca");
            assertEquals("GET:", HttpHelp.get(url, () -> HttpHelp.getDefaultSSLContext(ca), null));
            Path otherFile = dir.resolve("other.p12");
            keytool(otherFile, "-genkeypair", "-keyalg", "EC", "-alias", "other", "-dname", "CN=localhost");
            Certificate other = load(otherFile).getCertificate("other");
            // Pinning a certificate unrelated to the chain must make the call fail.
            assertThrows(PRException.class, () -> HttpHelp.get(url, () -> HttpHelp.getDefaultSSLContext(other), null));
            // Pinning several certificates passes as long as one of them, ca, anchors the chain.
            assertEquals("GET:", HttpHelp.get(url, () -> HttpHelp.getDefaultSSLContext(other, ca), null));
        } finally {
            https.stop(0);
        }
    }

    /**
     * Runs keytool on a PKCS12 store whose password is "secret".
     */
    private static void keytool(Path store, String... args) throws Exception {
        // keytool comes from the running JDK; -validity 2 keeps the generated certificates valid
        // for two days.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "secret", "-validity", "2"));
        // Inserting at index 1 puts the subcommand straight after the program path, ahead of the
        // shared options.
        command.addAll(1, Arrays.asList(args));
        // inheritIO shows keytool's output in the test log, and a nonzero exit fails the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    private static KeyStore load(Path file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, SECRET);
        }
        return store;
    }

    @Test
    void uploadSendsOnePartPerFileWithBytes() {
        Map<String, String> header = new LinkedHashMap<>(HEADER);
        // A caller content-type is set so the check below can show that the multipart type
        // replaces it.
        header.put("content-type", "text/plain");
        assertTrue(HttpHelp.uploadMultipartFile(base + "/up", Arrays.asList(
                new UploadInfo("f", "a.txt", "hello".getBytes(UTF_8), UTF_8),
                new UploadInfo("g", "b.txt", new byte[0], UTF_8)), header).startsWith("POST:"));
        String contentType = headers.getFirst("Content-Type");
        assertTrue(contentType.startsWith("multipart/form-data; boundary="));
        // The boundary is everything after the first = in the header.
        String boundary = contentType.substring(contentType.indexOf('=') + 1);
        assertEquals("t", headers.getFirst("X-Test"));
        assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\n"
                + "Content-Type: application/octet-stream; charset=UTF-8\r\n\r\nhello\r\n--" + boundary + "--\r\n", body);
        // An empty file list fails with a 400 client failure.
        PRException e = assertThrows(PRException.class, () -> HttpHelp.uploadMultipartFile(base, Collections.emptyList()));
        assertEquals("上传数据为空", e.getMessage());
        assertEquals(400, e.getFailure().getCode());
    }
}

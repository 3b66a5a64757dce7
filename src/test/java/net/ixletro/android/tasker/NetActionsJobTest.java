/*
 * Runs the app's HTTP actions against a local server and checks both sides: what the server
 * received, and what the task left in its variables or files. A server is started on a free
 * localhost port before each test and stopped after it. Every request goes through answer, which
 * records the request into seen and replies according to its path. The helper http builds action
 * arguments that point at that server, and TaskRuns.run carries out a one-off task holding them.
 * The certificate test brings up its own HTTPS server with a freshly generated key and serves it
 * through the same answer.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class NetActionsJobTest {
    private HttpServer server;
    /**
     * Bare host:port of the running server, filled in by startServer; the port is chosen by the
     * system when it binds port 0, so it is known only after the server is created.
     */
    private String hostPort;
    // what the server last received: method, query, body and the Cookie and User-Agent headers
    private final Map<String, String> seen = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Reply body for /bin; it is not text, and the binary test compares the saved file with it
     * byte for byte.
     */
    private static final byte[] BYTES = { 1, '\r', '\n', (byte) 0xff };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every path is served by answer, which branches on the path itself.
        server.createContext("/", this::answer);
        server.start();
        hostPort = "localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Reads the whole request body before replying. A missing query or header is stored as the
     * text "null" through String.valueOf, so tests compare with strings and never meet a null
     * value.
     */
    private void answer(HttpExchange ex) throws java.io.IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; )
            body.write(b);
        seen.put("method", ex.getRequestMethod());
        seen.put("query", String.valueOf(ex.getRequestURI().getRawQuery()));
        seen.put("body", body.toString("UTF-8"));
        seen.put("cookie", String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
        seen.put("agent", String.valueOf(ex.getRequestHeaders().getFirst("User-Agent")));
        // /missing answers 404 with the body "gone", /bin answers the byte reply as octet-stream,
        // and any other path answers 200 with two lines of text.
        boolean missing = ex.getRequestURI().getPath().equals("/missing");
        boolean binary = ex.getRequestURI().getPath().equals("/bin");
        byte[] reply = binary ? BYTES : (missing ? "gone" : "line one\nline two").getBytes("UTF-8");
        ex.getResponseHeaders().add("Content-Type", binary ? "application/octet-stream" : "text/plain");
        // The exact byte count is given as the length, so the client reads a fixed-length body.
        ex.sendResponseHeaders(missing ? 404 : 200, reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    // HTTP Get/Post arguments: server:port, path, data, cookies, user agent, timeout, content type, output file
    private TaskAction http(int code, String path, String data, String cookies, String agent, String saveTo) {
        // The timeout is fixed at 10 and the content type is left empty; the host argument is the
        // bare host:port of the local server.
        return TaskRuns.action(code, hostPort, path, data, cookies, agent, 10, "", saveTo);
    }

    @Test
    public void httpGetPutsTheResponseInVariables() throws Exception {
        // A space in the data reaches the server as '+', so "q=a b" arrives as the query q=a+b.
        // %HTTPR receives the status and %HTTPD receives the body.
        assertNotNull(TaskRuns.run(TaskRuns.task(http(118, "page", "q=a b", "", "", ""))));
        assertEquals("GET", seen.get("method"));
        assertEquals("q=a+b", seen.get("query"));
        assertEquals("200", TaskRuns.global("%HTTPR"));
        assertEquals("line one\nline two", TaskRuns.global("%HTTPD"));
    }

    @Test
    public void httpPostSendsFormBodyCookiesAndAgent() throws Exception {
        // Data lines become form fields joined by &. "a=1" passes as is. "b=x=y" splits on its
        // first '=', and the '=' in its value is encoded as %3D. "noequals" has no '=' and is left
        // out, giving a=1&b=x%3Dy.
        TaskRuns.run(TaskRuns.task(http(116, "/form", "a=1\nb=x=y\nnoequals", "k=v", "TestAgent", "")));
        assertEquals("POST", seen.get("method"));
        assertEquals("a=1&b=x%3Dy", seen.get("body"));
        assertEquals("k=v", seen.get("cookie"));
        assertEquals("TestAgent", seen.get("agent"));
    }

    @Test
    public void downloadSavesTheBodyToAFile() throws Exception {
        // External storage must read as mounted for the save to happen; the output name is taken
        // relative to the external storage directory, as the read-back below shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TaskRuns.run(TaskRuns.task(http(118, "file", "", "", "", "got.txt")));
        File saved = new File(Environment.getExternalStorageDirectory(), "got.txt");
        // The expected text ends with a newline that the server's reply does not send.
        assertEquals("line one\nline two\n", new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8"));
    }

    @Test
    public void binaryDownloadWithNoTypeGivenIsSavedByteForByte() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TaskRuns.run(TaskRuns.task(http(118, "bin", "", "", "", "got.bin")));
        File saved = new File(Environment.getExternalStorageDirectory(), "got.bin");
        assertArrayEquals(BYTES, Files.readAllBytes(saved.toPath()));
    }

    // a request that accepts any certificate (arg 8) does so on its own connection; the
    // process's default, which other connections use, stays as it was
    @Test
    public void anyCertificateIsAcceptedForTheOneRequestAlone() throws Exception {
        File keys = new File(Files.createTempDirectory("tls").toFile(), "k.p12");
        // keytool from the running JDK writes a self-signed RSA key for CN=localhost into a new
        // PKCS12 store; waitFor makes sure the file exists before it is loaded.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                keys.getPath(), "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=localhost")
                .inheritIO().start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keys), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents the generated self-signed key, and
        // the request can succeed only if the action accepts any certificate.
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Captured before the run; the handler compares the process default with it while the
        // request is being served, which is after the action has opened its connection.
        final SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        https.createContext("/", ex -> {
            seen.put("default", String.valueOf(HttpsURLConnection.getDefaultSSLSocketFactory() == before));
            answer(ex);
        });
        https.start();
        try {
            // The host argument carries the https scheme, and the trailing true is arg 8, which
            // asks for any certificate to be accepted.
            TaskRuns.run(TaskRuns.task(TaskRuns.action(118, "https://localhost:" + https.getAddress().getPort(),
                    "page", "", "", "", 10, "", "", true)));
        } finally {
            // Stopped in finally, so a failing run does not leave the server bound for the rest of
            // the test class.
            https.stop(0);
        }
        assertEquals("200", TaskRuns.global("%HTTPR"));
        assertEquals("true", seen.get("default"));
    }

    @Test
    public void errorStatusStopsTheTaskWithTheCodeSet() throws Exception {
        // A task of two actions: the request to /missing, and then a 547 action that would set
        // %After.
        Intent done = TaskRuns.run(TaskRuns.task(http(118, "missing", "", "", "", ""),
                TaskRuns.action(547, "%After", "ran")));
        assertNotNull(done);
        assertEquals("404", TaskRuns.global("%HTTPR"));
        // 404 is still put in %HTTPR, but the run stops at the failing request, so %After is never
        // set even though a done result comes back.
        assertNull(TaskRuns.global("%After"));
    }
}

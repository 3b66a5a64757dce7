package net.ixletro.android.tasker;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class NetActionsJobTest {
    private HttpServer server;
    private String hostPort;
    // what the server last received: method, query, body and the Cookie and User-Agent headers
    private final Map<String, String> seen = Collections.synchronizedMap(new HashMap<String, String>());

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        hostPort = "localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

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
        boolean missing = ex.getRequestURI().getPath().equals("/missing");
        byte[] reply = (missing ? "gone" : "line one\nline two").getBytes("UTF-8");
        ex.getResponseHeaders().add("Content-Type", "text/plain");
        ex.sendResponseHeaders(missing ? 404 : 200, reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    // HTTP Get/Post arguments: server:port, path, data, cookies, user agent, timeout, content type, output file
    private TaskAction http(int code, String path, String data, String cookies, String agent, String saveTo) {
        return TaskRuns.action(code, hostPort, path, data, cookies, agent, 10, "", saveTo);
    }

    @Test
    public void httpGetPutsTheResponseInVariables() throws Exception {
        assertNotNull(TaskRuns.run(TaskRuns.task(http(118, "page", "q=a b", "", "", ""))));
        assertEquals("GET", seen.get("method"));
        assertEquals("q=a+b", seen.get("query"));
        assertEquals("200", TaskRuns.global("%HTTPR"));
        assertEquals("line one\nline two", TaskRuns.global("%HTTPD"));
    }

    @Test
    public void httpPostSendsFormBodyCookiesAndAgent() throws Exception {
        TaskRuns.run(TaskRuns.task(http(116, "/form", "a=1\nb=x=y\nnoequals", "k=v", "TestAgent", "")));
        assertEquals("POST", seen.get("method"));
        assertEquals("a=1&b=x%3Dy", seen.get("body"));
        assertEquals("k=v", seen.get("cookie"));
        assertEquals("TestAgent", seen.get("agent"));
    }

    @Test
    public void downloadSavesTheBodyToAFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TaskRuns.run(TaskRuns.task(http(118, "file", "", "", "", "got.txt")));
        File saved = new File(Environment.getExternalStorageDirectory(), "got.txt");
        assertEquals("line one\nline two\n", new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8"));
    }

    @Test
    public void errorStatusStopsTheTaskWithTheCodeSet() throws Exception {
        Intent done = TaskRuns.run(TaskRuns.task(http(118, "missing", "", "", "", ""),
                TaskRuns.action(547, "%After", "ran")));
        assertNotNull(done);
        assertEquals("404", TaskRuns.global("%HTTPR"));
        assertNull(TaskRuns.global("%After"));
    }
}

/*
 * Starts a WebContainer inside this JVM on a daemon thread. runPath points at an instance whose
 * config caps connections at one and whose webroot holds a web.xml mapping /fail to
 * FailingServlet. startContainer returns once a probe socket connects, or after 300 tries 100 ms
 * apart. All tests share the container until stopContainer. The tests check the error page, the
 * connection cap and the idle close, using HttpURLConnection or raw sockets.
 */
package com.zenrozo.restcbb.impl.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrozo.restcbb.MainProcess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * WebContainer started as Main starts it, serving a web app with one servlet that fails.
 */
class WebContainerTest {
    private static WebContainer container;

    private static int port;

    @BeforeAll
    static void startContainer() throws Exception {
        port = MainProcess.freePort();
        // The core count is fed into maxConnectionsPerCore so that the cap is 1 on any machine; on
        // 8 cores, 9 * 1 - 8 = 1.
        int cores = Runtime.getRuntime().availableProcessors();
        // lowResourcesConnections=0 limits connections to maxConnectionsPerCore * acceptors - cores = 1.
        Path dir = MainProcess.instance("webcontainer", "httpAddress=127.0.0.1", "httpPort=" + port,
                "lowResourcesConnections=0", "acceptors=1", "maxConnectionsPerCore=" + (cores + 1),
                "webroot=target/instances/webcontainer/webapp");
        // web.xml must exist before container.start reads the webroot.
        Files.createDirectories(dir.resolve("webapp/WEB-INF"));
        Files.write(dir.resolve("webapp/WEB-INF/web.xml"), ("<web-app version=\"3.1\"><servlet><servlet-name>f</servlet-name>"
                + "<servlet-class>" + FailingServlet.class.getName() + "</servlet-class></servlet><servlet-mapping>"
                + "<servlet-name>f</servlet-name><url-pattern>/fail</url-pattern></servlet-mapping></web-app>")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty("runPath", dir.toString());
        container = new WebContainer();
        // start runs on its own thread so the test thread can probe the port. The thread is a
        // daemon, so it cannot keep the test JVM from exiting.
        Thread thread = new Thread(() -> {
            try {
                container.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.setDaemon(true);
        thread.start();
        // About 30 s at most; the probe socket is closed at once by try-with-resources.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopContainer() {
        container.stop();
    }

    public static class FailingServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) {
            throw new IllegalStateException("failed on purpose");
        }
    }

    @Test
    void errorPageHasMessageAndPaddingButNoStackTrace() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/fail").openConnection();
        // The servlet's exception yields 500, and the page is read from the error stream because
        // HttpURLConnection's getInputStream throws for such statuses.
        assertEquals(500, connection.getResponseCode());
        String page = IOUtils.toString(connection.getErrorStream(), "UTF-8");

        assertTrue(page.contains("HTTP ERROR 500"), page);
        assertTrue(page.split("<br/>", -1).length > 20, page);
        // The frame name of the throwing method must not appear, so the page carries the message
        // but no stack trace.
        assertFalse(page.contains("FailingServlet.doGet"), page);
    }

    @Test
    void computedConnectionCountLimitsConnections() throws Exception {
        // Both sockets connect at the TCP level, but with a cap of 1 only first is served.
        try (Socket first = new Socket("127.0.0.1", port); Socket second = new Socket("127.0.0.1", port)) {
            assertTrue(answers(first, 5000));
            second.setSoTimeout(1500);
            // second gets no reply within 1.5 s. After first closes, second is served within 10 s.
            assertThrows(SocketTimeoutException.class, () -> answers(second, 1500));
            first.close();
            assertTrue(answers(second, 10000));
        }
    }

    @Test
    void idleConnectionClosesAfterTheDefaultIdleTime() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(15000);
            // read returns -1 once the server closes the idle connection; the 15 s timeout bounds
            // how long the test waits for that.
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    private static boolean answers(Socket socket, int timeout) throws IOException {
        socket.setSoTimeout(timeout);
        OutputStream out = socket.getOutputStream();
        out.write("GET /none HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        InputStream in = socket.getInputStream();
        // Twelve bytes cover the start of the status line. A read of 0 or -1, or a short read,
        // counts as no answer.
        byte[] head = new byte[12];
        return in.read(head) > 0 && new String(head, StandardCharsets.US_ASCII).startsWith("HTTP/1.1");
    }
}

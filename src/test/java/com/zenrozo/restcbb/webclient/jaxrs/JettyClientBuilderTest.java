/*
 * Runs one embedded Jetty server on a free loopback port for all tests and sends requests to it
 * through clients from JettyClientBuilder. The handler reads the whole body first. With an
 * X-Status header it echoes the body with that status and the request's content type. Otherwise it
 * answers 201 with the method, the User-Agent and the body, or the body's length when the body is
 * over 1024 bytes. procname is set before any client is built because clients send it as
 * User-Agent.
 */
package com.zenrozo.restcbb.webclient.jaxrs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.solar.exception.ExceptionUtils;
import com.huawei.solar.exception.ServiceException;
import com.zenrozo.restcbb.MainProcess;
import com.zenrozo.restcbb.impl.webclient.jaxrs.JettyHttpClientEngine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Clients from JettyClientBuilder against a server on this machine that echoes what it gets.
 */
class JettyClientBuilderTest {
    private static Server server;

    private static String url;

    @BeforeAll
    static void startServer() throws Exception {
        // This must be set before the first client is made; the echo then shows it as the
        // User-Agent.
        System.setProperty("procname", "clienttest");
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request,
                    HttpServletResponse response) throws IOException {
                byte[] body = IOUtils.toByteArray(request.getInputStream());
                // Marks the request handled so Jetty does not go on to answer 404.
                baseRequest.setHandled(true);
                // With X-Status, the body comes back as it is, with that status and its type.
                if (request.getHeader("X-Status") != null) {
                    response.setStatus(Integer.parseInt(request.getHeader("X-Status")));
                    response.setContentType(request.getContentType());
                    response.getOutputStream().write(body);
                    return;
                }
                response.setStatus(201);
                response.setHeader("X-Echo", request.getHeader("X-Echo"));
                response.setContentType("text/plain");
                // Bodies over 1024 bytes are echoed as their length; for example, the 11 MB PUT
                // echoes 11534336.
                response.getWriter().write(request.getMethod() + " " + request.getHeader("User-Agent") + " "
                        + (body.length > 1024 ? String.valueOf(body.length) : new String(body, "UTF-8")));
            }
        });
        server.start();
        url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/echo";
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    void requestGoesThroughJettyEngineWithHeadersAndBody() {
        Client client = JettyClientBuilder.newClient();
        // The client's engine is JettyHttpClientEngine, so the request below goes through Jetty's
        // HTTP client.
        assertTrue(((ResteasyClient) client).httpEngine() instanceof JettyHttpClientEngine);

        Response response = client.target(url).request().header("X-Echo", "hi").post(Entity.text("payload"));

        assertEquals(201, response.getStatus());
        assertEquals("hi", response.getHeaderString("X-Echo"));
        // The client's first request already carries procname as User-Agent.
        assertEquals("POST clienttest payload", response.readEntity(String.class));
        client.close();
    }

    @Test
    void bodyOverTenMegabytesIsSentFromTempFile() {
        Client client = JettyClientBuilder.newClient(30, TimeUnit.SECONDS);
        // 11 * 1024 * 1024 = 11534336 bytes, above the ten megabytes at which the body is sent
        // from a temp file.
        byte[] body = new byte[11 * 1024 * 1024];

        Response response = client.target(url).request()
                .put(Entity.entity(body, MediaType.APPLICATION_OCTET_STREAM_TYPE));

        assertEquals("PUT clienttest " + body.length, response.readEntity(String.class));
        // Temp files are named from the runtime MXBean name with everything but letters and digits
        // removed, and none may remain after the call.
        String prefix = ManagementFactory.getRuntimeMXBean().getName().replaceAll("[^0-9a-zA-Z]", "");
        assertEquals(0, new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith(prefix))
                .length);
        client.close();
    }

    @Test
    void bodyThatFailsToWriteFailsTheCall() {
        Client client = JettyClientBuilder.newClient();
        // Every read fails, so writing the request body fails inside the call.
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("read failed");
            }
        };
        Invocation.Builder request = client.target(url).request();

        ProcessingException e = assertThrows(ProcessingException.class,
                () -> request.post(Entity.entity(failing, MediaType.APPLICATION_OCTET_STREAM_TYPE)));
        // The IOException becomes the ProcessingException's cause with its message kept.
        assertEquals("read failed", e.getCause().getMessage());
        client.close();
    }

    @Test
    void errorStatusParsesIntoServiceExceptionWithBodyWhenReadable() {
        Client client = JettyClientBuilder.newClient();
        // The 503 carries a JSON body and the 404 carries HTML, to show which bodies are kept.
        Invocation.Builder busy = client.target(url).request().header("X-Status", "503");
        WebApplicationException json = assertThrows(WebApplicationException.class,
                () -> busy.post(Entity.json("{\"reason\": \"busy 503\"}"), String.class));
        Invocation.Builder missing = client.target(url).request().header("X-Status", "404");
        WebApplicationException html = assertThrows(WebApplicationException.class,
                () -> missing.post(Entity.entity("<html>gone</html>", MediaType.TEXT_HTML), String.class));

        Response parsed = assertThrows(ServiceException.class, () -> ExceptionUtils.parseWebAppException(json))
                .getResponse();
        assertEquals(503, parsed.getStatus());
        // The JSON body is kept but re-serialized, losing the space after the colon.
        assertEquals("{\"reason\":\"busy 503\"}", parsed.getEntity());
        parsed = assertThrows(ServiceException.class, () -> ExceptionUtils.parseWebAppException(html)).getResponse();
        assertEquals(404, parsed.getStatus());
        // The HTML body gives a null entity while the status is still kept.
        assertNull(parsed.getEntity());
        client.close();
    }

    @Test
    void transportFailureIsProcessingException() throws Exception {
        Client client = JettyClientBuilder.newClient();
        // The port was free a moment ago and its socket is closed, so connecting fails and
        // surfaces as ProcessingException.
        String closed = "http://127.0.0.1:" + MainProcess.freePort() + "/";

        assertThrows(ProcessingException.class, () -> client.target(closed).request().get());
        client.close();
    }

    @Test
    void certificateDirWithoutOptionFileStillServesPlainHttp() {
        // A certificate directory without an option file does not stop plain http requests. The
        // empty GET body leaves the echo ending in a space.
        Client client = JettyClientBuilder.newClient(5, TimeUnit.SECONDS, "target/no-such-cert-dir");

        assertEquals("GET clienttest ", client.target(url).request().get(String.class));
        client.close();
    }
}

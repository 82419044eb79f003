/*
 * Runs RESTEasy client invocations over a Jetty HttpClient and blocks each caller until the
 * exchange finishes. invoke builds a Jetty request from the invocation's URI, method, headers and
 * serialized entity. It sends the request asynchronously with a JettyClientListener, then waits on
 * a one-count latch that the listener releases. Entities are first written into a
 * DeferredFileOutputStream that stays in memory up to a threshold and spills to a temp file beyond
 * it. The HttpClient is started in the constructor and stopped by close.
 */
package com.zenrozo.restcbb.impl.webclient.jaxrs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.DeferredFileOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.InputStreamContentProvider;
import org.jboss.resteasy.client.jaxrs.ClientHttpEngine;
import org.jboss.resteasy.client.jaxrs.internal.ClientInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JettyHttpClientEngine implements ClientHttpEngine {

    private static Logger logger = LoggerFactory.getLogger(JettyHttpClientEngine.class);

    /**
     * This field and hostnameVerifier are only stored and returned by their accessors; nothing
     * here passes them to httpClient.
     */
    private SSLContext sslContext;

    private HostnameVerifier hostnameVerifier;

    private HttpClient httpClient;

    /**
     * With MB as the unit, the spill threshold is 10 × 1048576 = 10485760 bytes.
     */
    private int fileUploadInMemoryThresholdLimit = 10;
    private MemoryUnit fileUploadMemoryUnit = MemoryUnit.MB;
    private File fileUploadTempFileDir = new File(System.getProperty("java.io.tmpdir"));
    private static String processId = null;

    static {
        // Non-alphanumeric characters are stripped from the runtime name, so a name such as
        // 12345@host becomes 12345host, which is used as the temp file prefix.
        processId = ManagementFactory.getRuntimeMXBean().getName().replaceAll("[^0-9a-zA-Z]", "");
    }

    public JettyHttpClientEngine(HttpClient httpClient) throws Exception {
        this.httpClient = httpClient;
        // A start failure aborts construction; close later stops this same client.
        this.httpClient.start();
    }

    @Override
    public SSLContext getSslContext() {
        return sslContext;
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    private Request initRequestForJetty(ClientInvocation request) {
        Request req = httpClient.newRequest(request.getUri().toString()).method(request.getMethod());
        fillRequestHeaders(request, req);
        // An IOException while writing the body fails the call; nothing is sent.
        try {
            fillRequestBody(request, req);
        } catch (IOException e) {
            logger.error("IOException encountered, request header is {}", req.getHeaders().toString(), e);
            throw new ProcessingException(e);
        }
        return req;
    }

    @Override
    public void close() {
        try {
            // A failure to stop is logged, not propagated to the caller.
            httpClient.stop();
        } catch (Exception e) {
            logger.warn("close httpclient exception.", e);
        }
    }

    private void fillRequestHeaders(ClientInvocation request, Request req) {
        MultivaluedMap<String, String> headers = request.getHeaders().asMap();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            List<String> values = header.getValue();
            for (String value : values) {
                // Each value of a multi-valued header is added separately, so repeated names are
                // kept.
                req.header(header.getKey(), value);
            }
        }
        // 手动将procname设置为User-Agent
        String procName = System.getProperty("procname");
        // A non-empty procname system property is passed to Jetty as the request's agent; an empty
        // or unset one leaves the agent untouched.
        if (!StringUtils.isEmpty(procName)) {
            req.agent(procName);
        }
    }

    /**
     * Without an entity no content is set. In-memory bodies are wrapped as a byte stream; larger
     * ones are read back from the temp file, which is removed when the exchange completes.
     */
    private void fillRequestBody(ClientInvocation request, Request req) throws IOException {
        if (request.getEntity() != null) {
            DeferredFileOutputStream out = writeRequestBodyToOutputStream(request);
            if (out.isInMemory()) {
                // An in-memory buffer with no data leaves the request without content instead of
                // failing.
                if (out.getData() == null) {
                    logger.warn("[JettyHttpClientEngine] fillRequestBody: request has no data.");
                    return;
                }
                ByteArrayInputStream in = new ByteArrayInputStream(out.getData());
                req.content(new InputStreamContentProvider(in));
            } else {
                File requestBodyFile = out.getFile();
                InputStream in = Files.newInputStream(requestBodyFile.toPath());
                req.content(new InputStreamContentProvider(in));
                // The temp file is deleted once the exchange completes, whether it succeeded or
                // failed.
                req.onComplete(result -> FileUtils.deleteQuietly(requestBodyFile));
            }
        }
    }

    /**
     * The entity is written through RESTEasy's delegating stream into this buffer. close runs
     * before the caller checks isInMemory, getData or getFile, so all data is flushed. A failed
     * write closes the buffer and removes its temp file, if it spilled to one.
     */
    private DeferredFileOutputStream writeRequestBodyToOutputStream(ClientInvocation clientRequest) throws IOException {
        DeferredFileOutputStream memoryManagedOutStream = new DeferredFileOutputStream(
                fileUploadInMemoryThresholdLimit * getMemoryUnitMultiplier(), getTempfilePrefix(), ".tmp",
                fileUploadTempFileDir);
        // Pointing the delegating stream at the buffer makes writeRequestBody's output land in it.
        clientRequest.getDelegatingOutputStream().setDelegate(memoryManagedOutStream);
        try {
            clientRequest.writeRequestBody(clientRequest.getEntityStream());
        } catch (IOException | RuntimeException e) {
            // The buffer is closed before deletion so the spilled file is no longer held open;
            // getFile is null when nothing spilled.
            memoryManagedOutStream.close();
            FileUtils.deleteQuietly(memoryManagedOutStream.getFile());
            throw e;
        }
        memoryManagedOutStream.close();
        return memoryManagedOutStream;
    }

    protected String getTempfilePrefix() {
        return processId;
    }

    private int getMemoryUnitMultiplier() {
        // Turns the unit into a byte multiplier; with MB it is 1024 × 1024 = 1048576.
        switch (fileUploadMemoryUnit) {
            case BY:
                return 1;

            case KB:
                return 1024;
            case MB:
                return 1024 * 1024;

            case GB:
                return 1024 * 1024 * 1024;
            default:
                return 1;
        }
    }

    @Override
    public Response invoke(Invocation request) {
        // One count, so the listener's countDown in onComplete releases await.
        CountDownLatch latch = new CountDownLatch(1);
        JettyClientResponse response = new JettyClientResponse(((ClientInvocation) request).getClientConfiguration());
        try {
            JettyClientListener listener = new JettyClientListener((ClientInvocation) request, response, latch);
            Request req = initRequestForJetty((ClientInvocation) request);
            // send is asynchronous: the listener runs on Jetty's threads and fills in the
            // response.
            req.send(listener);
            latch.await();
            // A failure recorded by the listener becomes ProcessingException instead of returning
            // the partly filled response.
            if (listener.getException() != null) {
                throw new ProcessingException(listener.getException());
            }
            return response;
        } catch (InterruptedException e) {
            throw new ProcessingException(e);
        }
    }

    public void setSslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    private enum MemoryUnit {
        BY, KB, MB, GB
    }
}

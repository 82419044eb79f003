/*
 * Collects a Jetty response into a JettyClientResponse and releases the thread blocked on the
 * shared latch. Headers are copied as they arrive. When the exchange ends, onComplete either
 * records the failure and its status or stores the buffered body and status. It then counts the
 * latch down so the caller can read the response and check getException.
 */
package com.zenrozo.restcbb.impl.webclient.jaxrs;

import java.io.ByteArrayInputStream;
import java.util.concurrent.CountDownLatch;

import org.apache.hc.client5.http.ConnectTimeoutException;
import org.eclipse.jetty.client.HttpDestination;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;
import org.eclipse.jetty.http.HttpFields;
import org.jboss.resteasy.client.jaxrs.internal.ClientInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JettyClientListener extends BufferingResponseListener {
    private static Logger logger = LoggerFactory.getLogger(JettyClientListener.class);
    private ClientInvocation request;
    private JettyClientResponse response;
    private CountDownLatch latch;
    private Throwable exception;
    private volatile HttpDestination destination;

    JettyClientListener(ClientInvocation request, JettyClientResponse response, CountDownLatch latch) {
        this.request = request;
        this.response = response;
        this.latch = latch;
    }

    /**
     * maxLength caps how many body bytes the buffering superclass will hold.
     */
    JettyClientListener(int maxLength, ClientInvocation request, JettyClientResponse response, CountDownLatch latch) {
        super(maxLength);
        this.request = request;
        this.response = response;
        this.latch = latch;
    }

    @Override
    public synchronized void onHeaders(final Response jettyResponse) {
        super.onHeaders(jettyResponse);
        HttpFields fields = jettyResponse.getHeaders();
        for (int i = 0; i < fields.size(); i++) {
            // add keeps repeated header names as separate values rather than replacing them.
            response.getHeaders().add(fields.getField(i).getName(), fields.getField(i).getValue());
        }
    }

    protected void onConnectionFailed(Throwable ex, Result result) {
        logger.warn("connect fail. url: {}, {}", request.getUri(), ex.getMessage());
        exception = ex;
        response.setStatus(result.getResponse().getStatus());
        latch.countDown();
    }

    protected void onException(Throwable ex, Result result) {
        logger.warn("request exception. url: {}, {}", request.getUri(), ex.getMessage());
        exception = ex;
        response.setStatus(result.getResponse().getStatus());
        latch.countDown();
    }

    @Override
    public void onComplete(Result result) {
        if (result.isFailed()) {
            // A request-side failure takes precedence; otherwise the result's failure is handled
            // as a connection failure.
            if (result.getRequestFailure() != null) {
                onException(result.getRequestFailure(), result);
            } else {
                onConnectionFailed(result.getFailure(), result);
            }
            // 连接超时返回408
            if (exception.getClass().equals(ConnectTimeoutException.class)) {
                response.setStatus(408);
            }
        } else {
            // With no buffered content, the status and stream are left unset.
            if (getContent() != null) {
                response.setStatus(result.getResponse().getStatus());
                response.setInputStream(new ByteArrayInputStream(getContent()));
            }
        }
        logger.debug("onResponseComplete,url:" + request.getUri() + ",status:" + result.getResponse().getStatus());
        // On failure the handler has already counted down; with a count of one, this second call
        // has no effect.
        latch.countDown();
    }

    public Throwable getException() {
        return exception;
    }
}

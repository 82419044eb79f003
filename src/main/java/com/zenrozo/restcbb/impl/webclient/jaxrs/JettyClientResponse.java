/*
 * Holds a response body received from Jetty as a plain input stream so RESTEasy's ClientResponse
 * can read or buffer it. The listener sets the stream, and bufferEntity and both releaseConnection
 * overloads read or close it.
 */
package com.zenrozo.restcbb.impl.webclient.jaxrs;

import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.ProcessingException;

import org.jboss.resteasy.client.jaxrs.internal.ClientConfiguration;
import org.jboss.resteasy.client.jaxrs.internal.ClientResponse;
import org.jboss.resteasy.tracing.RESTEasyTracingLogger;
import org.jboss.resteasy.util.ReadFromStream;
import org.slf4j.LoggerFactory;

public class JettyClientResponse extends ClientResponse {


    /**
     * Null until the listener stores a completed body, and stays null for failed or empty
     * exchanges.
     */
    InputStream stream;

    JettyClientResponse(ClientConfiguration configuration) {
        super(configuration, RESTEasyTracingLogger.empty());
    }

    public void setInputStream(InputStream is) {
        stream = is;
    }

    public InputStream getInputStream() {
        return stream;
    }
    @Override
    public boolean bufferEntity() {
        super.abortIfClosed();
        // Returns true if the entity is already buffered. Returns false if an entity was already
        // read, there is no Content-Type or there is no stream. Otherwise it reads everything into
        // bufferedEntity.
        if (bufferedEntity != null)
            return true;
        if (entity != null)
            return false;

        if (metadata.getFirst("Content-Type") == null)
            return false;
        if (getInputStream() == null)
            return false;
        try {
            try {
                bufferedEntity = ReadFromStream.readFromStream(1024, getInputStream());
            } catch (IOException e) {
                throw new ProcessingException(e);
            }
        } finally {
            try {
                releaseConnection();
            } catch (IOException e) {
                throw new ProcessingException(e);
            }
        }

        return true;
    }
    @Override
    public void releaseConnection(boolean closeConnection) throws IOException {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ignored) {
            LoggerFactory.getLogger(JettyClientResponse.class).warn("close stream error.");
        }
    }
    @Override
    public void releaseConnection() throws IOException {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ignored) {
            LoggerFactory.getLogger(JettyClientResponse.class).warn("close stream error.");
        }
    }

}

/*
 * Starts Main in a child JVM with HTTPS on and checks its two TLS ports end to end. The @BeforeAll
 * step makes a self-signed RSA keystore with keytool and writes two option.xml dirs: internal,
 * which holds the key and trusts it, and trustonly, which only trusts it. It then starts Main on
 * two free ports and waits for its start log line before any test connects. One test calls the
 * HTTPS port with a trust-only client and checks the agreed cipher suite. The other shows that the
 * IR port turns that client away but serves the client from newIRClient.
 */
package com.zenrozo.restcbb.webclient.jaxrs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenrozo.restcbb.Main;
import com.zenrozo.restcbb.MainProcess;
import com.zenrozo.restcbb.webclient.ssl.Configurator;
import com.zenrozo.restcbb.webclient.ssl.Context;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Main with useHttps=true in the cloud environment: HTTPS on httpPort, and the client-certificate
 * connector on the process local port, with key material made here by keytool.
 */
class TlsTest {
    /**
     * The single suite written into every option.xml; the handshake test expects exactly this one
     * to be agreed.
     */
    private static final String SUITE = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";

    private static final Path SSL_ROOT = Paths.get("target", "tls");

    private static MainProcess main;

    private static int httpsPort;

    private static int irPort;

    @BeforeAll
    static void startMain() throws Exception {
        Path internal = SSL_ROOT.resolve("internal");
        Files.createDirectories(internal);
        // keytool -genkeypair fails when the alias already exists, so an old keystore from an
        // earlier run is removed first; this also gives a fresh two-day certificate each run.
        Files.deleteIfExists(internal.resolve("server.p12"));
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", internal.resolve("server.p12").toString(), "-storepass", "testpass").inheritIO().start();
        // A non-zero keytool exit stops set-up here instead of letting Main start without its
        // keystore.
        assertEquals(0, keytool.waitFor());
        option(internal, "<keyStore file=\"server.p12\" type=\"PKCS12\" password=\"testpass\"/>");
        // A client that trusts the server but has no certificate of its own.
        option(SSL_ROOT.resolve("trustonly"), "");

        // httpPort and PROCESS_LOCAL_PORT each get their own free port, so the two TLS listeners
        // never collide.
        httpsPort = MainProcess.freePort();
        irPort = MainProcess.freePort();
        Path dir = MainProcess.instance("tls", "procname=tls", "httpAddress=127.0.0.1", "useHttps=true",
                "ModuleClass=com.zenrozo.restcbb.example.ExampleModule", "webroot=example/webapp");
        // SSL_ROOT is passed as an absolute path, so it names the same dir whatever directory the
        // child JVM runs in.
        main = MainProcess.start(Main.class.getName(), "-DrunPath=" + dir, "-DhttpPort=" + httpsPort,
                "-DSSL_ROOT=" + SSL_ROOT.toAbsolutePath(), "-DCLOUDSOP_ENV=true", "-DPROCESS_LOCAL_PORT=" + irPort);
        // Blocks until Main logs that it has started, so neither test connects before the
        // listeners are up.
        main.awaitLog("process start!");
        // After start-up, this JVM gets the same SSL_ROOT and CLOUDSOP_ENV values that were given
        // to Main.
        System.setProperty("SSL_ROOT", SSL_ROOT.toString());
        System.setProperty("CLOUDSOP_ENV", "true");
    }

    private static void option(Path dir, String keyStore) throws Exception {
        Files.createDirectories(dir);
        // The trustStore path ../internal/server.p12 leads to the keystore made above from both
        // internal and trustonly, so both dirs trust the one self-signed certificate.
        Files.write(dir.resolve("option.xml"), ("<ssl>" + keyStore + "<trustStore file=\"../internal/server.p12\" "
                + "type=\"PKCS12\" password=\"testpass\"/><protocol>TLSv1.2</protocol><cipherSuites>" + SUITE
                + "</cipherSuites><dhKeySize>2048</dhKeySize></ssl>").getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stopMain() {
        main.close();
    }

    private static String greet(Client client, int port) {
        return client.target("https://127.0.0.1:" + port + "/rest/v1/greeting").queryParam("name", "Tls").request()
                .get(String.class);
    }

    @Test
    void httpsConnectorServesWithTheOptionFileSuite() throws Exception {
        Client client = JettyClientBuilder.newClient(10, TimeUnit.SECONDS, SSL_ROOT.resolve("trustonly").toString());
        assertEquals("{\"greeting\":\"Hello, Tls\"}", greet(client, httpsPort));
        client.close();

        Context context = new Context();
        context.init(new Configurator(SSL_ROOT.resolve("trustonly").toString()));
        try (SSLSocket socket = (SSLSocket) context.createSSLContext().getSocketFactory().createSocket("127.0.0.1",
                httpsPort)) {
            // The handshake is started explicitly, so a failed negotiation throws here rather than
            // inside getSession.
            socket.startHandshake();
            assertEquals(SUITE, socket.getSession().getCipherSuite());
        }
    }

    @Test
    void clientCertificatePortRefusesClientWithoutOne() {
        Client client = JettyClientBuilder.newClient(SSL_ROOT.resolve("trustonly").toString());
        // The trust-only client has no certificate to present, so the client-certificate connector
        // fails the handshake, and the JAX-RS client reports that as a ProcessingException.
        assertThrows(ProcessingException.class, () -> greet(client, irPort));
        client.close();

        // Unlike the trust-only client, the client from newIRClient is expected to complete the
        // handshake on irPort and get the same greeting.
        Client irClient = JettyClientBuilder.newIRClient();
        assertEquals("{\"greeting\":\"Hello, Tls\"}", greet(irClient, irPort));
        irClient.close();
    }
}

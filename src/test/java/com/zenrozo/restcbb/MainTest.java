/*
 * Starts Main in a child JVM through MainProcess and checks it from outside: over HTTP, through
 * its log, and through the error file it leaves behind. Each test uses the example directory or
 * builds its own instance directory and passes it as -DrunPath. Then the test either waits for a
 * log line while the web container keeps serving, or waits for the process to exit and reads what
 * it left. The error file checked is var/tmp/errcode/NAME.err under the instance directory, where
 * NAME is the procname written into that instance's config.
 */
package com.zenrozo.restcbb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.huawei.solar.exception.ErrorInfo;
import com.huawei.solar.exception.ExceptionUtils;
import com.huawei.solar.exception.ServiceException;
import com.zenrozo.restcbb.util.JsonUtil;
import com.zenrozo.restcbb.webclient.jaxrs.JettyClientBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

/**
 * Main started in its own JVM, as a user starts it.
 */
class MainTest {
    @Test
    void exampleInstanceStartsModuleAndWebApp() throws Exception {
        // freePort closes its probe socket before returning, so Main can bind the same number.
        int port = MainProcess.freePort();
        // Leaving the try block calls close, which forcibly destroys the child JVM even while its
        // web container is still serving.
        try (MainProcess main = MainProcess.start(Main.class.getName(), "-DrunPath=example", "-DhttpPort=" + port)) {
            // Requests are sent only after this line appears; awaitLog polls every 100 ms for up
            // to 60 s and fails early if the JVM exits.
            main.awaitLog("[end start] spring init finished, process start!");
            Client client = JettyClientBuilder.newClient();
            String greeting = "http://127.0.0.1:" + port + "/rest/v1/greeting";

            // The resource lives under /rest, and the query name Ann comes back as the one-entry
            // JSON map greeting: Hello, Ann.
            assertEquals("{\"greeting\":\"Hello, Ann\"}",
                    client.target(greeting).queryParam("name", "Ann").request().get(String.class));

            // A BussinessException comes back as 590 and parses into its ErrorInfo list.
            WebApplicationException error = assertThrows(WebApplicationException.class,
                    () -> client.target(greeting).request().get(String.class));
            // Without a name the resource throws BussinessException with code 10001 and operate
            // object name; assertThrows checks that parseWebAppException throws a ServiceException
            // rather than returning.
            ServiceException parsed = assertThrows(ServiceException.class,
                    () -> ExceptionUtils.parseWebAppException(error));
            assertEquals(590, parsed.getResponse().getStatus());
            // The entity is still raw JSON text, a list whose first ErrorInfo carries the code and
            // object that the resource passed.
            List<ErrorInfo> infos = JsonUtil.fromJson((String) parsed.getResponse().getEntity(),
                    new TypeReference<List<ErrorInfo>>() {
                    });
            assertEquals(10001, infos.get(0).getErrorCode());
            assertEquals("name", infos.get(0).getOperateObject());

            // Another status becomes a ServiceException with that status.
            Response unknown = client.target("http://127.0.0.1:" + port + "/no/such/path").request().get();
            // An unknown path gets the container's 404 HTML error page instead of the JSON error
            // list.
            assertEquals(404, unknown.getStatus());
            String page = unknown.readEntity(String.class);
            assertTrue(page.contains("HTTP ERROR 404"));
            // With limit -1, split keeps trailing empty pieces, so more than 20 pieces means at
            // least 20 br tags of padding on the page.
            assertTrue(page.split("<br/>", -1).length > 20);
            assertEquals(404, assertThrows(ServiceException.class,
                    () -> ExceptionUtils.parseWebAppException(new WebApplicationException(unknown)))
                    .getResponse().getStatus());

            // The log is read after the requests. The end line shows false and 590 for the failed
            // greeting call.
            String log = main.log();
            assertTrue(log.contains("example module started"));
            assertTrue(log.contains("GET /rest/v1/greeting begin SR"));
            assertTrue(log.contains("GET /rest/v1/greeting end SS: false,590"));
            client.close();
        }
    }

    /**
     * A module without a public constructor, made by its static getInstance().
     */
    public static final class SingletonModule implements INormalModule {
        /**
         * The constructor is private, so Main can only obtain this module through getInstance,
         * which the no-web tests rely on.
         */
        private static final SingletonModule INSTANCE = new SingletonModule();

        private SingletonModule() {
        }

        public static SingletonModule getInstance() {
            return INSTANCE;
        }

        @Override
        public void startup() {
            // stdout goes to the log file that MainProcess reads, so the tests can find this line.
            System.out.println("singleton module started");
        }
    }

    @Test
    void moduleThatCannotLoadEndsStartWithErrorFile() throws Exception {
        // ModuleClass names a class that is not on the class path.
        Path dir = MainProcess.instance("badmodule", "procname=badmodule", "httpPort=0",
                "ModuleClass=com.zenrozo.restcbb.example.NoSuchModule");
        Path errorFile = dir.resolve("var/tmp/errcode/badmodule.err");
        // The file is deleted first, so a file left by an earlier run cannot satisfy the check
        // below.
        Files.deleteIfExists(errorFile);
        try (MainProcess main = MainProcess.start(Main.class.getName(), "-DrunPath=" + dir)) {
            // The failed start still exits with status 0, and the failure shows only in the error
            // file, whose second field is 1 here against 2 from writeStopErrorFile in
            // UtilitiesTest.
            assertEquals(0, main.waitFor());
        }
        assertEquals("1160850696,1", new String(Files.readAllBytes(errorFile), "UTF-8"));
    }

    @Test
    void negativePortInImapEnvironmentSkipsTheContainer() throws Exception {
        Path dir = MainProcess.instance("imapnoweb", "procname=imapnoweb", "httpPort=-1",
                "ModuleClass=" + SingletonModule.class.getName());
        // IMAP_ROOT points at a fresh directory inside the instance. With it set, httpPort=-1
        // makes Main skip the container and exit 0.
        try (MainProcess main = MainProcess.start(Main.class.getName(), "-DrunPath=" + dir,
                "-DIMAP_ROOT=" + Files.createDirectories(dir.resolve("imap")).toAbsolutePath())) {
            assertEquals(0, main.waitFor());
            String log = main.log();
            assertTrue(log.contains("singleton module started"));
            // The test expects no HttpServer start, no uncaught exception and, after exit, no
            // error file.
            assertFalse(log.contains("Start HttpServer"));
            assertFalse(log.contains("UncaughtException"));
        }
        assertFalse(Files.exists(dir.resolve("var/tmp/errcode/imapnoweb.err")));
    }

    @Test
    void needWebServerFalseStartsOnlyTheModuleFromGetInstance() throws Exception {
        // needWebServer=false alone, with no port setting, is enough to skip the container.
        Path dir = MainProcess.instance("noweb", "procname=noweb", "needWebServer=false",
                "ModuleClass=" + SingletonModule.class.getName());
        try (MainProcess main = MainProcess.start(Main.class.getName(), "-DrunPath=" + dir)) {
            assertEquals(0, main.waitFor());
            String log = main.log();
            assertTrue(log.contains("singleton module started"));
            assertTrue(log.contains("web container will not start"));
            assertFalse(log.contains("Start HttpServer"));
        }
    }
}

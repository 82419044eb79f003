/*
 * Checks how ConfigInfo combines system properties with the config file that writeConfig writes
 * once. runPath must be set before ConfigInfo.INSTANCE is first touched, because the file is read
 * only once per JVM. The tests then change httpPort and httpAddress, which are consulted again on
 * each call, and clearOverrides removes them after every test.
 */
package com.zenrozo.restcbb.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrozo.restcbb.MainProcess;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ConfigInfo reads runPath/conf/config.properties once per JVM; surefire gives this class its own.
 */
class ConfigInfoTest {
    @BeforeAll
    static void writeConfig() throws Exception {
        // The values show the parsing rules: TRUE counts as true, while yes, false and off count
        // as false.
        String dir = MainProcess.instance("configinfo", "httpPort=8181", "adminPort=-5", "httpAddress=127.0.0.2",
                "useHttps=TRUE", "useAJP=yes", "useDirectBuffer=false", "mrbIRService=off").toString();
        System.setProperty("runPath", dir);
    }

    @AfterEach
    void clearOverrides() {
        System.clearProperty("httpPort");
        System.clearProperty("httpAddress");
    }

    @Test
    void portComesFromSystemPropertyThenFile() {
        // An empty httpPort property falls back to the file's 8181, but a non-numeric one such as
        // "-" throws instead of falling back.
        assertEquals(8181, ConfigInfo.INSTANCE.getPort());
        System.setProperty("httpPort", "9191");
        assertEquals(9191, ConfigInfo.INSTANCE.getPort());
        System.setProperty("httpPort", "");
        assertEquals(8181, ConfigInfo.INSTANCE.getPort());
        // The named-key form reads the file value, returns -5 unchanged, and throws for a key that
        // is absent.
        assertEquals(-5, ConfigInfo.INSTANCE.getPort("adminPort"));
        System.setProperty("httpPort", "-");
        assertThrows(RuntimeException.class, () -> ConfigInfo.INSTANCE.getPort());
        assertThrows(RuntimeException.class, () -> ConfigInfo.INSTANCE.getPort("missingPort"));
    }

    @Test
    void addressFallsBackToFileForBlankSystemProperty() {
        System.setProperty("httpAddress", "  ");
        assertEquals("127.0.0.2", ConfigInfo.INSTANCE.getHttpAddress());
        System.setProperty("httpAddress", "localhost");
        assertEquals("localhost", ConfigInfo.INSTANCE.getHttpAddress());
    }

    @Test
    void switchesDefaultWhenBlankAndOtherwiseNeedTrue() {
        assertTrue(ConfigInfo.INSTANCE.isUseHttpsProtocol());
        assertFalse(ConfigInfo.INSTANCE.isUseAJPProtocol());
        assertFalse(ConfigInfo.INSTANCE.isUserDirectBuffer());
        assertFalse(ConfigInfo.INSTANCE.isEnableMrbIRService());

        // These edits go straight into the shared INSTANCE properties and are never restored, so
        // they come last.
        ConfigInfo.INSTANCE.getConfigProperties().remove("useDirectBuffer");
        ConfigInfo.INSTANCE.setProperty("mrbIRService", " ");
        // With the key removed or blank, both switches default to true.
        assertTrue(ConfigInfo.INSTANCE.isUserDirectBuffer());
        assertTrue(ConfigInfo.INSTANCE.isEnableMrbIRService());
    }
}

/*
 * Checks small helpers within one JVM: JSON conversion of ErrorInfo lists, loading properties
 * files, variable expansion in Main.makePropertiesVariable, and the stop error file. The last test
 * sets APP_ROOT and procname as system properties and never clears them.
 */
package com.zenrozo.restcbb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.huawei.solar.exception.ErrorInfo;
import com.zenrozo.restcbb.Main;
import com.zenrozo.restcbb.common.PropertiesUtils;
import com.zenrozo.restcbb.impl.common.WriteErrorFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * JsonUtil, PropertiesUtils, Main.makePropertiesVariable and WriteErrorFile.
 */
class UtilitiesTest {
    @Test
    void jsonRoundTripIgnoresUnknownFieldsAndRejectsBadText() {
        ErrorInfo info = new ErrorInfo();
        info.setErrorCode(7);
        info.setMessage("bad");
        String json = JsonUtil.toJson(Collections.singletonList(info));
        // Fields come out in this order, and null fields are written rather than left out.
        assertEquals("[{\"errorCode\":7,\"operateObject\":null,\"body\":null,\"message\":\"bad\"}]", json);

        List<ErrorInfo> back = JsonUtil.fromJson(json, new TypeReference<List<ErrorInfo>>() {
        });
        assertEquals("bad", back.get(0).getMessage());
        // The unknown field extra is skipped, and malformed text surfaces as
        // IllegalArgumentException.
        assertEquals(3, JsonUtil.fromJson("{\"errorCode\":3,\"extra\":1}", ErrorInfo.class).getErrorCode());
        assertThrows(IllegalArgumentException.class, () -> JsonUtil.fromJson("{", Map.class));
    }

    @Test
    void propertiesOfMissingFileAreEmpty() throws Exception {
        Path file = Files.createTempFile(Paths.get("target"), "utilities", ".properties");
        Files.write(file, "a=1\n".getBytes("UTF-8"));

        assertEquals("1", PropertiesUtils.getProperties(file.toString()).getProperty("a"));
        // A missing file yields empty Properties instead of an exception.
        assertTrue(PropertiesUtils.getProperties("target/no-such.properties").isEmpty());
        assertEquals(file.toUri().toURL(), PropertiesUtils.getURL(file.toString()));
    }

    @Test
    void variablesComeFromEnvironmentAndUnknownOnesStay() {
        String home = System.getenv("HOME");
        // HOME is taken from the environment, and the unset variable is left as written.
        assertEquals(home + "/var/${NO_SUCH_VARIABLE_X}",
                Main.makePropertiesVariable("${HOME}/var/${NO_SUCH_VARIABLE_X}"));
    }

    @Test
    void stopErrorFileHoldsCodeAndStopMode() throws Exception {
        System.setProperty("APP_ROOT", "target/utilities");
        System.setProperty("procname", "utilities");
        WriteErrorFile.writeStopErrorFile(42);
        // The second write replaces the first, so the file holds 43 rather than 42. The path is
        // APP_ROOT/var/tmp/errcode/PROCNAME.err, and the second field is 2 for this stop file.
        WriteErrorFile.writeStopErrorFile(43);

        assertEquals("43,2",
                new String(Files.readAllBytes(Paths.get("target/utilities/var/tmp/errcode/utilities.err")), "UTF-8"));
    }
}

/*
 * Runs Main with connectMrb=true in a child JVM and checks bus command handling and a missing
 * procID. The first test starts MonitorDriver, which delivers its arguments 2, 99 and 1 as command
 * codes in that order once the module is up. The second test starts Main directly and reads its
 * error file.
 */
package com.zenrozo.restcbb.impl.mrb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrozo.restcbb.Main;
import com.zenrozo.restcbb.MainProcess;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Main with connectMrb=true, in its own JVM, commanded through the bus stand-in.
 */
class MRBConnectTest {
    @Test
    void startIsAnsweredUnknownCodeIsNotAndStopEndsTheProcess() throws Exception {
        Path dir = MainProcess.instance("mrb", "procname=mrb", "connectMrb=true", "procID=7", "procHandle=h7",
                "needWebServer=false", "ModuleClass=com.zenrozo.restcbb.example.ExampleModule");
        // Code 2 is answered, unknown code 99 gets null, and code 1 stops the process before its
        // answer is printed, so the JVM exits with 0.
        try (MainProcess main = MainProcess.start(MonitorDriver.class.getName(), "-DrunPath=" + dir, "2", "99", "1")) {
            assertEquals(0, main.waitFor());
            String log = main.log();
            assertTrue(log.contains("listener registered for cmdCode 2"), log);
            assertTrue(log.contains("listener registered for cmdCode 1"), log);
            assertTrue(log.contains("module ExampleModule"), log);
            assertTrue(log.contains("cmd 2 answered [cmdCode=2, msgId=1, response=true]"), log);
            assertTrue(log.contains("cmd 99 answered null"), log);
            assertTrue(log.contains("Stop process from sysmonitor!"), log);
            assertFalse(log.contains("cmd 1 answered"), log);
        }
    }

    @Test
    void configWithoutProcIdEndsStartWithErrorFile() throws Exception {
        // Without procID the start fails. The process still exits 0, and its error file holds a
        // code different from the bad-module case in MainTest, with the same second field 1.
        Path dir = MainProcess.instance("mrbnoid", "procname=mrbnoid", "connectMrb=true", "needWebServer=false");
        Path errorFile = dir.resolve("var/tmp/errcode/mrbnoid.err");
        Files.deleteIfExists(errorFile);
        try (MainProcess main = MainProcess.start(Main.class.getName(), "-DrunPath=" + dir)) {
            assertEquals(0, main.waitFor());
        }
        assertEquals("1160850695,1", new String(Files.readAllBytes(errorFile), "UTF-8"));
    }
}

package com.zenrozo.restcbb;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs Main, or a class that calls it, in a JVM of its own, as a user starts the program.
 */
public final class MainProcess implements AutoCloseable {
    private final Process process;

    private final Path log;

    private MainProcess(Process process, Path log) {
        this.process = process;
        this.log = log;
    }

    /**
     * Starts mainClass with these -D options and arguments; its output goes to a log file.
     */
    public static MainProcess start(String mainClass, String... options) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        List<String> arguments = new ArrayList<>();
        for (String option : options) {
            (option.startsWith("-D") ? command : arguments).add(option);
        }
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass);
        command.addAll(arguments);
        Path log = Files.createTempFile(Paths.get("target"), "main", ".log");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        return new MainProcess(process, log);
    }

    /**
     * Makes target/instances/NAME with conf/config.properties holding these lines and the
     * example's conf/log4j2.xml, and returns its path, for -DrunPath.
     */
    public static Path instance(String name, String... configLines) throws IOException {
        Path dir = Paths.get("target", "instances", name);
        Files.createDirectories(dir.resolve("conf"));
        Files.write(dir.resolve("conf/config.properties"), Arrays.asList(configLines), StandardCharsets.UTF_8);
        Files.copy(Paths.get("example/conf/log4j2.xml"), dir.resolve("conf/log4j2.xml"),
                StandardCopyOption.REPLACE_EXISTING);
        return dir;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Waits until the log holds text, and fails when the process ends first or 60 s pass.
     */
    public String awaitLog(String text) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            String content = log();
            if (content.contains(text)) {
                return content;
            }
            if (!process.isAlive()) {
                throw new AssertionError("process ended before '" + text + "':\n" + log());
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no '" + text + "' in 60 s:\n" + log());
    }

    /**
     * Waits up to 60 s for the process to end and returns its exit status.
     */
    public int waitFor() throws Exception {
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            throw new AssertionError("process still running:\n" + log());
        }
        return process.exitValue();
    }

    public String log() throws IOException {
        return new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}

/*
 * Runs the server as a separate java process, using the test JVM's own java binary and classpath.
 * When config text is given, it is written into plugins/Brileren/config.yml first. send writes
 * console lines to the process's stdin, and a daemon thread copies every output line into a queue
 * that await and during both consume. Since a line taken by one call is gone for the next, checks
 * must follow the order of output. close asks the server to stop and kills it after 10 seconds.
 */
package com.brileren.plugin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in server with the plug-in, started in its own JVM as the README's start command
 * starts it, in a run folder whose config.yml the test may write first.
 */
class ServerProcess implements AutoCloseable {

    private final Process process;
    private final PrintWriter console;
    /**
     * Unbounded and thread-safe, shared between the reader thread and the test thread.
     */
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();

    ServerProcess(Path runFolder, String configYml) throws Exception {
        if (configYml != null) {
            // Written before the process starts, so the file is already there when the plugin
            // loads.
            Path config = runFolder.resolve("plugins/Brileren/config.yml");
            Files.createDirectories(config.getParent());
            Files.writeString(config, configYml);
        }
        // The run folder is the only argument to org.bukkit.Server. redirectErrorStream merges
        // stderr into stdout, so warnings land in the same queue.
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "org.bukkit.Server", runFolder.toString())
                .redirectErrorStream(true).start();
        // Autoflush makes each println reach the process at once. Without it, commands would sit
        // in the writer's buffer.
        console = new PrintWriter(process.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    output.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so a reader blocked on the stream cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    void send(String line) {
        console.println(line);
    }

    /** Skips output up to the first line that contains text and returns that line. */
    String await(String text) throws InterruptedException {
        // All polls share one 20-second deadline. After 15 s of lines that do not match, the next
        // poll waits at most 5 s.
        long end = System.currentTimeMillis() + 20000;
        List<String> seen = new ArrayList<>();
        while (System.currentTimeMillis() < end) {
            String line = output.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (line != null && line.contains(text)) {
                return line;
            }
            if (line != null) {
                // Lines that do not match are removed from the queue for good and are kept only
                // for the failure message.
                seen.add(line);
            }
        }
        return fail("no line with \"" + text + "\" in " + seen);
    }

    /** The lines printed in the next millis milliseconds. */
    List<String> during(long millis) throws InterruptedException {
        // Drains everything queued by the end of the sleep, including lines printed before the
        // call that no await took.
        Thread.sleep(millis);
        List<String> lines = new ArrayList<>();
        output.drainTo(lines);
        return lines;
    }

    @Override
    public void close() throws Exception {
        send("stop");
        // If the server has not exited 10 s after stop, it is killed so the test can end.
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}

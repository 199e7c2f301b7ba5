/*
 * Checks commands that need no store against a real server process started with no config.yml, so
 * no token is set. Each test gets a new run folder and server, started before it and stopped after
 * it. Commands are typed into the server console; lines such as "join Steve" and "as Steve ..."
 * add a player and run a command for him, and the tests match output lines by substring.
 */
package com.brileren.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that need no store, on a server started without a token.
 */
class CommandsTest {

    @TempDir
    Path runFolder;
    ServerProcess server;

    @BeforeEach
    void start() throws Exception {
        // A null configYml writes no config.yml, so the plugin starts without a token.
        server = new ServerProcess(runFolder, null);
    }

    @AfterEach
    void stop() throws Exception {
        server.close();
    }

    @Test
    void startsWithTokenWarningAndStopsDisabled() throws Exception {
        server.await("[WARNING] [Brileren]   Brileren server token not configured!");
        // Lines already queued by the reader thread stay readable after close. The AfterEach close
        // then runs on an exited process, where println sets PrintWriter's error flag instead of
        // throwing and waitFor returns at once.
        server.close();
        server.await("[Brileren] Brileren plugin disabled.");
    }

    @Test
    void statusWhenDisconnected() throws Exception {
        server.send("brileren status");
        server.await("[console] [Brileren] Not connected to a store.");
        server.await("[console] [Brileren] Run /brileren connect to link your server.");
    }

    @Test
    void helpAndTabCompletion() throws Exception {
        server.send("brileren");
        server.await("[console] [Brileren] Brileren Commands");
        server.await("/brileren reload - Reload configuration");
        server.send("tab brileren lo");
        // Completing "lo" must give exactly the matching subcommands, comma-separated and in this
        // order. Player names are offered only after Steve has joined.
        assertEquals("[tab] logout, lookup", server.await("[tab]"));
        server.send("join Steve");
        server.send("tab brileren lookup st");
        assertEquals("[tab] Steve", server.await("[tab]"));
    }

    @Test
    void refusals() throws Exception {
        server.send("brileren claim");
        server.await("[console] This command can only be used by players.");
        server.send("join Steve");
        server.send("as Steve brileren reload");
        server.await("[Steve] [Brileren] You do not have permission to do that.");
        server.send("as Steve brileren lookup Alex");
        server.await("[Steve] [Brileren] You do not have permission to do that.");
    }

    @Test
    void notConfiguredAnswers() throws Exception {
        server.send("brileren lookup Steve");
        server.await("[console] [Brileren] This server is not connected to a store.");
        server.send("join Steve");
        server.send("as Steve brileren claim");
        server.await("[Steve] [Brileren] This server is not connected to a store.");
    }

    @Test
    void reloadReadsChangedMessages() throws Exception {
        // Waiting for "Done." lets the plugin write its default messages.yml before the test edits
        // that file.
        server.await("Done.");
        Path messages = runFolder.resolve("plugins/Brileren/messages.yml");
        java.nio.file.Files.writeString(messages, java.nio.file.Files.readString(messages)
                .replace("Configuration reloaded.", "Reloaded again."));
        server.send("brileren reload");
        server.await("[console] [Brileren] Reloaded again.");
    }
}

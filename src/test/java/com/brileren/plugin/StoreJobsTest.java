/*
 * Tests the store-facing commands and scheduled jobs end to end. Each test starts a StoreStandIn
 * on a free loopback port and a server process whose config.yml points api-url and link-url at it.
 * When linked is true, the token comes from the store's newServer, so the plugin starts already
 * connected; otherwise the placeholder token leaves it unlinked for the connect flow. Tests buy
 * directly on the store object and then wait for the plugin's effects in the output, with the
 * delivery settings chosen per test.
 */
package com.brileren.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brileren.stubs.StoreStandIn;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that talk to the store, against the store stand-in on a free loopback port.
 */
class StoreJobsTest {

    /**
     * Used as the token when a server must start unlinked. logout is expected to write it back
     * into config.yml.
     */
    static final String PLACEHOLDER = "brileren_your_token_here";

    @TempDir
    Path runFolder;
    StoreStandIn store;

    @AfterEach
    void stopStore() {
        store.stop();
    }

    /** A server pointed at a new store, linked to it when linked is true, with the given delivery settings. */
    ServerProcess start(int linkLifetime, boolean linked, String delivery) throws Exception {
        // Port 0 lets HttpServer choose a free port, which port() reads back for the URLs. A
        // linkLifetime of 0 makes a link session count as expired once a millisecond has passed.
        store = new StoreStandIn(0, "Demo Store", "DEMO", "https://demo-store.example", linkLifetime);
        String url = "http://localhost:" + store.port();
        ServerProcess server = new ServerProcess(runFolder, "connection:\n  token: "
                + (linked ? store.newServer("minecraft") : PLACEHOLDER) + "\n  api-url: " + url + "\n  link-url: " + url
                + "\ndelivery:\n  " + delivery + "\n");
        if (linked) {
            // Waiting here keeps a test from sending commands before the plugin has reached the
            // store.
            server.await("Connected to Brileren store: Demo Store");
        }
        return server;
    }

    /**
     * Read from disk each time, to see what the plugin itself wrote.
     */
    String config() throws Exception {
        return Files.readString(runFolder.resolve("plugins/Brileren/config.yml"));
    }

    @Test
    void connectLinksThroughTheLinkPage() throws Exception {
        try (ServerProcess server = start(300, false, "check-interval: 1")) {
            server.send("join Steve");
            server.send("as Steve brileren connect");
            // Steve joined without "op", so the connect command is refused; Alex below joins as an
            // operator.
            server.await("[Steve] [Brileren] You do not have permission to do that.");
            server.send("join Alex op");
            server.send("as Alex brileren connect");
            String link = server.await("[Alex] [Brileren] http://").split("] ")[2];
            server.await("[Alex] [Brileren] Code: ");
            server.await("[server] ran: tellraw Alex {\"text\":\"[Click here to open]\",\"clickEvent\":{\"action\":\"open_url\",\"value\":\"" + link);
            // A plain GET of the link page is what completes the link in the store and creates the
            // server token that the plugin's polling then picks up.
            assertTrue(new String(new URL(link).openStream().readAllBytes()).contains("linked to Demo Store"));
            server.await("[Alex] [Brileren] ✓ Server linked successfully!");
            server.await("[Alex] [Brileren] Store: Demo Store (DEMO)");
            server.await("Connected to Brileren store: Demo Store");
            // The new token must have replaced the placeholder in the file.
            assertTrue(config().contains("token: brileren_") && !config().contains(PLACEHOLDER));
            server.send("brileren connect");
            server.await("[console] [Brileren] Already connected to Demo Store.");
            // Works only if the plugin now uses the new token: with check-interval 1, the
            // heartbeat brings Alex's command.
            store.buy("Alex", "VIP", "5", "EUR", "give Alex gold_ingot 1");
            server.await("[server] ran: give Alex gold_ingot 1");
        }
    }

    @Test
    void connectSessionExpires() throws Exception {
        try (ServerProcess server = start(0, false, "check-interval: 0")) {
            server.send("brileren connect");
            server.await("[console] [Brileren] Code: ");
            // With a lifetime of 0, the link has already expired by the plugin's first status
            // check.
            server.await("[console] [Brileren] Link session expired. Run /brileren connect again.");
        }
    }

    @Test
    void logoutDisconnects() throws Exception {
        try (ServerProcess server = start(300, true, "check-interval: 0")) {
            server.send("brileren logout");
            server.await("[console] [Brileren] Type /brileren logout confirm to proceed.");
            server.send("brileren logout confirm");
            server.await("[console] [Brileren] ✓ Server disconnected successfully.");
            // Logout must put the placeholder token back into config.yml.
            assertTrue(config().contains("token: " + PLACEHOLDER));
            server.send("brileren logout");
            server.await("[console] [Brileren] Not connected to any store.");
            server.send("brileren connect");
            server.await("[console] [Brileren] Creating link session...");
        }
    }

    @Test
    void statusAndStats() throws Exception {
        try (ServerProcess server = start(300, true, "check-interval: 0")) {
            server.send("brileren status");
            server.await("[console] [Brileren] Connected to the store.");
            server.await("[console] Store: Demo Store (DEMO)");
            server.await("[console] [Brileren] Server: Server 1");
            server.await("[console] [Brileren] Type: minecraft");
            server.await("[console] [Brileren] URL: https://demo-store.example");
            server.send("brileren stats");
            server.await("[console] • Server: Server 1");
            server.await("[console] • Store: Demo Store (DEMO)");
            // With the store gone, stats must report the failed status call rather than old data.
            store.stop();
            server.send("brileren stats");
            server.await("[console] [Brileren] Store error: Could not fetch status");
        }
    }

    @Test
    void lookupListsPurchases() throws Exception {
        try (ServerProcess server = start(300, true, "check-interval: 0")) {
            store.buy("Steve", "Diamond Pack", "9.99", "EUR", "give Steve diamond 1");
            store.buy("Steve", "VIP", "5", "USD", "lp user Steve group add vip");
            server.send("brileren lookup Steve");
            server.await("[console] Purchases of Steve");
            // The store stamps purchases with Instant.now(), so the expected date is today's date
            // in UTC.
            server.await("[console] • Diamond Pack - 9.99 EUR (" + java.time.LocalDate.now(java.time.ZoneOffset.UTC) + ")");
            // Matched only up to "(", since the date format was already checked on the line above.
            server.await("[console] • VIP - 5 USD (");
            server.await("[console] 2 purchases in all.");
            server.send("brileren lookup Alex");
            server.await("[console] Alex has no purchases.");
            server.send("brileren lookup");
            server.await("[console] [Brileren] Usage: /brileren lookup <player>");
        }
    }

    @Test
    void claimCountsPendingDeliveries() throws Exception {
        try (ServerProcess server = start(300, true, "check-interval: 0\n  check-on-join: false")) {
            store.buy("Steve", "Diamond Pack", "9.99", "EUR", "give Steve diamond 1");
            server.send("join Steve");
            server.send("join Alex");
            server.send("as Steve brileren claim");
            // Only Steve's delivery counts; the join check is off, so this line comes from claim
            // alone.
            server.await("[Steve] [Brileren] You have 1 pending deliveries.");
            server.send("as Alex brileren claim");
            server.await("[Alex] [Brileren] You have no pending deliveries.");
        }
    }

    @Test
    void joinNoticeUnlessTurnedOff() throws Exception {
        try (ServerProcess server = start(300, true, "check-interval: 0")) {
            store.buy("Steve", "Diamond Pack", "9.99", "EUR", "give Steve diamond 1");
            server.send("join Steve");
            server.await("[Steve] [Brileren] You have 1 pending deliveries. They arrive shortly.");
            // Adds check-on-join: false right under "delivery:" in the file the plugin wrote, and
            // reload must read it again.
            Files.writeString(runFolder.resolve("plugins/Brileren/config.yml"),
                    config().replace("delivery:", "delivery:\n  check-on-join: false"));
            server.send("brileren reload");
            server.await("Connected to Brileren store");
            server.send("join Steve");
            // Three seconds leave time for the join check; no line sent to Steve means the notice
            // is off.
            assertFalse(server.during(3000).stream().anyMatch(line -> line.startsWith("[Steve]")));
        }
    }

    @Test
    void heartbeatRunsDeliveriesAndNoticesDisconnect() throws Exception {
        try (ServerProcess server = start(300, true, "check-interval: 1\n  check-on-join: false")) {
            store.buy("Steve", "Diamond Pack", "9.99", "EUR", "give Steve diamond 1");
            store.buy("Alex", "VIP", "5", "EUR", "give Alex gold_ingot 1");
            server.send("join Steve");
            server.send("join Admin op");
            // The heartbeat sends the names of online players, and the store returns only their
            // commands. Steve's runs while Alex, who is offline, keeps his delivery pending.
            server.await("[server] ran: give Steve diamond 1");
            assertFalse(server.during(2500).stream().anyMatch(line -> line.contains("give Alex")));
            server.send("as Steve brileren claim");
            // After the command runs, its success report marks the delivery as done, so claim
            // finds nothing left.
            server.await("[Steve] [Brileren] You have no pending deliveries.");
            store.stop();
            // With the store stopped, the next heartbeat fails and the operator who is online is
            // told.
            server.await("[Admin] [Brileren] Server disconnected from Brileren!");
            // Steve is not an operator, so he gets no disconnect notice.
            assertFalse(server.during(1500).stream().anyMatch(line -> line.startsWith("[Steve]")));
        }
    }

    @Test
    void saleNoticeAtHeartbeat() throws Exception {
        try (ServerProcess server = start(300, true, "check-interval: 1\n  check-on-join: false")) {
            server.send("join Steve");
            server.send("join Alex op");
            store.buy("Steve", "Diamond Pack", "9.99", "EUR", "give Steve diamond 1");
            server.await("[Alex] [Brileren] Steve bought Diamond Pack for 9.99 EUR!");
            server.await("[Alex] sound ENTITY_PLAYER_LEVELUP");
            // The store moves its count of seen sales forward at each heartbeat, so the same sale
            // is not announced twice.
            assertFalse(server.during(2500).stream().anyMatch(line -> line.contains("bought")));
            Files.writeString(runFolder.resolve("plugins/Brileren/config.yml"),
                    config() + "notifications:\n  sale-sound: NONE\n");
            server.send("brileren reload");
            server.await("Connected to Brileren store");
            store.buy("Steve", "VIP", "5", "EUR", "give Steve gold_ingot 1");
            server.await("[Alex] [Brileren] Steve bought VIP for 5 EUR!");
            assertFalse(server.during(2500).stream().anyMatch(line -> line.contains("sound") || line.contains("bought")));
        }
    }
}

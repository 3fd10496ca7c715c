/*
 * Runs the usage job against a receiver launched as a separate Java process on a free loopback
 * port, and checks both what the job writes to its usage log and what it posts to the receiver.
 * The setup picks the port, starts the receiver, points the job at it and at a temporary log file
 * through system properties, and waits until the port accepts connections. The test then calls the
 * job twice and expects the second call to change neither the log nor the receiver's file.
 */
package dalveza.portfolio.server.usage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalveza.portfolio.server.db.TestDatabase;
import dalveza.portfolio.server.elasticsearch.TestElasticsearch;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The usage job against the stand-in receiver, run as a java subprocess on a free port.
 */
class UsageJobTest {
    @TempDir
    static Path dir;
    private static Process receiver;

    @BeforeAll
    static void start() throws Exception {
        TestDatabase.reset();
        TestElasticsearch.start();
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed at once so the
        // receiver can bind the same port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // The JDK's own java binary runs the receiver source file directly, passing the port and
        // the file where the receiver writes what it gets. inheritIO sends its output to the
        // test's console.
        receiver = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/servers/CustomerUsageReceiver.java", String.valueOf(port), dir.resolve("received").toString()).inheritIO().start();
        System.setProperty("customer.usage.url", "http://127.0.0.1:" + port + "/v1/custusage");
        System.setProperty("usage.log.file", dir.resolve("usage.log").toString());
        // Connects every 100 ms, and the first successful connection means the receiver is
        // listening. After 30 seconds the last connection error is rethrown so setup fails.
        for (long deadline = System.currentTimeMillis() + 30000;; Thread.sleep(100)) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline)
                    throw e;
            }
        }
    }

    @AfterAll
    static void stop() {
        // Kills the receiver and clears both properties so later test classes in the same JVM do
        // not post to a dead port or log here.
        receiver.destroy();
        System.clearProperty("customer.usage.url");
        System.clearProperty("usage.log.file");
    }

    @Test
    void forcedRunLogsTheSnapshotAndPostsTheReportThenNothingRunsWithinADay() throws Exception {
        TestDatabase.catalog("UsageCat", "Usage catalog");
        TestDatabase.user("ann", "pw", null);
        TestDatabase.exec("INSERT INTO server_properties (name, value) VALUES ('email config', '{\"host\":\"127.0.0.1\"}')");
        TestElasticsearch.index("UsageCat", "u1", Map.of("Filename", "photo.tif", "File Size", "300"));

        // One forced run with both flags true. Its results are read back from the log file and
        // from the receiver's output.
        new UsageJob().doExecute(true, true);

        List<String> lines = Files.readAllLines(dir.resolve("usage.log"));
        Map<String, String> logged = new HashMap<String, String>();
        // Each log line is a section name, one space, then JSON. The map is keyed by the name, so
        // a repeated section would keep only its last line.
        for (String line : lines)
            logged.put(line.substring(0, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1));
        // Exactly these twelve sections are written, no more and no fewer.
        assertEquals(Set.of("JVM_PROPERTIES", "SERVER_PROPERTIES", "CATALOGS", "DISK_INFO", "MEDIA_ENGINES", "LDAP_CONFIG",
                "TOP_EXTENSIONS", "USER_INFO", "PORTS_CONFIG", "EMAIL_CONFIG", "BACKUP_CONFIG", "SERVER_SCRIPT_INFO"), logged.keySet());
        JSONObject catalog = new JSONArray(logged.get("CATALOGS")).getJSONObject(0);
        assertEquals("UsageCat", catalog.getString("catalogId"));
        // One catalog with one indexed asset and one user, so both counts are 1. The email host
        // comes from the server property inserted above, and the LDAP section is an empty array.
        assertEquals(1, catalog.getLong("assetCount"));
        assertEquals(1, new JSONObject(logged.get("USER_INFO")).getInt("userCount"));
        assertEquals("127.0.0.1", new JSONObject(logged.get("EMAIL_CONFIG")).getString("host"));
        assertEquals("[]", logged.get("LDAP_CONFIG"));
        assertTrue(logged.get("TOP_EXTENSIONS").contains("{\"extension\":\"tif\""));

        List<String> received = Files.readAllLines(dir.resolve("received"));
        // The receiver got exactly one report, and its assetsByType mentions the tif extension of
        // the indexed asset.
        assertEquals(1, received.size());
        JSONObject report = new JSONObject(received.get(0));
        assertEquals("1.0.0", report.getString("serverVersion"));
        assertTrue(report.getString("assetsByType").contains("tif"));

        // Called again with the second argument false, the job adds nothing to the log and posts
        // nothing, so both files are unchanged.
        new UsageJob().doExecute(true, false);
        assertEquals(lines, Files.readAllLines(dir.resolve("usage.log")));
        assertEquals(received, Files.readAllLines(dir.resolve("received")));
    }
}

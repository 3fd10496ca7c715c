/*
 * Starts an embedded single-node cluster through the codelibs cluster runner and points
 * ElasticSearchServer at it through the elasticsearch.url property. It then installs the index
 * template, so later requests go to that node. The public start runs at most once under a lock,
 * while main runs the private start on a given port and then blocks. A shutdown hook closes the
 * node and removes its data when the JVM exits.
 */
package dalveza.portfolio.server.elasticsearch;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;

/**
 * One real Elasticsearch 7.10.2 node per JVM on 127.0.0.1, for the tests; {@code main(PORT)} runs
 * the same node for a run of the server until the process is killed.
 */
public class TestElasticsearch {
    private static ElasticsearchClusterRunner runner;

    /**
     * Starts the node on a free port once per JVM and sets the system property elasticsearch.url.
     */
    public static synchronized void start() throws IOException {
        // runner is set only after a successful start, so a failed start is tried again by the
        // next call.
        if (runner == null) {
            int port;
            // Binding port 0 on loopback makes the operating system pick a free port, which is
            // read and then released for the node.
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = socket.getLocalPort();
            }
            start(port);
        }
    }

    private static void start(int port) throws IOException {
        ElasticsearchClusterRunner node = new ElasticsearchClusterRunner();
        // Applied to the node's settings at build time: loopback binding, single-node discovery
        // and the chosen HTTP port.
        node.onBuild((i, settings) -> {
            settings.put("network.host", "127.0.0.1");
            settings.put("discovery.type", "single-node");
            settings.put("http.port", String.valueOf(port));
        });
        node.build(ElasticsearchClusterRunner.newConfigs().basePath(Files.createTempDirectory("es-node").toString())
                .numOfNode(1).clusterName("netpublish-test").disableESLogger());
        // Blocks until the cluster health is at least yellow, so the node accepts requests before
        // its URL is published.
        node.ensureYellow();
        // Closes the node, then deletes its temporary data even if closing fails.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                node.clean();
            }
        }));
        runner = node;
        // Set before installIndexTemplate runs, so that call can find the node.
        System.setProperty("elasticsearch.url", "http://127.0.0.1:" + port);
        ElasticSearchServer.installIndexTemplate();
    }

    /**
     * Indexes an asset document of a catalog, visible to searches at once.
     */
    public static void index(String catalogId, String assetId, Map<String, Object> source) {
        // The index name is catalog_ plus the lower-cased catalog id, so Srch gives catalog_srch;
        // refresh=true makes the document searchable when the call returns.
        ElasticSearchServer.request("PUT", "/catalog_" + catalogId.toLowerCase() + "/_doc/" + assetId + "?refresh=true", source);
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        System.out.println("Elasticsearch at " + System.getProperty("elasticsearch.url"));
        // Joining its own thread never returns, so main keeps the node up.
        Thread.currentThread().join();
    }
}

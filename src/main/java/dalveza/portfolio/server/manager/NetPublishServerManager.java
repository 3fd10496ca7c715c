package dalveza.portfolio.server.manager;

/**
 * The NetPublish servers.
 */
public class NetPublishServerManager {
    public static void shutdown() {
        throw new UnsupportedOperationException("issue 3");
    }
}

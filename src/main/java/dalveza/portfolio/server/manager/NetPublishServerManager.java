package dalveza.portfolio.server.manager;

/**
 * The NetPublish servers. Sites are served by this server's own REST service.
 */
public class NetPublishServerManager {

    /**
     * This program starts no separate NetPublish server, so there is nothing to stop.
     */
    public static void shutdown() {
    }
}

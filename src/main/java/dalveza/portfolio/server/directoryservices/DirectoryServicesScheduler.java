package dalveza.portfolio.server.directoryservices;

/**
 * Directory service synchronization.
 */
public class DirectoryServicesScheduler {
    public static void shutdown() {
        throw new UnsupportedOperationException("issue 7");
    }
}

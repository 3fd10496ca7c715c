package dalveza.portfolio.server.directoryservices;

/**
 * Directory service synchronization.
 */
public class DirectoryServicesScheduler {
    /**
     * Nothing to stop: this program schedules no directory service synchronization.
     */
    public static void shutdown() {
    }
}

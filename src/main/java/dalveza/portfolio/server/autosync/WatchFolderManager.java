package dalveza.portfolio.server.autosync;

/**
 * The watch folders.
 */
public class WatchFolderManager {
    public static WatchFolderManager instance() {
        throw new UnsupportedOperationException("issue 7");
    }

    public void signalProcessorsToStop() {
        throw new UnsupportedOperationException("issue 7");
    }
}

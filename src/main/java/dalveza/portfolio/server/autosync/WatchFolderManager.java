/*
 * Holds one shared instance, created when the class loads, whose stop signal returns at once.
 */
package dalveza.portfolio.server.autosync;

/**
 * The watch folders.
 */
public class WatchFolderManager {
    private static final WatchFolderManager instance = new WatchFolderManager();

    public static WatchFolderManager instance() {
        return instance;
    }

    /**
     * Nothing to stop: this program starts no watch-folder processors.
     */
    public void signalProcessorsToStop() {
    }
}

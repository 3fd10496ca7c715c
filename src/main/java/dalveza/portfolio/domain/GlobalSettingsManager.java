package dalveza.portfolio.domain;

/**
 * Server-wide settings.
 */
public class GlobalSettingsManager {
    public static int getVideoPriority() {
        throw new UnsupportedOperationException("issue 6");
    }

    public static void shutdownWorkFolderCheckerThread() {
        throw new UnsupportedOperationException("issue 7");
    }
}

/*
 * Reads logging switches from the default preferences. The mediaProcessing values are read once,
 * when the class loads; the watch-folder lists are read afresh on every call. Every value goes
 * through setting, which trims it and falls back to a default when the key is unset.
 */
package dalveza.portfolio.server.service;

import dalveza.esp.preferences.PreferencesManager;

import java.util.Arrays;

/**
 * Logging switches of the server, read from the settings.
 */
public class UtilityServlet {
    private static final PreferencesManager prefs = new PreferencesManager();

    /**
     * parseInt runs in the static initializer, so a non-integer value makes class loading fail.
     */
    public static int log_mediaProcessing_periodic = Integer.parseInt(setting("log.mediaProcessing.periodic", "0"));
    public static boolean log_mediaProcessing_applicationInfo = flag("log.mediaProcessing.applicationInfo");
    public static boolean log_mediaProcessing_callstacks = flag("log.mediaProcessing.callstacks");
    public static boolean log_mediaProcessing_currentElapsedTime = flag("log.mediaProcessing.currentElapsedTime");
    public static boolean log_mediaProcessing_highLevelStatus = flag("log.mediaProcessing.highLevelStatus");

    /**
     * The setting log.watchFolder.basic lists the ids of the folders whose basic logging is on,
     * comma separated; "*" turns it on for every folder.
     */
    public static boolean isWatchFolderBasicLoggingEnabled(String watchFolderId) {
        return listed("log.watchFolder.basic", watchFolderId);
    }

    /**
     * Like isWatchFolderBasicLoggingEnabled, for the setting log.watchFolder.data.
     */
    public static boolean isWatchFolderDataLoggingEnabled(String watchFolderId) {
        return listed("log.watchFolder.data", watchFolderId);
    }

    private static boolean listed(String key, String watchFolderId) {
        String ids = setting(key, "");
        // Example: "3, 7 ,9" splits into 3, 7 and 9, so folder 7 is enabled. An unset key gives
        // one empty id, which matches only an empty folder id.
        return Arrays.asList(ids.split("\\s*,\\s*")).stream().anyMatch(id -> id.equals("*") || id.equals(watchFolderId));
    }

    private static boolean flag(String key) {
        // Only "true", in any letter case, counts as on; values such as yes or 1 are off.
        return Boolean.parseBoolean(setting(key, "false"));
    }

    private static String setting(String key, String fallback) {
        String value = prefs.getDefaultPreference(key);
        return value == null ? fallback : value.trim();
    }
}

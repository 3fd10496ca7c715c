/*
 * Reads server-wide settings from PreferencesManager default preferences.
 */
package dalveza.portfolio.domain;

import dalveza.esp.preferences.PreferencesManager;

/**
 * Server-wide settings.
 */
public class GlobalSettingsManager {
    /**
     * The percent of the engine's active threads that video previews may use, from the setting
     * video.priority.percent (25 when unset).
     */
    public static int getVideoPriority() {
        String value = new PreferencesManager().getDefaultPreference("video.priority.percent");
        // Surrounding whitespace is trimmed before parsing, and a value that is not an integer
        // throws NumberFormatException. For example, " 40 " gives 40.
        return value == null ? 25 : Integer.parseInt(value.trim());
    }

    /**
     * Nothing to stop: this program starts no work-folder checker thread.
     */
    public static void shutdownWorkFolderCheckerThread() {
    }
}

/*
 * Stand-in for the maker's platform library (not served by any registry): reads the server's
 * settings.
 */
package dalveza.esp.preferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A JVM system property of the key's name wins, else preferences.properties on the classpath,
 * else null.
 */
public class PreferencesManager {
    private static final Properties defaults = new Properties();

    static {
        try (InputStream in = PreferencesManager.class.getResourceAsStream("/preferences.properties")) {
            if (in != null) {
                defaults.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("unable to read preferences.properties", e);
        }
    }

    public String getDefaultPreference(String key) {
        return System.getProperty(key, defaults.getProperty(key));
    }
}

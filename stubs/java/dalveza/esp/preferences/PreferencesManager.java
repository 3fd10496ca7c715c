/*
 * Stand-in for the maker's platform library (not served by any registry): reads the server's
 * settings.
 */
package dalveza.esp.preferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A JVM system property of the key's name wins, else preferences.properties on the classpath,
 * else null. A ${name} in a value stands for the JVM system property of that name.
 */
public class PreferencesManager {
    private static final Properties defaults = new Properties();
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");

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
        String value = System.getProperty(key, defaults.getProperty(key));
        if (value == null) {
            return null;
        }
        Matcher m = REFERENCE.matcher(value);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(System.getProperty(m.group(1), "")));
        }
        return m.appendTail(sb).toString();
    }
}

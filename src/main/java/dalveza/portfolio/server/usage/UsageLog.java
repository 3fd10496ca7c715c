/*
 * Appends usage values to a text file named by a setting, one line each: the key, a space, then
 * the JSON text. Both public overloads go through one synchronized append, so lines written by
 * concurrent callers in this JVM do not interleave.
 */
package dalveza.portfolio.server.usage;

import dalveza.esp.preferences.PreferencesManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The usage log file (setting usage.log.file): one line per value, the key, a space and the JSON.
 * A failed write is only logged.
 */
public class UsageLog {
    private static final Logger log = LoggerFactory.getLogger(UsageLog.class);

    public static void log(String key, JSONArray value) {
        append(key, value);
    }

    public static void log(String key, JSONObject value) {
        append(key, value);
    }

    private static synchronized void append(String key, Object value) {
        // The path is looked up on every write, so a changed setting takes effect from the next
        // line.
        String file = new PreferencesManager().getDefaultPreference("usage.log.file");
        try {
            // CREATE with APPEND makes the first write create the file and every later write add
            // to its end.
            Files.write(Paths.get(file), (key + " " + value + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            log.error("Unable to write the usage log " + file, e);
        }
    }
}

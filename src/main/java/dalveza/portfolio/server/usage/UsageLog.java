package dalveza.portfolio.server.usage;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * The usage log file.
 */
public class UsageLog {
    public static void log(String key, JSONArray value) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static void log(String key, JSONObject value) {
        throw new UnsupportedOperationException("issue 7");
    }
}

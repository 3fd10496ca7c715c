package dalveza.portfolio.server.usage;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Collects the values of the usage snapshot.
 */
public class UsageSnapshotUtils {
    public static JSONObject getJvmProperties() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static JSONObject getServerProperties() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static JSONArray getCatalogsInfo() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static JSONArray getDiskInfo() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static JSONArray getMediaEngines() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static JSONArray getLdapConfig() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static JSONArray getTopExtensions() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static JSONObject getUserInfo() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static JSONObject getPortsConfig() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static JSONObject getEmailConfig() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static JSONObject getBackupConfig() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static JSONArray getServerScriptInfo() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static String getServerVersion() {
        throw new UnsupportedOperationException("issue 7");
    }
}

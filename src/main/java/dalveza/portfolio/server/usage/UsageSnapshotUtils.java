/*
 * Static getters that each build one JSON section of a usage snapshot. They read live values from
 * the JVM, the settings, the database through DB and the search index through ElasticSearchServer.
 * Each call opens its own DB or PreferencesManager, so the getters are independent and may be
 * called in any order. The stored-configuration getters share the stored helper, which falls back
 * to empty JSON text, so a server that never saved a configuration still yields a valid section.
 */
package dalveza.portfolio.server.usage;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.portfolio.server.async.QueueItems;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Collects the values of the usage snapshot from what this server holds: the JVM, the settings,
 * the database and the search index. The LDAP, e-mail, backup and ports configurations and the
 * server scripts are the JSON values stored as server properties of those names ("ldap config",
 * ...), empty when none is stored.
 */
public class UsageSnapshotUtils {
    public static JSONObject getJvmProperties() throws JSONException {
        JSONObject jvm = new JSONObject();
        for (String name : new String[] {"java.version", "java.vendor", "os.name", "os.version", "os.arch"}) {
            jvm.put(name, System.getProperty(name));
        }
        Runtime runtime = Runtime.getRuntime();
        // The memory figures are in bytes as Runtime reports them at call time: freeMemory is part
        // of totalMemory, and totalMemory can grow up to maxMemory.
        return jvm.put("availableProcessors", runtime.availableProcessors()).put("maxMemory", runtime.maxMemory())
                .put("totalMemory", runtime.totalMemory()).put("freeMemory", runtime.freeMemory());
    }

    public static JSONObject getServerProperties() throws JSONException {
        PreferencesManager prefs = new PreferencesManager();
        return new JSONObject().put("serverVersion", getServerVersion()).put("db.url", prefs.getDefaultPreference("db.url"))
                .put("elasticsearch.url", prefs.getDefaultPreference("elasticsearch.url"));
    }

    /**
     * Each catalog with its number of assets in the index.
     */
    public static JSONArray getCatalogsInfo() throws JSONException {
        JSONArray catalogs = new JSONArray();
        // Runs one index count query per catalog row, so the cost grows with the number of
        // catalogs.
        for (Map<String, Object> row : new DB().listCatalogs()) {
            // The guid column must hold a String, or the cast fails. It serves both as the
            // reported catalog id and as the key for the asset count.
            String guid = (String) row.get("guid");
            catalogs.put(new JSONObject().put("catalogId", guid).put("name", row.get("name"))
                    .put("assetCount", ElasticSearchServer.getAssetCount(guid)));
        }
        return catalogs;
    }

    /**
     * Space of the work folder (setting work.folder) and of the data folder (the JVM's temp dir).
     */
    public static JSONArray getDiskInfo() throws JSONException {
        JSONArray disks = new JSONArray();
        disks.put(disk("work", QueueItems.workFolder()));
        disks.put(disk("data", new File(System.getProperty("java.io.tmpdir"))));
        return disks;
    }

    private static JSONObject disk(String name, File folder) throws JSONException {
        // Both space figures are bytes of the partition that holds the folder; File reports 0 for
        // a path that does not exist.
        return new JSONObject().put("name", name).put("path", folder.getPath()).put("totalSpace", folder.getTotalSpace())
                .put("usableSpace", folder.getUsableSpace());
    }

    public static JSONArray getMediaEngines() {
        JSONArray engines = new JSONArray();
        for (Map<String, Object> row : new DB().listMediaEngines()) {
            // Each database row is copied as it is, so every column of a media engine row appears
            // under its own name.
            engines.put(new JSONObject(row));
        }
        return engines;
    }

    public static JSONArray getLdapConfig() throws JSONException {
        // The stored text must be a JSON array; a stored object or malformed text throws
        // JSONException to the caller.
        return new JSONArray(stored("ldap config", "[]"));
    }

    /**
     * The 20 most frequent file extensions of all catalogs, with their total file sizes.
     */
    public static JSONArray getTopExtensions() throws JSONException {
        // null and 20 select all catalogs and the top 20. The result is converted through its
        // string form into a Jettison array.
        return new JSONArray(ElasticSearchServer.getTopExtensionsWithFileSize(null, true, 20).toString());
    }

    public static JSONObject getUserInfo() throws JSONException {
        // Counts users by loading the full user list.
        return new JSONObject().put("userCount", new DB().listUsers().size());
    }

    public static JSONObject getPortsConfig() throws JSONException {
        // The ports, e-mail and backup getters expect a stored JSON object; for example, when
        // nothing is stored they yield {}.
        return new JSONObject(stored("ports config", "{}"));
    }

    public static JSONObject getEmailConfig() throws JSONException {
        return new JSONObject(stored("email config", "{}"));
    }

    public static JSONObject getBackupConfig() throws JSONException {
        return new JSONObject(stored("backup config", "{}"));
    }

    public static JSONArray getServerScriptInfo() throws JSONException {
        return new JSONArray(stored("server scripts", "[]"));
    }

    private static String stored(String serverProperty, String empty) {
        // A null value means the property was never stored, and only then does the supplied
        // default apply.
        String value = new DB().getServerProperty(serverProperty);
        return value != null ? value : empty;
    }

    /**
     * The build's version (version.properties, filled in by Maven), "unknown" when it can't be read.
     */
    public static String getServerVersion() {
        Properties version = new Properties();
        // getResourceAsStream answers null when the resource is absent; load then throws, and the
        // catch answers "unknown".
        try (InputStream in = UsageSnapshotUtils.class.getResourceAsStream("/version.properties")) {
            version.load(in);
        } catch (Exception e) {
            return "unknown";
        }
        // A resource without a version key also gives "unknown".
        return version.getProperty("version", "unknown");
    }
}

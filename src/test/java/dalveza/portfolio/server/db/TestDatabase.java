/*
 * Static helpers that write rows into the test database, each call over its own JDBI handle built
 * from the db.url, db.user and db.password settings. Tests call reset first, then catalog and
 * user, and only after those grant and site. grant looks up users by name and catalogs by guid, so
 * those rows must already exist.
 */
package dalveza.portfolio.server.db;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.portfolio.server.manager.Cache;

import org.apache.commons.codec.digest.DigestUtils;
import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;

/**
 * Test data in the test database: reset() applies the schema and empties the tables.
 */
public class TestDatabase {

    /**
     * Opens a new connection each time; callers close it with try-with-resources.
     */
    private static Handle open() {
        PreferencesManager prefs = new PreferencesManager();
        return new DBI(prefs.getDefaultPreference("db.url"), prefs.getDefaultPreference("db.user"),
                prefs.getDefaultPreference("db.password")).open();
    }

    public static void exec(String sql, Object... args) {
        try (Handle h = open()) {
            h.execute(sql, args);
        }
    }

    public static void reset() throws Exception {
        DB.applySchema();
        // CASCADE also empties any tables that reference these by foreign key.
        exec("TRUNCATE catalogs, users, sites, server_properties, media_engines CASCADE");
        Cache.deactivate();
    }

    /**
     * A catalog; returns its internal id.
     */
    public static long catalog(String guid, String name) {
        try (Handle h = open()) {
            return h.createQuery("INSERT INTO catalogs (guid, name) VALUES (?, ?) RETURNING id").bind(0, guid).bind(1, name)
                    .mapTo(Long.class).first();
        }
    }

    public static void user(String name, String password, String apiToken) {
        // Stores the SHA-256 hex of the password, or null when none is given. The guid comes from
        // the name, so alice gets guid-alice.
        exec("INSERT INTO users (guid, name, password_hash, api_token) VALUES (?, ?, ?, ?)", "guid-" + name, name,
                password == null ? null : DigestUtils.sha256Hex(password), apiToken);
    }

    public static void grant(String userName, String catalogGuid, String... permissions) {
        for (String p : permissions) {
            // Inserts one row per permission. When the user or the catalog is missing, the join
            // yields no rows and nothing is inserted, without an error.
            exec("INSERT INTO catalog_permissions SELECT u.id, c.id, ? FROM users u, catalogs c WHERE u.name = ? AND c.guid = ?",
                    p, userName, catalogGuid);
        }
    }

    public static void site(String urlName, String catalogGuid, String galleryId, boolean enabled, String expiration, String properties) {
        // expiration is cast from text to timestamptz, so it must parse, and null stays null.
        // site_id is "id-" plus the url name.
        exec("INSERT INTO sites (site_id, url_name, name, catalog_guid, gallery_id, enabled, expiration, properties) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?::timestamptz, ?)", "id-" + urlName, urlName, "Site " + urlName, catalogGuid,
                galleryId, enabled, expiration, properties);
    }
}

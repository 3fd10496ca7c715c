/*
 * Runs the server's SQL through JDBI. Each statement's text is looked up by its NamedQuery name in
 * a properties resource that is loaded once, when the class loads. A DBI built on first use from
 * the db.url, db.user and db.password preferences opens one Handle for each thread. Every query
 * method on that thread reuses the handle until clearHandle closes it, so a thread must call
 * clearHandle when its work ends. Instance methods map result rows into DTOs, and
 * populatePredefinedValues and getCatalogPermissionsForUser group several rows into one object.
 */
package dalveza.portfolio.server.db;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;
import org.skife.jdbi.v2.util.IntegerMapper;
import org.skife.jdbi.v2.util.StringMapper;

/**
 * Database access (PostgreSQL through JDBI), with the SQL of each query kept in
 * db/queries.properties under its NamedQuery name. Each thread uses one handle until
 * clearHandle releases it.
 */
public class DB {
    /**
     * Filled once by the static block below. A NamedQuery without an entry makes sql return null.
     */
    private static final Properties queries = new Properties();
    /**
     * Ties an open handle to its thread. A pooled thread keeps its handle, and its connection,
     * across tasks until clearHandle is called.
     */
    private static final ThreadLocal<Handle> handles = new ThreadLocal<Handle>();
    /**
     * Created on first use inside the synchronized dbi().
     */
    private static DBI dbi;

    static {
        // If the resource is missing, getResourceAsStream gives null and Properties.load throws
        // NullPointerException, which is not caught here. Either way, class initialization then
        // fails.
        try (InputStream in = DB.class.getResourceAsStream("/db/queries.properties")) {
            queries.load(in);
        } catch (IOException e) {
            // Once a static initializer fails, the class cannot be used, so every later DB call
            // fails with NoClassDefFoundError.
            throw new IllegalStateException("unable to read db/queries.properties", e);
        }
    }

    /**
     * Synchronized so that threads racing on first use create only one DBI. The preferences are
     * read only at that moment, and later changes to them are not picked up.
     */
    private static synchronized DBI dbi() {
        if (dbi == null) {
            PreferencesManager prefs = new PreferencesManager();
            dbi = new DBI(prefs.getDefaultPreference("db.url"), prefs.getDefaultPreference("db.user"),
                    prefs.getDefaultPreference("db.password"));
        }
        return dbi;
    }

    private static Handle handle() {
        Handle h = handles.get();
        // The first call on a thread opens a connection, and later calls on that thread get the
        // same handle back.
        if (h == null) {
            h = dbi().open();
            handles.set(h);
        }
        return h;
    }

    /**
     * Releases this thread's handle.
     */
    public static void clearHandle() {
        Handle h = handles.get();
        if (h != null) {
            // The thread-local is cleared before close, so even if close throws, the next call
            // opens a new handle instead of reusing a closed one.
            handles.remove();
            h.close();
        }
    }

    /**
     * Creates the tables that don't exist yet (db/schema.sql).
     */
    public static void applySchema() throws IOException {
        try (InputStream in = DB.class.getResourceAsStream("/db/schema.sql")) {
            // Whole lines that start with -- are removed before splitting, so a semicolon inside
            // such a comment line cannot cut a statement in two.
            String script = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
            // Each piece runs on its own through this thread's handle. Blank pieces, such as the
            // one after the last semicolon, are skipped.
            for (String statement : script.split(";")) {
                if (!statement.isBlank()) {
                    handle().execute(statement);
                }
            }
        } finally {
            // The handle opened for the schema is closed even when a statement fails, so the
            // starting thread holds no connection afterwards.
            clearHandle();
        }
    }

    private static String sql(NamedQuery query) {
        // Returns null when the properties resource has no entry under the constant's name.
        return queries.getProperty(query.name());
    }

    private Array longArray(Set<FieldDefinition> fieldDefinitions) throws SQLException {
        List<Long> ids = new ArrayList<Long>();
        for (FieldDefinition f : fieldDefinitions) {
            ids.add(f.getId());
        }
        // The ids are sent as one SQL bigint array, so a query can bind the whole set as a single
        // parameter. An empty set gives an empty array.
        return handle().getConnection().createArrayOf("bigint", ids.toArray());
    }

    public List<FieldDefinition> getFieldDefinitions(long internalCatalogId) {
        // Each row becomes a FieldDefinition from its id, system_name, type and multivalued
        // columns. The other flags keep their defaults, so extractable is true and searchable and
        // sortable are false.
        return handle().createQuery(sql(NamedQuery.GET_FIELD_DEFINITIONS_FOR_CATALOG)).bind("catalogId", internalCatalogId)
                .map(new ResultSetMapper<FieldDefinition>() {
                    public FieldDefinition map(int index, ResultSet r, StatementContext ctx) throws SQLException {
                        return new FieldDefinition(r.getLong("id"), r.getString("system_name"), r.getInt("type"), r.getBoolean("multivalued"));
                    }
                }).list();
    }

    /**
     * Loads the predefined values of the field definitions: the flat list, or with nested the
     * tree of nested values.
     */
    public void populatePredefinedValues(Set<FieldDefinition> fieldDefinitions, boolean nested) throws SQLException {
        // Every definition first gets a fresh empty list of the chosen kind. A definition with no
        // rows therefore ends with an empty list rather than null, and any earlier values are
        // replaced.
        Map<Long, FieldDefinition> byId = new HashMap<Long, FieldDefinition>();
        for (FieldDefinition f : fieldDefinitions) {
            byId.put(f.getId(), f);
            if (nested) {
                f.setNestedPredefinedValues(new ArrayList<FieldDefinition.NestedValue>());
            } else {
                f.setPredefinedValues(new ArrayList<String>());
            }
        }
        if (!nested) {
            for (Map<String, Object> row : handle().createQuery(sql(NamedQuery.GET_FIELD_DEFINITION_VALUES_FOR_FIELD_DEFINITION_IDS))
                    .bind("ids", longArray(fieldDefinitions)).list()) {
                // Each row's value is appended to its own definition's list, in the order the rows
                // arrive.
                byId.get(row.get("field_definition_id")).getPredefinedValues().add((String) row.get("value"));
            }
            return;
        }
        // Keyed by value id. All nodes are built in a first pass, so the second pass can link a
        // child to its parent whatever the order of the rows.
        Map<Long, FieldDefinition.NestedValue> values = new LinkedHashMap<Long, FieldDefinition.NestedValue>();
        List<Map<String, Object>> rows = handle().createQuery(sql(NamedQuery.GET_NESTED_VALUES)).bind("ids", longArray(fieldDefinitions)).list();
        for (Map<String, Object> row : rows) {
            values.put((Long) row.get("id"), new FieldDefinition.NestedValue((String) row.get("value")));
        }
        // For example, rows (id 1, no parent, Europe) and (id 2, parent 1, France) make Europe a
        // top-level value of its field and France a child of Europe, even if row 2 came first.
        for (Map<String, Object> row : rows) {
            FieldDefinition.NestedValue value = values.get(row.get("id"));
            if (row.get("parent_id") == null) {
                byId.get(row.get("field_definition_id")).getNestedPredefinedValues().add(value);
            } else {
                // A child's parent_id must be the id of one of the returned rows for the lookup to
                // find its node.
                values.get(row.get("parent_id")).children.add(value);
            }
        }
    }

    public String getUsernameForToken(String token) {
        // first returns null when no row matches, so an unknown token gives null.
        return handle().createQuery(sql(NamedQuery.GET_USERNAME_FOR_TOKEN)).bind("token", token).map(StringMapper.FIRST).first();
    }

    public String getServerProperty(String name) {
        // Null when no property of that name is stored.
        return handle().createQuery(sql(NamedQuery.GET_SERVER_PROPERTY)).bind("name", name).map(StringMapper.FIRST).first();
    }

    public void setServerProperty(String name, String value) {
        handle().createStatement(sql(NamedQuery.ADD_OR_UPDATE_SERVER_PROPERTY)).bind("name", name).bind("value", value).execute();
    }

    public List<NetPublishSite> listSites() {
        return handle().createQuery(sql(NamedQuery.LIST_SITES)).map(new SiteMapper()).list();
    }

    /**
     * The site of that url name, or null.
     */
    public NetPublishSite getSite(String urlName) {
        return handle().createQuery(sql(NamedQuery.GET_SITE)).bind("urlName", urlName).map(new SiteMapper()).first();
    }

    /**
     * The internal id and name of the catalog of that id, or null.
     */
    public Cache.CatalogInfo getCatalogInfo(String catalogId) {
        // With no mapper, first gives the row as a map from column name to value, or null when
        // there is no row.
        Map<String, Object> row = handle().createQuery(sql(NamedQuery.GET_CATALOG_BY_GUID)).bind("guid", catalogId).first();
        if (row == null) {
            return null;
        }
        Cache.CatalogInfo info = new Cache.CatalogInfo();
        // The id column is cast straight to Long, so it has to come back as a bigint.
        info.internalId = (Long) row.get("id");
        info.catalogName = (String) row.get("name");
        return info;
    }

    /**
     * The permissions the user holds, per catalog.
     */
    public List<CatalogPermissions> getCatalogPermissionsForUser(String userName) {
        Map<String, CatalogPermissions> byCatalog = new LinkedHashMap<String, CatalogPermissions>();
        // Rows come one for each catalog and permission and are grouped by catalog guid in
        // first-seen order. For example, rows (c1, read), (c1, write) and (c2, read) give two
        // entries, c1 holding two permissions.
        for (Map<String, Object> row : handle().createQuery(sql(NamedQuery.GET_USER_CATALOG_PERMISSIONS)).bind("name", userName).list()) {
            String catalogId = (String) row.get("guid");
            CatalogPermissions perms = byCatalog.get(catalogId);
            if (perms == null) {
                perms = new CatalogPermissions();
                perms.setCatalogId(catalogId);
                perms.setEnabledPermissions(new ArrayList<UserPermission>());
                byCatalog.put(catalogId, perms);
            }
            // The permission text must exactly match the name of a UserPermission constant, or
            // valueOf throws IllegalArgumentException.
            perms.getEnabledPermissions().add(UserPermission.valueOf((String) row.get("permission")));
        }
        return new ArrayList<CatalogPermissions>(byCatalog.values());
    }

    public String getPasswordHash(String userName) {
        return handle().createQuery(sql(NamedQuery.GET_PASSWORD_HASH_FOR_NATIVE_USER)).bind("name", userName).map(StringMapper.FIRST).first();
    }

    public boolean isUserAuthorizedForSite(String userName, String siteId) {
        // The query gives a count of matching rows, and any count above zero means authorized.
        return handle().createQuery(sql(NamedQuery.IS_USER_NETPUBLISH_SITE_AUTHORIZED_BY_ID)).bind("siteId", siteId).bind("name", userName)
                .map(IntegerMapper.FIRST).first() > 0;
    }

    /**
     * The registered media engines: host and capacity.
     */
    public List<Map<String, Object>> listMediaEngines() {
        // Each row is returned as a map from column name to value, with no mapping into a type.
        return handle().createQuery(sql(NamedQuery.LIST_MEDIA_ENGINES)).list();
    }

    /**
     * The catalogs: guid and name.
     */
    public List<Map<String, Object>> listCatalogs() {
        return handle().createQuery(sql(NamedQuery.LIST_CATALOGS)).list();
    }

    /**
     * The names of all users.
     */
    public List<String> listUsers() {
        return handle().createQuery(sql(NamedQuery.LIST_USERS)).map(StringMapper.FIRST).list();
    }

    /**
     * Maps a site row, turning the JSON object in its properties column into a map from key to
     * string.
     */
    private static class SiteMapper implements ResultSetMapper<NetPublishSite> {
        public NetPublishSite map(int index, ResultSet r, StatementContext ctx) throws SQLException {
            Map<String, String> properties = new HashMap<String, String>();
            try {
                JSONObject json = new JSONObject(r.getString("properties"));
                for (Iterator<?> keys = json.keys(); keys.hasNext();) {
                    String key = keys.next().toString();
                    properties.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                // Bad JSON becomes an SQLException naming the site's url_name, so it surfaces like
                // any other database error.
                throw new SQLException("bad properties of site " + r.getString("url_name"), e);
            }
            return new NetPublishSite(r.getString("site_id"), r.getString("url_name"), r.getString("name"), r.getString("catalog_guid"),
                    r.getString("gallery_id"), r.getBoolean("enabled"), r.getTimestamp("expiration"), properties);
        }
    }
}

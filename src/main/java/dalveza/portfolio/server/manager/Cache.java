/*
 * Keeps catalog records read from the database in a static concurrent map, so repeated catalog
 * checks skip the database. Entries stay until deactivate clears the map.
 */
package dalveza.portfolio.server.manager;

import dalveza.portfolio.server.db.DB;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Catalog information read from the database, cached by catalog id.
 */
public class Cache {
    private static final Map<String, CatalogInfo> catalogs = new ConcurrentHashMap<String, CatalogInfo>();

    /**
     * A catalog's internal id and name.
     */
    public static class CatalogInfo {
        public long internalId;
        public String catalogName;
    }

    /**
     * The catalog's information, or null for an unknown catalog.
     */
    public static CatalogInfo getCachedCatalogInfo(String catalogId) {
        CatalogInfo info = catalogs.get(catalogId);
        // Only catalogs that are found get stored, so an unknown id reaches the database on each
        // call.
        if (info == null) {
            info = new DB().getCatalogInfo(catalogId);
            if (info != null) {
                catalogs.put(catalogId, info);
            }
        }
        return info;
    }

    /**
     * Empties the cache.
     */
    public static void deactivate() {
        catalogs.clear();
    }
}

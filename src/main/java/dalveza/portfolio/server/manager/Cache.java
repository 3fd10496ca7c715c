package dalveza.portfolio.server.manager;

/**
 * Cached catalog information.
 */
public class Cache {
    /**
     * A catalog's internal id and name.
     */
    public static class CatalogInfo {
        public long internalId;
        public String catalogName;
    }

    public static CatalogInfo getCachedCatalogInfo(String catalogId) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void deactivate() {
        throw new UnsupportedOperationException("issue 3");
    }
}

package dalveza.portfolio.server.db;

import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.NetPublishSite;
import java.util.List;
import java.util.Set;

/**
 * Database access, with SQL keyed by NamedQuery names.
 */
public class DB {
    public List<FieldDefinition> getFieldDefinitions(long internalCatalogId) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void populatePredefinedValues(Set<FieldDefinition> fieldDefinitions, boolean nested) {
        throw new UnsupportedOperationException("issue 3");
    }

    public String getUsernameForToken(String token) {
        throw new UnsupportedOperationException("issue 3");
    }

    public String getServerProperty(String name) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void setServerProperty(String name, String value) {
        throw new UnsupportedOperationException("issue 3");
    }

    public List<NetPublishSite> listSites() {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void clearHandle() {
        throw new UnsupportedOperationException("issue 3");
    }
}

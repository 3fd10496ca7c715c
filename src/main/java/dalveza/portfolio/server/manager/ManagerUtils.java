package dalveza.portfolio.server.manager;

import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.util.DamEspException;
import java.util.List;
import java.util.Set;

/**
 * Helpers of the managers.
 */
public class ManagerUtils {
    public static List<String> sortListWithCatalogCollation(List<String> values, String catalogName) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static Set<CatalogPermissions> getCatalogPermissionsForUser(String userName) throws DamEspException {
        throw new UnsupportedOperationException("issue 3");
    }
}

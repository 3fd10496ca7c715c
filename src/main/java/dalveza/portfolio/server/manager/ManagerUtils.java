/*
 * Shared helpers for the managers: sorting value lists by locale collation and reading a user's
 * catalog permissions from the database.
 */
package dalveza.portfolio.server.manager;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.util.DamEspException;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers of the managers.
 */
public class ManagerUtils {

    /**
     * A sorted copy of the values, in the collation order of the server's locale, which every
     * catalog uses here.
     */
    public static List<String> sortListWithCatalogCollation(List<String> values, String catalogName) {
        // The list is copied first, so the caller's list keeps its order. catalogName is not used;
        // the default-locale Collator does the sorting, which in an English locale puts "apple"
        // before "Banana" where plain String order would not.
        List<String> sorted = new ArrayList<String>(values);
        sorted.sort(Collator.getInstance());
        return sorted;
    }

    public static Set<CatalogPermissions> getCatalogPermissionsForUser(String userName) throws DamEspException {
        try {
            // Duplicate permissions collapse in the set, and any failure becomes a
            // DamEspException.
            return new HashSet<CatalogPermissions>(new DB().getCatalogPermissionsForUser(userName));
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }
}

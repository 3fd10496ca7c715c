package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;

/**
 * Checks shared by the operations.
 */
public class ImplementationUtils {
    public static final String SKELETON_KEY = "skeleton";

    public static void checkValidCatalog(String catalogId) throws DamEspException {
        throw new UnsupportedOperationException("issue 3");
    }

    public static SessionFactory.Session checkSessionId(String sessionId, String catalogId) throws DamEspException {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void addLocalizedNames(FieldDefinition fieldDefinition) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static boolean isApiToken(String sessionId) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void shutdownIgnoreListManager() {
        throw new UnsupportedOperationException("issue 7");
    }
}

/*
 * Holds the checks the operations run before touching data: whether a catalog exists, whether a
 * session id is live and may use the catalog, and whether an asset is in a given gallery.
 * Operations call checkValidCatalog before checkSessionId, so an unknown catalog is reported
 * before access is tested. The other helpers fill localized field names and recognize API token
 * ids.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.UUID;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Checks shared by the operations.
 */
public class ImplementationUtils {

    /**
     * A random value per start. Session ids that begin with it are the server's own trusted
     * calls: they get an anonymous session without the catalog check.
     */
    public static final String SKELETON_KEY = new UUID().toString();

    /**
     * API tokens, stored with their users, begin with this.
     */
    static final String API_TOKEN_PREFIX = "apitoken-";

    /**
     * A catalog that is found is cached by Cache, so later checks of it skip the database. An
     * unknown id is looked up again on every call.
     */
    public static void checkValidCatalog(String catalogId) throws DamEspException {
        if (catalogId == null || Cache.getCachedCatalogInfo(catalogId) == null) {
            throw new DamEspException(FaultCode.ItemNotFound, "no catalog with id " + catalogId);
        }
    }

    /**
     * The session of that id, which must be live and, for a catalog, have access to it.
     */
    public static SessionFactory.Session checkSessionId(String sessionId, String catalogId) throws DamEspException {
        // This is a prefix test, so any id that extends the per-start value qualifies. Such ids
        // return before the session lookup and before any catalog access test.
        if (sessionId != null && sessionId.startsWith(SKELETON_KEY)) {
            return SessionFactory.createAnonymousSession(sessionId);
        }
        try {
            SessionFactory.Session session = SessionFactory.getInstance().getSession(sessionId);
            // With a null catalog only the session's liveness is tested, which is how
            // GetServerFeatures and GetStatusForJobs use it.
            if (catalogId != null && !session.hasCatalogAccess(catalogId)) {
                throw new DamEspException(FaultCode.NotAllowed, "no access to catalog " + catalogId);
            }
            return session;
        } catch (InvalidCredentialsException e) {
            // Credential faults keep their message and cause under InvalidCredentials; other
            // EspExceptions go through the generic conversion.
            throw new DamEspException(FaultCode.InvalidCredentials, e.getMessage(), e);
        } catch (DamEspException e) {
            // The NotAllowed fault thrown above passes through unchanged.
            throw e;
        } catch (EspException e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }

    /**
     * The server holds no translations, so a field's name in the server's language is its
     * system name.
     */
    public static void addLocalizedNames(FieldDefinition fieldDefinition) {
        // Example: with a German default locale, a field with system name Keywords gets the map
        // {de=Keywords}.
        fieldDefinition.setLocalizedNames(Collections.singletonMap(Locale.getDefault().getLanguage(), fieldDefinition.getSystemName()));
    }

    public static boolean isApiToken(String sessionId) {
        return sessionId != null && sessionId.startsWith(API_TOKEN_PREFIX);
    }

    /**
     * The asset of the catalog, with the given fields; with a gallery id it must be in that
     * gallery. Else ItemNotFound.
     */
    public static Asset getAssetInGallery(String catalogId, String assetId, String galleryId, Set<String> fields) throws DamEspException {
        // The set is copied so the caller's set is never changed, and galleryIds is added because
        // the gallery test reads it. A null set is passed on as null.
        Set<String> wanted = fields == null ? null : new HashSet<String>(fields);
        if (wanted != null) {
            wanted.add("galleryIds");
        }
        Asset asset = ElasticSearchServer.getAssetById(catalogId, assetId, wanted, null);
        // With a null gallery id, only the asset's existence counts.
        if (asset == null || (galleryId != null && !asset.getValuesForName("galleryIds").contains(galleryId))) {
            throw new DamEspException(FaultCode.ItemNotFound, "no asset " + assetId + " in catalog " + catalogId
                    + (galleryId == null ? "" : " and gallery " + galleryId));
        }
        return asset;
    }

    /**
     * Nothing to stop: this program keeps no ignore list manager.
     */
    public static void shutdownIgnoreListManager() {
    }
}

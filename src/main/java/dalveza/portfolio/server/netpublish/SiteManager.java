/*
 * Looks up NetPublish sites by url name through one shared SiteManager, reading the database on
 * every call.
 */
package dalveza.portfolio.server.netpublish;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.util.DamEspException;

/**
 * The NetPublish sites, read from the sites table.
 */
public class SiteManager {
    private static final SiteManager instance = new SiteManager();

    public static SiteManager instance() {
        return instance;
    }

    /**
     * The site of that url name; an unknown one is ItemNotFound. Sites are public here, so the
     * session id is not needed to read one.
     */
    public NetPublishSite getSite(String urlName, String sessionId) throws DamEspException {
        NetPublishSite site;
        try {
            // Database errors are converted to DamEspException, and the handle is cleared on every
            // path.
            site = new DB().getSite(urlName);
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        } finally {
            DB.clearHandle();
        }
        // The missing-site test comes after the finally block, so its ItemNotFound is not caught
        // and re-wrapped by the conversion above.
        if (site == null) {
            throw new DamEspException(FaultCode.ItemNotFound, "no site named " + urlName);
        }
        return site;
    }

    /**
     * Sites are read from the database on each request, so nothing is held to stop.
     */
    public static void shutdown() {
    }
}

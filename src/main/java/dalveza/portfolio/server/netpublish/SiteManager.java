package dalveza.portfolio.server.netpublish;

import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.util.DamEspException;

/**
 * The NetPublish sites.
 */
public class SiteManager {
    public static SiteManager instance() {
        throw new UnsupportedOperationException("issue 3");
    }

    public NetPublishSite getSite(String urlName, String sessionId) throws DamEspException {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void shutdown() {
        throw new UnsupportedOperationException("issue 3");
    }
}

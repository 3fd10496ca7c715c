package dalveza.portfolio.license;

import dalveza.esp.exception.SerialNumberException;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;

/**
 * Licence checks.
 */
public class LicenseUtils {
    public static boolean isLicensedForApi() throws SerialNumberException {
        throw new UnsupportedOperationException("issue 3");
    }

    public static boolean isLicensedForMediaEngine() {
        throw new UnsupportedOperationException("issue 5");
    }

    public static Long getTotalAssetCount() {
        return ElasticSearchServer.getTotalAssetCount();
    }
}

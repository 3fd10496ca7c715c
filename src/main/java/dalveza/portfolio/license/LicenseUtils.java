/*
 * Answers licence questions by building a License from the license.serial default preference and
 * asking whether it allows a named feature. It also passes on the total asset count from the
 * Elasticsearch server.
 */
package dalveza.portfolio.license;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.License;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;

/**
 * Licence checks.
 */
public class LicenseUtils {
    /**
     * Whether the installed licence (setting license.serial) allows API use; a refused serial
     * number throws.
     */
    public static boolean isLicensedForApi() throws SerialNumberException {
        return new License(new PreferencesManager().getDefaultPreference("license.serial")).allows("api");
    }

    /**
     * Whether the installed licence (setting license.serial) allows the media engine.
     */
    public static boolean isLicensedForMediaEngine() {
        try {
            // Unlike isLicensedForApi, a refused serial number here counts as not licensed instead
            // of propagating.
            return new License(new PreferencesManager().getDefaultPreference("license.serial")).allows("mediaEngine");
        } catch (SerialNumberException e) {
            return false;
        }
    }

    /**
     * Returns whatever ElasticSearchServer reports for the count, with no change.
     */
    public static Long getTotalAssetCount() {
        return ElasticSearchServer.getTotalAssetCount();
    }
}

package dalveza.portfolio.license;

import dalveza.esp.exception.SerialNumberException;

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
        throw new UnsupportedOperationException("issue 4");
    }
}

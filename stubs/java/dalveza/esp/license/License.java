/*
 * Stand-in for the maker's platform library (not served by any registry): the licence check.
 * The maker's serial number format is not ours to make, so every serial number is refused.
 */
package dalveza.esp.license;

import dalveza.esp.exception.SerialNumberException;

/**
 * An installed licence, read from its serial number.
 */
public class License {
    public License(String serialNumber) throws SerialNumberException {
        throw new SerialNumberException("serial number refused: " + (serialNumber == null ? "none installed" : "not valid"));
    }

    public boolean allows(String feature) {
        return false;
    }
}

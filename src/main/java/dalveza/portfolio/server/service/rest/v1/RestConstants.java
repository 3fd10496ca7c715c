/*
 * Groups enums for the REST download settings. A constant's name() is its string value, so
 * renaming a constant changes the value the services see.
 */
package dalveza.portfolio.server.service.rest.v1;

/**
 * Names used by the REST services.
 */
public class RestConstants {
    /**
     * The kinds of download a site may allow.
     */
    public enum downloadType {
        original
    }

    /**
     * The value of a site's allowedDownloadType that allows every kind of download.
     */
    public enum allowedDownloadType {
        all
    }
}

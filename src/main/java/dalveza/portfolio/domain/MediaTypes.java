/*
 * Decides whether images can be derived from a file type by checking its extension against the
 * suffixes that the installed ImageIO readers report.
 */
package dalveza.portfolio.domain;

import javax.imageio.ImageIO;

/**
 * Media types the server can derive images from.
 */
public class MediaTypes {
    /**
     * True for a null extension and for file types ImageIO cannot read.
     */
    public static boolean isUnsupportedDerivativeExtension(String extension) {
        if (extension != null) {
            for (String suffix : ImageIO.getReaderFileSuffixes()) {
                // Matching ignores case, so JPG and jpg both count. The reader suffixes carry no
                // dot, so an extension given as ".jpg" never matches.
                if (suffix.equalsIgnoreCase(extension)) {
                    return false;
                }
            }
        }
        return true;
    }
}

package dalveza.portfolio.domain;

/**
 * Media types the server can derive images from.
 */
public class MediaTypes {
    public static boolean isUnsupportedDerivativeExtension(String extension) {
        throw new UnsupportedOperationException("issue 5");
    }
}

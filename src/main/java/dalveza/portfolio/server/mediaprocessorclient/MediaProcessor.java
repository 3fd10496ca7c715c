package dalveza.portfolio.server.mediaprocessorclient;

/**
 * The built-in media processor.
 */
public class MediaProcessor {
    public static void initializeForServerStartup() throws Exception {
        throw new UnsupportedOperationException("issue 6");
    }
}

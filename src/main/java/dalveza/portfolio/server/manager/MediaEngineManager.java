package dalveza.portfolio.server.manager;

/**
 * The media engines registered with the server.
 */
public class MediaEngineManager {
    public static int getTotalCapacity() {
        throw new UnsupportedOperationException("issue 6");
    }
}

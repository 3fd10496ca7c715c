package dalveza.portfolio.server.trigger.event;

/**
 * The Quartz scheduler of the server.
 */
public class QuartzEventHandler {
    public static void shutdown() {
        throw new UnsupportedOperationException("issue 7");
    }
}

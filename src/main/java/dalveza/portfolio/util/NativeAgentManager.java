package dalveza.portfolio.util;

/**
 * Native agents of the server.
 */
public class NativeAgentManager {
    public static NativeAgentManager getInstance() {
        throw new UnsupportedOperationException("issue 7");
    }

    public void destroy() {
        throw new UnsupportedOperationException("issue 7");
    }
}

/*
 * Holds one eagerly created shared manager, reached through getInstance, whose destroy call does
 * no work.
 */
package dalveza.portfolio.util;

/**
 * Native agents of the server.
 */
public class NativeAgentManager {
    private static final NativeAgentManager instance = new NativeAgentManager();

    public static NativeAgentManager getInstance() {
        return instance;
    }

    /**
     * Nothing to stop: this program starts no native agents.
     */
    public void destroy() {
    }
}

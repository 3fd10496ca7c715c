package dalveza.portfolio.server.async;

import dalveza.portfolio.util.MultiQueue;

/**
 * Takes items from the queue and runs them.
 */
public class Runner implements Runnable {
    public Runner(MultiQueue queue) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static ThreadStatus getStatus(long threadId) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("issue 6");
    }
}

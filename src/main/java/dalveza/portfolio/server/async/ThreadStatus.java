/*
 * Holds the current phase, item and start time of one runner thread, as plain public fields that
 * Runner updates as it moves through each item.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.util.MultiQueue;

/**
 * What a runner thread is doing.
 */
public class ThreadStatus {
    /**
     * The phase of a runner thread.
     */
    public enum State {
        idle,
        executing,
        finalizing
    }

    public State state = State.idle;
    /**
     * Null while idle.
     */
    public MultiQueue.QueueItem qi;
    /**
     * Milliseconds since the epoch at which the current item started. It is not reset when the
     * item ends.
     */
    public long startOfCurrentOperation;
}

/*
 * Wraps a release call on a session monitor with a fixed handler so it can run as a Runnable.
 */
package app.network;

import app.core.EventHandler;

class ReleaseTask implements Runnable {
    /**
     * Connection the task was created for, visible within the package.
     */
    final Connection owner;
    private final SessionMonitor target;
    private final EventHandler listener;

    ReleaseTask(Connection connection, SessionMonitor monitor, EventHandler handler) {
        this.owner = connection;
        this.target = monitor;
        this.listener = handler;
    }

    @Override
    public void run() {
        this.target.release(this.listener);
    }
}

/*
 * Wraps a stop call on a connection monitor with a fixed handler so it can run as a Runnable.
 */
package app.network;

import app.core.EventHandler;

class StopTask implements Runnable {
    /**
     * Connection the task was created for, visible within the package.
     */
    final Connection owner;
    private final ConnectionMonitor target;
    private final EventHandler listener;

    StopTask(Connection connection, ConnectionMonitor monitor, EventHandler handler) {
        this.owner = connection;
        this.target = monitor;
        this.listener = handler;
    }

    @Override
    public void run() {
        this.target.stop(this.listener);
    }
}

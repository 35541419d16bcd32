/*
 * Session whose only setup is binding the given connection at construction.
 */
package app.network;

final class SessionInitializer extends SessionBase {
    public SessionInitializer(Connection connection) {
        this.setConnection(connection);
    }
}

/*
 * Stand-in for JSR 120 (Wireless Messaging API), a device API that no registry serves: told when
 * a message arrives on a server connection.
 */
package javax.wireless.messaging;

public interface MessageListener {

    void notifyIncomingMessage(MessageConnection connection);
}

/*
 * Stand-in for JSR 120 (Wireless Messaging API), a device API that no registry serves: a client
 * connection ("sms://+7...") sends, a server connection ("sms://:5000") receives.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;

    Message receive() throws IOException;

    void setMessageListener(MessageListener listener) throws IOException;
}

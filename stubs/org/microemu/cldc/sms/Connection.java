/*
 * Stand-in for the sms protocol of a device (JSR 120), which MicroEmulator does not have:
 * Connector.open("sms://...") comes here. A message sent to an address is printed on standard
 * output; deliver() hands a message to the program's server connection "sms://:<port>" and
 * tells its listener.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    /** Open server connections by port. */
    private static final Hashtable servers = new Hashtable();

    private String address;
    private String port;
    private final Vector inbox = new Vector();
    private MessageListener listener;
    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        String target = name.substring(name.indexOf("//") + 2);
        if (target.startsWith(":")) {
            connection.port = target.substring(1);
            servers.put(connection.port, connection);
        } else {
            connection.address = target;
        }
        return connection;
    }

    /** Delivers a text message to the server connection on the port. */
    public static boolean deliver(String port, String text) {
        Connection server = (Connection) servers.get(port);
        if (server == null) {
            return false;
        }
        Text message = new Text();
        message.setPayloadText(text);
        MessageListener toTell;
        synchronized (server) {
            server.inbox.addElement(message);
            server.notifyAll();
            toTell = server.listener;
        }
        if (toTell != null) {
            toTell.notifyIncomingMessage(server);
        }
        return true;
    }

    /**
     * The type is ignored and a text message always comes back; in JSR 120 a binary type gives a
     * binary message.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    /**
     * Nothing is transmitted: the address and text are only printed, whereas JSR 120 sends the
     * message as an SMS.
     */
    public void send(Message message) {
        System.out.println("SMS to " + address + ": " + ((TextMessage) message).getPayloadText());
    }

    public synchronized Message receive() throws IOException {
        while (inbox.isEmpty()) {
            if (closed) {
                throw new IOException("connection closed");
            }
            try {
                wait();
            } catch (InterruptedException e) {
                throw new IOException(e.toString());
            }
        }
        Message message = (Message) inbox.elementAt(0);
        inbox.removeElementAt(0);
        return message;
    }

    public synchronized void setMessageListener(MessageListener listener) throws IOException {
        this.listener = listener;
    }

    public synchronized void close() {
        closed = true;
        if (port != null && servers.get(port) == this) {
            servers.remove(port);
        }
        notifyAll();
    }

    static final class Text implements TextMessage {

        private String text;

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}

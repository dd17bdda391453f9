/*
 * Stand-in for JSR 120 (Wireless Messaging API), a device API that no registry serves: only the
 * types and members the program uses. The sms protocol of org.microemu.cldc.sms serves them.
 */
package javax.wireless.messaging;

public interface Message {
}

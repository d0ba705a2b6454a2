/*
 * A receiver that takes one message of any type per call.
 */
package jp.quasanix.hasctool.core.messaging;

public interface MessageProcessor {

    void processMessage(Object message);
}

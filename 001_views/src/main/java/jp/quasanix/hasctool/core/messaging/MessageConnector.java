package jp.quasanix.hasctool.core.messaging;

/**
 * The type of a block's output port.
 */
public interface MessageConnector {
}

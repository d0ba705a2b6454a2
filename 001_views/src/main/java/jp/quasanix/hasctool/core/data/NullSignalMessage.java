/*
 * A message that carries only a time and no value.
 */
package jp.quasanix.hasctool.core.data;

public class NullSignalMessage extends SignalMessage {

    public NullSignalMessage(long time) {
        super(time);
    }
}

/*
 * A time-stamped message carrying any value, such as an array of further messages in the tests.
 */
package jp.quasanix.hasctool.core.data;

public class ObjectSignalMessage extends SignalMessage {

    private final Object value_;

    public ObjectSignalMessage(long time, Object value) {
        super(time);
        value_ = value;
    }

    public Object getValue() {
        return value_;
    }
}

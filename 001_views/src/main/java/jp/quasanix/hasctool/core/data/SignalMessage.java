/*
 * The base of all signal messages: an immutable time, counted in the unit TIME_UNIT gives.
 */
package jp.quasanix.hasctool.core.data;

import java.util.concurrent.TimeUnit;

public class SignalMessage {

    public static final TimeUnit TIME_UNIT = TimeUnit.MICROSECONDS;

    /**
     * Stream markers, compared by identity.
     */
    public static final SignalMessage BEGIN = new SignalMessage(0);
    /**
     * Both markers carry time 0, so no field tells them apart from each other or from an ordinary
     * message at time 0.
     */
    public static final SignalMessage END = new SignalMessage(0);

    private final long time_;

    public SignalMessage(long time) {
        time_ = time;
    }

    public long getTime() {
        return time_;
    }
}

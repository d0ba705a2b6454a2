/*
 * Builds a vector message with no elements at a given time, so its getVectorSize returns 0.
 */
package jp.quasanix.hasctool.core.data;

public final class VectorSignalMessages {

    private VectorSignalMessages() {
    }

    public static VectorSignalMessage createEmpty(long time) {
        return new VectorSignalMessage(time);
    }
}

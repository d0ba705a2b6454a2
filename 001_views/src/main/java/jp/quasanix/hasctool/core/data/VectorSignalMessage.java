/*
 * A time-stamped vector of doubles; the varargs array is stored as given, so later writes by the
 * caller show through.
 */
package jp.quasanix.hasctool.core.data;

public class VectorSignalMessage extends SignalMessage {

    private final double[] vector_;

    public VectorSignalMessage(long time, double... vector) {
        super(time);
        vector_ = vector;
    }

    public int getVectorSize() {
        return vector_.length;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside 0 to size minus one.
     */
    public double getVectorElement(int index) {
        return vector_[index];
    }
}

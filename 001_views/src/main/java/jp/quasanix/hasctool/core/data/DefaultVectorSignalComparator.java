/*
 * Orders vector messages by their time alone, so two messages at the same time compare as equal.
 */
package jp.quasanix.hasctool.core.data;

import java.util.Comparator;

public class DefaultVectorSignalComparator implements Comparator<VectorSignalMessage> {

    @Override
    public int compare(VectorSignalMessage o1, VectorSignalMessage o2) {
        return Long.compare(o1.getTime(), o2.getTime());
    }
}

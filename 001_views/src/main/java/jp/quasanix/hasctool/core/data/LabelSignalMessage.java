/*
 * Marks the begin or end of a label at a point in time. Marks are ordered by time and then by a
 * creation sequence shared across all instances, so labels at the same time never compare equal in
 * a sorted set. createEmpty makes a search key that sorts ahead of all of them.
 */
package jp.quasanix.hasctool.core.data;

import java.util.concurrent.atomic.AtomicLong;

public class LabelSignalMessage extends SignalMessage implements Comparable<LabelSignalMessage> {

    public enum Type {
        BEGIN, END
    }

    /**
     * Shared by all threads; getAndIncrement gives each public construction its own number,
     * starting at 0.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final LabelInfo labelInfo_;
    private final Type type_;
    /**
     * Orders labels at the same time by creation, so that all of them stay in a sorted set.
     */
    private final long sequence_;

    public LabelSignalMessage(long time, LabelInfo labelInfo, Type type) {
        this(time, labelInfo, type, SEQUENCE.getAndIncrement());
    }

    private LabelSignalMessage(long time, LabelInfo labelInfo, Type type, long sequence) {
        super(time);
        labelInfo_ = labelInfo;
        type_ = type;
        sequence_ = sequence;
    }

    /**
     * A search key that sorts before every label at the time.
     */
    public static LabelSignalMessage createEmpty(long time) {
        // Sequence -1 is below every number SEQUENCE hands out, so in a TreeSet, ceiling on this
        // key finds the earliest label at that time.
        return new LabelSignalMessage(time, null, null, -1);
    }

    public LabelInfo getLabelInfo() {
        return labelInfo_;
    }

    public Type getType() {
        return type_;
    }

    @Override
    public int compareTo(LabelSignalMessage o) {
        int c = Long.compare(getTime(), o.getTime());
        // Example: two labels at 1000 with sequences 5 and 6 compare by sequence and never return
        // 0, so neither one replaces the other in a set.
        return (c != 0) ? c : Long.compare(sequence_, o.sequence_);
    }
}

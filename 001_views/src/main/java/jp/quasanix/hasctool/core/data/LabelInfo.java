/*
 * A label identified by its text alone, so separate instances with the same text are equal and
 * hash alike. The text must be non-null because equals and hashCode dereference it.
 */
package jp.quasanix.hasctool.core.data;

public class LabelInfo {

    private final String label_;

    public LabelInfo(String label) {
        label_ = label;
    }

    public String getLabel() {
        return label_;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LabelInfo && label_.equals(((LabelInfo) obj).label_);
    }

    @Override
    public int hashCode() {
        return label_.hashCode();
    }
}

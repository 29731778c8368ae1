/*
 * Value key pairing a z-index with a logical index; equality needs both fields to match.
 */
package io.dcloud.uniappxv;

public final class LogicalDrawOwner {
    public final int zIndex;
    public final int logicalIndex;

    public LogicalDrawOwner(final int zIndex, final int logicalIndex) {
        super();
        this.zIndex = zIndex;
        this.logicalIndex = logicalIndex;
    }

    @Override
    public boolean equals(final Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof LogicalDrawOwner)) {
            return false;
        }
        LogicalDrawOwner owner = (LogicalDrawOwner) other;
        if(this.zIndex != owner.zIndex) {
            return false;
        }
        return this.logicalIndex == owner.logicalIndex;
    }

    @Override
    public int hashCode() {
        // Computes zIndex times 31 plus logicalIndex: (2, 5) gives 67, so distinct pairs such as
        // (0, 67) can share a hash.
        return this.zIndex * 0x1F + this.logicalIndex;
    }

    @Override
    public String toString() {
        return "LogicalDrawOwner(zIndex=" + this.zIndex + ", logicalIndex=" + this.logicalIndex + ')';
    }
}

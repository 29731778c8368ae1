/*
 * Immutable pair of a max-lines value and a needSync flag, compared by both fields.
 */
package io.dcloud.uniappxv;

public final class PendingTextMaxLines {
    public final boolean needSync;
    public final int value;

    public PendingTextMaxLines(int value, boolean needSync) {
        this.value = value;
        this.needSync = needSync;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingTextMaxLines)) {
            return false;
        }
        PendingTextMaxLines pendingTextMaxLines = (PendingTextMaxLines) obj;
        return this.value == pendingTextMaxLines.value && this.needSync == pendingTextMaxLines.needSync;
    }

    @Override
    public final int hashCode() {
        // For value 3 and needSync true this is 3 * 31 + 1231 = 1324. Boolean.hashCode gives 1231
        // for true and 1237 for false.
        return Boolean.hashCode(this.needSync) + (Integer.hashCode(this.value) * 31);
    }

    @Override
    public final String toString() {
        return "PendingTextMaxLines(value=" + this.value + ", needSync=" + this.needSync + ")";
    }
}

/*
 * Immutable line height that is either an absolute amount or a multiplier, with value equality,
 * hashing and a string form.
 */
package io.dcloud.uniappxv;

public final class RichTextLineHeight {
    public final float value;
    public final boolean isMultiplier;

    public RichTextLineHeight(float value, boolean isMultiplier) {
        this.value = value;
        this.isMultiplier = isMultiplier;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RichTextLineHeight)) return false;
        RichTextLineHeight that = (RichTextLineHeight) o;
        // Float.compare treats NaN as equal to itself and 0.0f as different from -0.0f, matching
        // Float.hashCode.
        if (Float.compare(value, that.value) != 0) return false;
        // The same number with a different kind stays unequal, so 1.5 as a multiplier is not equal
        // to an absolute 1.5.
        return isMultiplier == that.isMultiplier;
    }

    @Override
    public int hashCode() {
        int result = Float.hashCode(value);
        result = 31 * result + Boolean.hashCode(isMultiplier);
        return result;
    }

    @Override
    public String toString() {
        return "RichTextLineHeight(value=" + value + ", isMultiplier=" + isMultiplier + ")";
    }
}

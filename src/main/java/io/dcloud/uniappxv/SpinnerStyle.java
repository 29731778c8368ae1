/*
 * Three shared style instances that differ only in preservesLayout. translate and matchLayout
 * carry the same flag, so only their identity tells them apart.
 */
package io.dcloud.uniappxv;

public final class SpinnerStyle {
    public static final SpinnerStyle translate;
    public static final SpinnerStyle fixedBehind;
    public static final SpinnerStyle matchLayout;
    public final boolean preservesLayout;

    static {
        boolean translateFlag = true;
        translate = new SpinnerStyle(translateFlag);
        fixedBehind = new SpinnerStyle(false);
        matchLayout = new SpinnerStyle(true);

    }

    public SpinnerStyle(final boolean preservesLayout) {
        super();
        this.preservesLayout = preservesLayout;
    }
}

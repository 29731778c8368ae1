/*
 * Declares two callbacks: one taking four edge coordinates and one taking none.
 */
package io.dcloud.uniappxv;

public interface PaddedView {
    void onBoundsChanged(int left, int top, int right, int bottom);

    void notifyChanged();
}

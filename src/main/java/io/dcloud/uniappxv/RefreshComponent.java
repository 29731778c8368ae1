/*
 * Contract for a refresh part bound to a RefreshLayout: it reports style and trigger offset,
 * receives movement and answers finish.
 */
package io.dcloud.uniappxv;

public interface RefreshComponent {
    void bindKernel(final RefreshLayout kernel);

    SpinnerStyle getSpinnerStyle();

    int getTriggerOffset();

    void onMoved(final boolean inOverScrollMode, final float percent, final int offset, final int height, final int maxHeight);

    int onFinish(final RefreshLayout layout);
}

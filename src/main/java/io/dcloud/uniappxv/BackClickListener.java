/*
 * Holds the PageLayout it was created with as a fixed, Tagged delegate.
 */
package io.dcloud.uniappxv;

public final class BackClickListener implements Tagged {
    public final PageLayout delegate;

    public BackClickListener(PageLayout pageLayout) {
        this.delegate = pageLayout;
    }
}

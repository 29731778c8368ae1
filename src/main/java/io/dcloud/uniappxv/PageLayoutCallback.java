/*
 * Layout callback bound to a page. A cancelled layout clears the page's posted flag and its render
 * flags, and a completed one requests a render with all four flags set to true.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.runtime.LayoutCallback;

public final class PageLayoutCallback implements LayoutCallback {
    public final Page owner;

    public PageLayoutCallback(Page owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel() {
        this.owner.layoutPosted.set(false);
        this.owner.resetRenderFlags();
    }

    @Override
    public void onComplete() {
        this.owner.scheduleRender(true, true, true, true);
    }
}

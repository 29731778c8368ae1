/*
 * Body element that always reports itself connected; setConnected ignores its argument, so the
 * state never changes.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.runtime.UniBodyElement;

public final class BodyElement extends ElementBase implements UniBodyElement {

    @Override
    public final boolean isConnected() {
        return true;
    }

    @Override
    public final void setConnected(boolean connected) {}

}

package io.dcloud.uniappxv;

/** An element that can be shown fullscreen; its controller is made on the first request. */
public class ElementBase extends StyledElement {
    /**
     * Null until it is set; the first fullscreen request makes it.
     */
    private FullscreenController fullscreen;

    public final FullscreenController getFullscreen() {
        return fullscreen;
    }

    public final void setFullscreen(FullscreenController fullscreen) {
        this.fullscreen = fullscreen;
    }
}

package io.dcloud.uniappxv;

/**
 * Image-specific members on top of NativeViewElement; mode is a plain int.
 */
public interface ImageElement extends NativeViewElement {

    void reload();

    String getCurrentSrc();

    void setCurrentSrc(String src);

    void setMode(int mode);

    int getMode();

	boolean getFadeShow();

	void setFadeShow(boolean fadeShow);

	boolean getLazyLoad();

	void setLazyLoad(boolean lazyLoad);

	/** Lets go of the image once the element is gone. */
	default void release() {
	}
}

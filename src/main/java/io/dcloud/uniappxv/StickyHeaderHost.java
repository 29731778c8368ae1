package io.dcloud.uniappxv;

/** A sticky header's view that pins at the top of its scroll container. */
public interface StickyHeaderHost extends StickyHeaderView {
    int getZIndex();

    /** Whether it is pinned at the top. */
    boolean isStuck();

    /**
     * StickyHeaderHelper sets this when it pins or restores the header.
     */
    void setStuck(boolean stuck);

    /** The next header while that pushes this pinned one up; null for none. */
    StickyHeaderView getPushUpStickyHeader();

    void setPushUpStickyHeader(StickyHeaderView header);

    /**
     * Null is taken as a section that pushes (pin checks != false).
     */
    StickySection getStickySection();

    void setStickySection(StickySection section);
}

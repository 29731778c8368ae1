package io.dcloud.uniappxv;

/**
 * A child of a scroll container's content that holds a sticky header.
 */
public interface ExtraMarker {
    StickyHeaderView getStickyHeaderView();
}

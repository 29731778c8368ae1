package io.dcloud.uniappxv;

/** The view of a sticky header, as a scroll container finds it among its content. */
public interface StickyHeaderView {
}

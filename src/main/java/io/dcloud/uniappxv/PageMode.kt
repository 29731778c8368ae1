package io.dcloud.uniappxv

/** What a PageLayout holds: a DOM page (body and navigation bar) or a tab-bar shell. */
enum class PageMode { DOM, TAB_BAR }

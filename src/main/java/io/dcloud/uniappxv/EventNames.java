/*
 * Groups event names into immutable sets for page lifecycle, key and app events. onHide and onShow
 * appear in both the page set and the app set, so belonging to a set alone does not tell which
 * scope an event comes from.
 */
package io.dcloud.uniappxv;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class EventNames {
    //touch事件
    static {
        SetsKt.setOf("click",
                "longpress",
                "touchstart",
                "touchmove",
                "touchend",
                "touchcancel");
    }
    //页面事件
    public static final Set<String> pageEvents = SetsKt.setOf("onResize",
            "onClose",
            "onHide",
            "onReady",
            "onShow",
            "onRestart");
    // 按键事件
    public static final Set<String> keyEvents = SetsKt.setOf("onKeyDown",
            "onKeyUp",
            "onKeyLongPress",
            "onBackButton");
    //app事件
    public static final Set<String> appEvents= SetsKt.setOf("onHide",
            "onShow",
            "onExit",
            "onThemeChange",
            "onError");
}

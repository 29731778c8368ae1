/*
 * Maps transition names such as "slide-in-left" to integer codes 1 to 18 and parses loosely
 * formatted input into one of those codes. The lookup table is built lazily on the first string
 * lookup and is shared afterwards.
 */
package io.dcloud.uniappxv;

import java.util.Locale;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class AnimationHelper {

    public static final Lazy transitionMap = LazyKt.lazy(AnimationHelper::createTransitionMap);

    public static final Map createTransitionMap() {
        return MapsKt.mapOf(TuplesKt.to("pop-in", 1), TuplesKt.to("pop-out", 2), TuplesKt.to("slide-in-top", 3), TuplesKt.to("slide-out-top", 4), TuplesKt.to("slide-in-bottom", 5), TuplesKt.to("slide-out-bottom", 6), TuplesKt.to("slide-in-left", 7), TuplesKt.to("slide-out-left", 8), TuplesKt.to("slide-in-right", 9), TuplesKt.to("slide-out-right", 10), TuplesKt.to("fade-in", 11), TuplesKt.to("fade-out", 12), TuplesKt.to("zoom-out", 13), TuplesKt.to("zoom-in", 14), TuplesKt.to("zoom-fade-out", 15), TuplesKt.to("zoom-fade-in", 16), TuplesKt.to("none", 17), TuplesKt.to("auto", 18));
    }

    // Falls back to 18 ("auto") for null, out-of-range or unknown values
    public static int parseTransition(Object obj) {
        if (obj == null) {
            return 18;
        }
        // Only Integer instances take this path. A Long or Double goes through toString, so 3L
        // becomes "3", which is not a key and yields 18.
        if (obj instanceof Integer) {
            int value = ((Number) obj).intValue();
            if (1 <= value && value < 19) {
                return value;
            }
            return 18;
        }
        String trimmed = StringsKt.trim(obj.toString()).toString();
        if (trimmed.length() == 0) {
            return 18;
        }
        // Runs of underscores or whitespace become one hyphen, and case is folded with the root
        // locale. So " Slide_In  Left " becomes "slide-in-left", which maps to 7.
        String normalized = new Regex("[_\\s]+").replace(trimmed, "-");
        Locale locale = Locale.ROOT;
        locale.getClass();
        String lowerCase = normalized.toLowerCase(locale);
        lowerCase.getClass();
        Integer transition = (Integer) ((Map) transitionMap.getValue()).get(lowerCase);
        if (transition != null) {
            return transition.intValue();
        }
        return 18;
    }
}

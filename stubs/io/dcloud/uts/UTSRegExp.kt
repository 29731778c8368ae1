// Stand-in for the script runtime library's UTSRegExp: written from its callers in this project.
package io.dcloud.uts

import java.util.regex.Pattern

/**
 * A script regular expression on java.util.regex. Flags: i (ignore case), m (multiline),
 * s (dotAll), u (Unicode case); with g or y, test() starts at and advances lastIndex, and y only
 * matches at lastIndex.
 */
class UTSRegExp(pattern: String, private val flags: String = "") {
    private val compiled: Pattern = Pattern.compile(pattern, flags.fold(0) { acc, c ->
        acc or when (c) {
            'i' -> Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
            'm' -> Pattern.MULTILINE
            's' -> Pattern.DOTALL
            'u' -> Pattern.UNICODE_CASE
            'g', 'y' -> 0
            else -> throw IllegalArgumentException("Invalid regular expression flags '$flags'")
        }
    })

    private var lastIndex = 0

    fun test(string: String): Boolean {
        val global = 'g' in flags
        val sticky = 'y' in flags
        if (!global && !sticky) return compiled.matcher(string).find()
        if (lastIndex > string.length) {
            lastIndex = 0
            return false
        }
        val matcher = compiled.matcher(string)
        val found = if (sticky) matcher.region(lastIndex, string.length).lookingAt() else matcher.find(lastIndex)
        lastIndex = if (found) matcher.end() else 0
        return found
    }
}

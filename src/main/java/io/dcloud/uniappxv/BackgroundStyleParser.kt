/*
 * Turns a CSS-style background value into a background color and, when there is one, a linear
 * gradient on an element's native view. applyBackground first looks for a linear-gradient call
 * with findLinearGradient, passes its inner text to parseLinearGradient and reads any leftover
 * text as a color. Without a gradient, it splits the value into space-separated tokens and keeps
 * the first url(...) and the first parsable color. parseLinearGradient splits its argument at
 * top-level commas, reads an optional direction, and uses splitFirstToken to separate each stop's
 * color from its offset. All three scanners skip characters inside quotes and track parenthesis
 * depth, so commas and spaces inside nested calls such as rgb(...) stay together.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeLinearGradient
import io.dcloud.uniappxv.runtime.UniNativeLinearGradientColorStop
import io.dcloud.uniappxv.runtime.UniNativeLinearGradientDirectionType
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uts.UTSArray

object BackgroundStyleParser {
    fun applyBackground(element: UniElement, value: Any?) {
        // Without a native view there is nothing to style, so the call does nothing.
        val nodeView = element.nativeView ?: return
        val textValue = value as? String
        // A non-string, blank or "none" value clears both the color (to 0) and the image.
        if (textValue.isNullOrBlank() || textValue == "none") {
            nodeView.backgroundColor(0)
            nodeView.backgroundImage(null)
            return
        }

        var color: Int? = null
        var image: Any? = null
        val gradientMatch = findLinearGradient(textValue)
        if (gradientMatch != null) {
            image = parseLinearGradient(gradientMatch.content)
            // Cutting out the matched call leaves any color written beside it; for "red
            // linear-gradient(to right, #fff, #000)" the call runs from index 4 to the end, which
            // leaves "red".
            val withoutGradient = (textValue.substring(0, gradientMatch.start) +
                textValue.substring(gradientMatch.endExclusive)).trim()
            if (withoutGradient.isNotEmpty()) {
                try {
                    color = ColorConverter.parseColor(withoutGradient, -1)
                } catch (e: Exception) {
                    color = null
                }
            }
        } else {
            // The lookahead refuses to split at whitespace that is followed by a ")" with no "("
            // before it, which is whitespace inside parentheses; "rgb(1, 2, 3) url(a.png)" gives
            // ["rgb(1, 2, 3)", "url(a.png)"].
            val tokens = textValue.trim().split(Regex("\\s+(?![^\\(]*\\))"))
            for (token in tokens) {
                // Only the first url(...) token is kept, and its surrounding quotes are stripped,
                // so url('a.png') yields a.png.
                if (image == null && token.startsWith("url(") && token.endsWith(")")) {
                    image = token.substring(4, token.length - 1).trim('"', '\'')
                } else if (color == null) {
                    try {
                        color = ColorConverter.parseColor(token, -1)
                    } catch (e: Exception) {
                        // Unparsable tokens are skipped.
                    }
                }
            }
        }

        nodeView.backgroundColor(color ?: 0)
        // A gradient is applied. A url string only logs a warning and does not call
        // backgroundImage. A null result from parseLinearGradient clears the image.
        when (image) {
            is UniNativeLinearGradient -> nodeView.backgroundImage(image)
            is String -> {
                UniLog.w("UniElementImpl", "Background image URL is not yet supported: $image")
            }

            else -> nodeView.backgroundImage(null)
        }
    }

    /**
     * Splits at the first whitespace outside quotes and parentheses into a trimmed head and a
     * trimmed rest; "rgba(0, 0, 0, 0.5) 30%" gives ("rgba(0, 0, 0, 0.5)", "30%"). With no such
     * whitespace, the rest is empty. Backslash escapes count only inside quotes.
     */
    fun splitFirstToken(value: String): Pair<String, String> {
        var quote: Char? = null
        var escaped = false
        var nestedDepth = 0
        for (index in value.indices) {
            val char = value[index]
            if (quote != null) {
                if (escaped) escaped = false else if (char == '\\') escaped = true else if (char == quote) quote =
                    null

                continue
            }

            when (char) {
                '\'', '"' -> quote = char
                '(' -> nestedDepth++
                ')' -> {
                    // A stray ")" at depth 0 is ignored instead of driving the depth negative.
                    if (nestedDepth > 0) nestedDepth--
                }

                else -> if (char.isWhitespace() && nestedDepth == 0) {
                    return value.substring(0, index).trim() to value.substring(index).trim()
                }
            }
        }
        return value.trim() to ""
    }

    /**
     * Finds the first linear-gradient( call, matched case-insensitively and allowing spaces before
     * the parenthesis, together with its balanced closing parenthesis. Returns the inner text, the
     * call's start index and the index just past its ")", or null when there is no call or it is
     * never closed.
     */
    fun findLinearGradient(value: String): CssFunctionMatch? {
        val match = Regex(
            "\\b${Regex.escape("linear-gradient")}\\s*\\(",
            RegexOption.IGNORE_CASE,
        ).find(value) ?: return null
        // The name holds no "(", so the first "(" at or after the match start is the one the regex
        // matched.
        val openParen = value.indexOf('(', match.range.first)
        if (openParen < 0) return null

        var quote: Char? = null
        var escaped = false
        var nestedDepth = 0
        var closeParen = -1
        // Scanning starts on the opening parenthesis, so depth reaches 1 there and returns to 0
        // exactly at its partner; parentheses inside quotes do not count.
        for (index in openParen until value.length) {
            val char = value[index]
            if (quote != null) {
                if (escaped) escaped = false else if (char == '\\') escaped = true else if (char == quote) quote =
                    null
                continue
            }
            when (char) {
                '\'', '"' -> quote = char
                '(' -> nestedDepth++
                ')' -> {
                    nestedDepth--
                    if (nestedDepth == 0) {
                        closeParen = index
                        break
                    }
                }
            }
        }
        if (closeParen < 0) return null
        return CssFunctionMatch(value.substring(openParen + 1, closeParen), match.range.first, closeParen + 1)
    }

    fun parseLinearGradient(value: Any?): UniNativeLinearGradient? {
        val gradientContent = (value as? String)?.trim().orEmpty()
        if (gradientContent.isEmpty()) return null

        // The inner text is unwrapped only when a call spans the whole string; otherwise the text
        // is taken as the argument list itself, which is the form applyBackground passes.
        val content = findLinearGradient(gradientContent)
            ?.takeIf { it.start == 0 && it.endExclusive == gradientContent.length }
            ?.content
            ?: gradientContent

        // Splits at commas outside quotes and parentheses, so "to right, rgb(0,0,255) 50%, red"
        // yields three parts; quote characters are kept in the parts.
        val parts = ArrayList<String>()
        val current = StringBuilder()
        var quote: Char? = null
        var escaped = false
        var nestedDepth = 0
        for (char in content) {
            if (quote != null) {
                current.append(char)
                if (escaped) escaped = false else if (char == '\\') escaped = true else if (char == quote) quote =
                    null

                continue
            }

            when (char) {
                '\'', '"' -> {
                    quote = char
                    current.append(char)
                }

                '(' -> {
                    nestedDepth++
                    current.append(char)
                }

                ')' -> {
                    if (nestedDepth > 0) nestedDepth--
                    current.append(char)
                }

                ',' -> {
                    if (nestedDepth == 0) {
                        parts.add(current.toString())
                        current.setLength(0)
                    } else {
                        current.append(char)
                    }
                }

                else -> current.append(char)
            }
        }
        parts.add(current.toString())

        val tokens = parts.map { it.trim() }.filter { it.isNotEmpty() }
        if (tokens.size < 2) return null

        val firstToken = tokens[0].lowercase()
        // A first entry such as "to right" or "45deg" is a direction and goes to
        // UniNativeLinearGradientDirectionType.from; otherwise the direction is 0 and every entry
        // is read as a color stop.
        val isDirection = firstToken.startsWith("to ") || firstToken.endsWith("deg")
        val direction = if (isDirection) UniNativeLinearGradientDirectionType.from(firstToken) else 0

        val colorStops = UTSArray<UniNativeLinearGradientColorStop>()
        for (index in (if (isDirection) 1 else 0) until tokens.size) {
            val token = tokens[index]
            try {
                val (colorValue, offsetValue) = splitFirstToken(token)
                if (colorValue.isEmpty()) continue

                val color = ColorConverter.parseColor(colorValue, -1)
                // The offset's first word loses one trailing "%" and is divided by 100, so "30%"
                // and "30" both give 0.3, and a stop without an offset gets -1f. A unit such as
                // "30px" fails toFloat, so that stop is logged and skipped.
                val offset = if (offsetValue.isNotBlank()) {
                    offsetValue.takeWhile { !it.isWhitespace() }.removeSuffix("%").toFloat() / 100f
                } else {
                    -1f
                }
                colorStops.add(UniNativeLinearGradientColorStop(color, offset))
            } catch (error: Exception) {
                UniLog.e("UniElementImpl", "Failed to parse color stop: $token", error)
            }
        }

        // Stops that failed to parse are dropped, so the result is null unless at least two
        // remain.
        if (colorStops.size < 2) return null

        return UniNativeLinearGradient(
            direction,
            colorStops,
        )
    }

}

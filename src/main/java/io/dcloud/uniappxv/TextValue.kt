/*
 * Wraps a text string as a TextNode with value equality, so two instances that hold the same
 * string are equal and hash alike.
 */
package io.dcloud.uniappxv

class TextValue (
    val value: String,
) : TextNode {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TextValue) return false
        if (value != other.value) return false
        return true
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun toString(): String {
        return "Text(value=$value)"
    }
}

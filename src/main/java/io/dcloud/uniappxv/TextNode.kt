package io.dcloud.uniappxv

/** A node that shows text: a text value or the native view of a `<text>`. */
interface TextNode

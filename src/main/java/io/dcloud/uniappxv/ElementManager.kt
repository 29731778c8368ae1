package io.dcloud.uniappxv

import java.util.concurrent.ConcurrentHashMap

/** A page's elements by node id; the body is node 0. */
class ElementManager {
    private val elements = ConcurrentHashMap<Int, StyledElement>()

    fun addElement(element: StyledElement) {
        elements[element.nodeId] = element
    }

    fun removeElement(element: StyledElement) {
        // Removes the entry only while the id still maps to this element, so a newer element with
        // the same id stays.
        elements.remove(element.nodeId, element)
    }

    fun findElement(id: Int): StyledElement? = elements[id]
}

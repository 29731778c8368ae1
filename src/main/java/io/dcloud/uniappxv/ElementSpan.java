/*
 * Wraps one UniTextElementImpl reference, fixed at construction, and adds no behaviour of its own.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.runtime.UniTextElementImpl;

public final class ElementSpan {
    public final UniTextElementImpl element;

    public ElementSpan(UniTextElementImpl element) {
        this.element = element;
    }
}

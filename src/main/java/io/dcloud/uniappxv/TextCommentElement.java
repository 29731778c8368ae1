/*
 * Comment node in the element tree that stores its text and a virtual-node flag, which starts
 * true. The child operations only reject a null child: appendChild adds nothing and insertBefore
 * returns null.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.runtime.UniCommentElement;
import io.dcloud.uniappxv.runtime.UniElement;

public final class TextCommentElement extends StyledElement implements UniCommentElement {
	public final String text;

	public boolean virtualNode;

	public TextCommentElement(String text) {
		this.text = text;
		// Every comment node starts out virtual; setVirtualNode can clear the flag later.
		this.virtualNode = true;
	}

	// Comment nodes hold no children; insertion is ignored.
	public final UniElement insertBefore(UniElement child, UniElement anchor) {
		child.getClass();
		return null;
	}

	public final String getText() {
		return this.text;
	}

	public final boolean isVirtualNode() {
		return this.virtualNode;
	}

	public final void appendChild(UniElement child) {
		child.getClass();
	}

	public final void setVirtualNode(boolean virtualNode) {
		this.virtualNode = virtualNode;
	}
}

/*
 * Sends a native view node's child insertions and removals to the container returned by
 * getChildContainer, working on the children's host elements. addChild appends by inserting before
 * no reference. Each operation returns silently when the container or the child's host element is
 * missing.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.runtime.UniNativeBaseView;

public abstract class ChildContainerNode extends NativeViewBase {

    public ChildContainerNode(final int id, final Page page) {
        super(id, page);
    }

    @Override
    public final void addChild(final UniNativeBaseView child) {
        this.insertBefore(child, null);
    }

    @Override
    public void insertBefore(final UniNativeBaseView child,
                             final UniNativeBaseView ref) {
        ParentNode container = this.getChildContainer();
        if (container == null) {
            return;
        }
        NativeViewElement childHost = child.getHostView();
        if (childHost == null) {
            return;
        }
        // A null reference, or one without a host element, reaches insertChild as null.
        NativeViewElement refElement;
        if (ref != null) {
            refElement = ref.getHostView();
        } else {
            refElement = null;
        }
        container.insertChild(childHost, refElement);
    }

    @Override
    public void removeChild(final UniNativeBaseView child) {
        ParentNode container = this.getChildContainer();
        if (container == null) {
            return;
        }
        NativeViewElement host = child.getHostView();
        if (host == null) {
            return;
        }
        // Fixed hosts are also queued for detach through the page's fixed-view manager. Those that
        // are real native views stop here and stay in the container.
        if (host.isFixed()) {
            // Fixed views are detached through the shared manager; real native views are not removed here.
            ((FixedViewManager) this.page.getFixedViewManager().getValue()).scheduleDetach(host, false);
            if (host.isRealNativeView()) {
                return;
            }
        }
        container.detachChild(host);
    }

    public abstract ParentNode getChildContainer();
}

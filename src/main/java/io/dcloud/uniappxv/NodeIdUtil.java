/*
 * Unboxes an op's node id to an int, and throws NullPointerException when the op has no id.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.vue.dynamic.TemplateRenderFactoryOp;

public abstract class NodeIdUtil {
    public static final int nodeIdOf(TemplateRenderFactoryOp op) {
        Integer nodeId = op.getNodeId();
        nodeId.getClass();
        return nodeId;
    }
}

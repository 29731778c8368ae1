/*
 * Wraps an Android RenderNode: content is recorded into its display list, the node is positioned,
 * and the list is later replayed into a canvas. The node's left and top are remembered so that
 * pivots can be given in parent coordinates.
 */
package io.dcloud.uniappxv;

import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class RenderNodeWrapper {

    public final RenderNode renderNode;
    public int offsetX;
    public int offsetY;

    public RenderNodeWrapper(String name) {
        renderNode = new RenderNode(name);
        // Content may draw past the node's bounds and outline without being cut off.
        renderNode.setClipToBounds(false);
        renderNode.setClipToOutline(false);
    }

    public void setAlpha(float alpha) {
        renderNode.setAlpha(alpha);
    }

    public void record(Function1<? super Canvas, Unit> fn) {
        // endRecording sits in finally, so a callback that throws still closes the recording;
        // otherwise the next beginRecording would fail because a recording is still open.
        RecordingCanvas recordingCanvas = renderNode.beginRecording();
        try {
            fn.invoke(recordingCanvas);
        } finally {
            renderNode.endRecording();
        }
    }

    /** Records now, on the thread that draws. */
    public void recordInRendererThread(Function1<? super RecordingCanvas, Unit> fn) {
        // Same steps as record, but the callback is typed to receive the RecordingCanvas itself.
        RecordingCanvas recordingCanvas = renderNode.beginRecording();
        try {
            fn.invoke(recordingCanvas);
        } finally {
            renderNode.endRecording();
        }
    }

    public void setPosition(int left, int top, int right, int bottom) {
        // Kept so setPivot can turn parent-space pivots into node-local ones.
        offsetX = left;
        offsetY = top;
        renderNode.setPosition(left, top, right, bottom);
    }

    public void setPivot(float pivotX, float pivotY) {
        // Node at left 100 with pivotX 150 gives a local pivot of 50.
        renderNode.setPivotX(pivotX - offsetX);
        renderNode.setPivotY(pivotY - offsetY);
    }

    public void drawInto(Canvas canvas, final Function0<Unit> fn) {
        // fn runs only while the node has no display list, for example on first draw or after
        // discard; later draws replay the stored list.
        if (!renderNode.hasDisplayList()) { //如果有DisplayList，就不需要这么频繁的刷新了
            fn.invoke();
        }
        canvas.drawRenderNode(renderNode);
    }

    public void discard() {
        // Drops the recorded list, so the next drawInto calls its fn again.
        renderNode.discardDisplayList();
    }
}

/*
 * Draws a node that has no Android View of its own onto the Canvas of a native parent ViewGroup.
 * It uses two render-node wrappers: a background node covering the whole layout box and a content
 * node inset by padding. Setters either invalidate the real parent directly or record dirty bits
 * through markDirty, which merges them into one UI-thread flushUpdates that rebuilds bounds,
 * background and content. draw applies the transform and alpha, draws background, content and
 * foreground in that order, then restores the canvas. Nothing is drawn and most updates do nothing
 * until setLayoutSize has supplied a size.
 */
package io.dcloud.uniappxv;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import io.dcloud.uniappxv.utils.ThreadManager;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

public abstract class AbstractNodeView implements NativeViewElement, Drawable.Callback, TransformableView2 {
    /**
     * Only flushUpdates clears this to 0. While bit 8 is set, markDirty ignores every further
     * reason.
     */
    public int dirtyFlags;

    public ViewGroup realParentView;
    public Matrix skewMatrix;

    public final String className = getClass().getSimpleName();
    public final Rect padding = new Rect(0, 0, 0, 0);
    /**
     * Pivot in pixels relative to the node's top-left corner. Until transformOriginSet is true,
     * updatePivotAndSkew overwrites it with the centre of the box.
     */
    public final float[] transformOrigin = new float[2]; // Initialized to {0,0}
    public boolean transformOriginSet;
    /**
     * Set to true when a flush is posted and back to false at the start of flushUpdates, so at
     * most one flush is queued at a time.
     */
    public final AtomicBoolean pendingUpdate = new AtomicBoolean(false);
    public float alpha = 1.0f;
    public Drawable background;
    public TransformSpec transformSpec;

    public LayoutSize layoutSize;
    public final Matrix transformMatrix = new Matrix();
    public int visibility;
    public int zIndex;

    public boolean fixed;

    public RenderNodeWrapper backgroundNode;
    public RenderNodeWrapper contentNode;

    /**
     * Example: a width of 100 with left padding 10 and right padding 20 gives 70. A width of 25
     * with the same padding gives 0, because the result is clamped rather than negative. A null
     * layoutSize also gives 0.
     */
    public final int getInnerWidth() {
        final int paddingHorizontal = padding.left + padding.right;
        final int totalWidth = layoutSize != null ? layoutSize.width : 0;
        return (totalWidth > paddingHorizontal) ? (totalWidth - paddingHorizontal) : 0;
    }

    public final int getInnerHeight() {
        final int paddingVertical = padding.top + padding.bottom;
        final int totalHeight = layoutSize != null ? layoutSize.height : 0;
        return (totalHeight > paddingVertical) ? (totalHeight - paddingVertical) : 0;
    }

    /**
     * Builds the skew so that it happens about the transform origin: translate by minus the
     * origin, skew, then translate back. When both angles are zero, skewMatrix becomes null
     * instead of an identity matrix.
     */
    public final void applySkew(float skewX, float skewY) {
        if (skewX != 0f || skewY != 0f) {
            if (skewMatrix == null) skewMatrix = new Matrix();

            final float px = transformOrigin[0];
            final float py = transformOrigin[1];

            if (skewMatrix != null) {
                skewMatrix.reset();
            }
            if (skewMatrix != null) {
                skewMatrix.preTranslate(-px, -py);
            }
            // Angles are in degrees. The tangent is the shear factor that postSkew expects. For
            // example, skewX of 45 gives a factor of 1, so a point 10 px below the origin shifts
            // 10 px to the right.
            float skewXRad = (float) Math.tan(Math.toRadians(skewX));
            float skewYRad = (float) Math.tan(Math.toRadians(skewY));
            if (skewMatrix != null) {
                skewMatrix.postSkew(skewXRad, skewYRad);
            }
            if (skewMatrix != null) {
                skewMatrix.postTranslate(px, py);
            }
        } else {
            skewMatrix = null;
        }
    }


    // Dirty bits: 1 bounds, 2 background, 4 content, 8 everything
    public final void markDirty(InvalidateReason reason) {
        // A pending full rebuild already covers every reason, and a reason that is already pending
        // needs no new flush.
        if ((dirtyFlags & 8) != 0 ||
                (dirtyFlags & reason.flag) != 0) return;

        // Record the pending update
        if (reason == InvalidateReason.ALL_NODES) {
            // A full rebuild does all three updates, so the finer bits are replaced rather than
            // kept alongside bit 8.
            dirtyFlags = 8;
        } else {
            dirtyFlags |= reason.flag;
        }

        // Schedule a single flush on the UI thread
        if (pendingUpdate.compareAndSet(false, true)) {
            ThreadManager.INSTANCE.runOnUI(() -> flushUpdates());
        }
    }

    /**
     * Runs on the UI thread. Clearing pendingUpdate first means a markDirty that arrives after
     * this point posts a fresh flush.
     */
    private void flushUpdates() {
        pendingUpdate.set(false);

        if (dirtyFlags == 0) return;

        boolean needsInvalidate = false;

        // Bounds go first so that both nodes have their new positions and pivots before the
        // background and content are re-recorded. The method returns early because the per-bit
        // path below would repeat the same work.
        if ((dirtyFlags & 8) != 0) {
            updateBounds();
            updateBackground();
            updateContent();
            dirtyFlags = 0;

            View parentView = getRealParentView();
            if (parentView != null) {
                parentView.invalidate();
            }
            return;
        }

        // The single bits are applied in the same order. For example, flags 5 (1 and 4) update
        // bounds and content but leave the background recording untouched.
        if ((dirtyFlags & 1) != 0) {
            updateBounds();
            needsInvalidate = true;
        }

        if ((dirtyFlags & 2) != 0) {
            updateBackground();
            needsInvalidate = true;
        }

        if ((dirtyFlags & 4) != 0) {
            updateContent();
            needsInvalidate = true;
        }

        dirtyFlags = 0;

        if (needsInvalidate) {
            View parentView = getRealParentView();
            if (parentView != null) {
                parentView.invalidate();
            }
        }
    }

    /**
     * The background spans the full box, while the content is inset by padding. For example, a
     * 100x50 box with padding 10 on every side puts the content at 10,10 to 90,40. Pivot and skew
     * are refreshed afterwards because the default origin depends on the size.
     */
    public final void updateBounds() {
        if (layoutSize == null) return;

        final int width = layoutSize.width;
        final int height = layoutSize.height;

        if (backgroundNode != null) {
            backgroundNode.setPosition(0, 0, width, height);
        }
        if (contentNode != null) {
            contentNode.setPosition(padding.left, padding.top, width - padding.right, height - padding.bottom);
        }

        updatePivotAndSkew();
    }

    public final void updatePivotAndSkew() {
        // The default origin is the centre of the box: 100x50 gives (50, 25). An explicit origin
        // from setTransformOrigin is kept across later layouts.
        if (!transformOriginSet && layoutSize != null) {
            transformOrigin[0] = layoutSize.width / 2f;
            transformOrigin[1] = layoutSize.height / 2f;
        }

        if (backgroundNode != null) {
            backgroundNode.setPivot(transformOrigin[0], transformOrigin[1]);
        }
        if (contentNode != null) {
            contentNode.setPivot(transformOrigin[0], transformOrigin[1]);
        }

        final float skewX = transformSpec != null ? transformSpec.skewX : 0f;
        final float skewY = transformSpec != null ? transformSpec.skewY : 0f;
        applySkew(skewX, skewY);
    }

    /**
     * A null drawable discards any earlier recording. Otherwise the node is created lazily and the
     * drawable is recorded at the full box size.
     */
    public final void updateBackground() {
        final Drawable drawable = this.background;

        if (drawable == null) {
            if (backgroundNode != null) {
                backgroundNode.discard();
            }
            return;
        }

        if (layoutSize == null) return;

        final int width = layoutSize.width;
        final int height = layoutSize.height;

        if (backgroundNode == null) {
            backgroundNode = new RenderNodeWrapper("backgroundNode");
            if (layoutSize != null) {
                backgroundNode.setPosition(0, 0, layoutSize.width, layoutSize.height);
            }
            backgroundNode.setPivot(transformOrigin[0], transformOrigin[1]);
        }

        // Width and height are captured before recording. The drawable's bounds are reset on every
        // recording, so a new size is picked up.
        backgroundNode.record((Function1<Canvas, Unit>) canvas -> {
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return Unit.INSTANCE;
        });
    }

    @Override
    public final boolean isRealNativeView() {
        return false;
    }

    public final ViewGroup getAndroidView() {
        return null;
    }

    @Override
    public ViewGroup getRealParentView() {
        return realParentView;
    }

    @Override
    public void setRealParentView(ViewGroup parent) {
        this.realParentView = parent;
    }

    /**
     * Requires this object to be a BaseNodeView, since the cast fails otherwise. The method
     * returns an explicit realParent first. Otherwise it walks up parentNode and returns the first
     * ancestor that is a real native view, or the first one with a real parent view. It returns
     * null when the chain runs out.
     */
    public final ViewGroup findNativeParent() {
        final BaseNodeView nodeView = (BaseNodeView) this;
        if (nodeView.realParent != null) return nodeView.realParent;
        ParentNode current = nodeView.parentNode;
        while (current != null) {
            if (current.isRealNativeView()) {
                return current.getAndroidView();
            }
            final ViewGroup parent = current.getRealParentView();
            if (parent != null) {
                return parent;
            }
            current = current.getParentView();
        }
        return null;
    }

    /**
     * Creates the background node the same way updateBackground does, then hands updateBackground
     * to drawInto as the recording callback.
     */
    public final void drawBackground(Canvas canvas) {
        if (background == null) return;

        if (backgroundNode == null) {
            backgroundNode = new RenderNodeWrapper("backgroundNode");
            if (layoutSize != null) {
                backgroundNode.setPosition(0, 0, layoutSize.width, layoutSize.height);
            }
            backgroundNode.setPivot(transformOrigin[0], transformOrigin[1]);
        }

        backgroundNode.drawInto(canvas, () -> {
            updateBackground();
            return Unit.INSTANCE;
        });

    }

    /**
     * A return of -1 means no layer was opened. A subclass that returns a save count has it
     * restored in draw's finally block, before the alpha and transform saves.
     */
    public int beginLayerSave(Canvas canvas) {
        return -1;
    }

    /**
     * getContentNode creates the node on first use with the current padding and pivot. It also
     * stores the node, so this assignment is the same object on later calls.
     */
    public void drawContent(Canvas canvas) {
        // Lazy init content
        contentNode = getContentNode();

        contentNode.drawInto(canvas, () -> {
            updateContent();
            return Unit.INSTANCE;
        });

    }

    public abstract void updateContent();


    public void drawForeground(Canvas canvas) {
    }

    /**
     * Drawing is skipped when the node is not laid out, not VISIBLE, has no real parent, has a
     * hidden parent, has zero width or height, or has an alpha that is not above 0.
     */
    @Override
    public void draw(Canvas canvas) {
        // If size are not set yet, aka not laid out yet, no-op
        if (layoutSize == null) return;

        final boolean isVisible = layoutSize.height > 0 && layoutSize.width > 0;
        if (visibility != View.VISIBLE) {
            return;
        }
        final View parentView = getRealParentView();
        if (parentView == null || parentView.getVisibility() != View.VISIBLE || !isVisible || !(alpha > 0)) {
            return;
        }

        int transformSaveRef = -1;
        // The save and concat happen only when some field differs from the identity values. An
        // untransformed node therefore costs no canvas save. getTransformSpec returns this same
        // non-null spec.
        if (transformSpec != null && !(transformSpec.translateX == 0f && transformSpec.translateY == 0f
                && transformSpec.scaleX == 1f && transformSpec.scaleY == 1f
                && transformSpec.rotate == 0f && transformSpec.rotateX == 0f
                && transformSpec.rotateY == 0f && transformSpec.translateZ == 0f
                && transformSpec.skewX == 0f && transformSpec.skewY == 0f)) {
            transformSaveRef = canvas.save();
            transformMatrix.reset();
            TransformMatrixUtils.applyTransform(transformMatrix, getTransformSpec(), transformOrigin);
            canvas.concat(transformMatrix);
        }

        int alphaSaveRef = -1;
        if (alpha < 1.0f) {
            // Background and content are drawn into one offscreen layer, so they fade together.
            // For example, alpha 0.5 gives (int)127.5 = 127.
            alphaSaveRef = canvas.saveLayerAlpha(null, (int) (alpha * 255));
        }

        final int layerSaveRef = beginLayerSave(canvas);
        // Saves are restored innermost first. The finally block keeps the canvas balanced even if
        // a draw step throws.
        try {
            // Draw background
            drawBackground(canvas);

            // Draw content
            drawContent(canvas);

            // Draw foreground
            drawForeground(canvas);

        } finally {
            // Restore the layer opened by beginLayerSave
            if (layerSaveRef != -1) {
                canvas.restoreToCount(layerSaveRef);
            }
            // Restore alpha layer
            if (alphaSaveRef != -1) {
                canvas.restoreToCount(alphaSaveRef);
            }
            // Restore transform matrix
            if (transformSaveRef != -1) {
                canvas.restoreToCount(transformSaveRef);
            }
        }
    }

    @Override
    public final int getZIndex() {
        return zIndex;
    }

    @Override
    public void setVisibility(int visibility) {
        if (this.visibility != visibility) {
            this.visibility = visibility;
            final View parentView = getRealParentView();
            if (parentView != null) {
                parentView.invalidate();
            }
        }
    }

    @Override
    public final float getAlpha() {
        return alpha;
    }

    @Override
    public final boolean isFixed() {
        return fixed;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Positions are updated at once rather than through markDirty. The parent is invalidated
        // only after a first layout, since draw does nothing before that.
        if (padding.left != left || padding.top != top || padding.right != right || padding.bottom != bottom) {
            padding.set(left, top, right, bottom);
            updateBounds();

            if (layoutSize != null) {
                final View parentView = getRealParentView();
                if (parentView != null) {
                    parentView.invalidate();
                }
            }
        }
    }

    @Override
    public final void invalidate() {
        final View parentView = getRealParentView();
        if (parentView != null) {
            parentView.invalidate();
        }
    }


    @Override
    public void onAttach() {
    }

    @Override
    public void onDetach() {
    }

    /**
     * The child is not stored here. Only an insertion at index 0 schedules a full rebuild.
     */
    @Override
    public void addChildView(View child, int index) {
        if (index == 0) {
            markDirty(InvalidateReason.ALL_NODES);
        }
    }

    /**
     * Unhooks the drawable callback so that the drawable stops reaching invalidateDrawable. Both
     * nodes are discarded and then dropped. getContentNode would create a fresh content node if
     * drawing happened again.
     */
    @Override
    public void destroy() {
        setParentView(null);
        setRealParentView(null);

        if (background != null) {
            background.setCallback(null);
        }

        if (backgroundNode != null) {
            backgroundNode.discard();
        }

        if (contentNode != null) {
            contentNode.discard();
        }

        backgroundNode = null;
        contentNode = null;
        transformSpec = null;
    }

    @Override
    public final void setAlpha(float alpha) {
        // Coerce alpha to [0.0f, 1.0f]
        float limitedAlpha = RangesKt.coerceIn(alpha, 0f, 1f);
        if (this.alpha != limitedAlpha) {
            this.alpha = limitedAlpha;
            View parentView = getRealParentView();
            if (parentView != null) {
                parentView.invalidate();
            }
        }
    }

    @Override
    public final void setBackground(Drawable drawable) {
        if (drawable == this.background) return;

        if (this.background != null) {
            this.background.setCallback(null);
        }

        this.background = drawable;

        if (background != null) {
            drawable.setCallback(this);
        }

        if (backgroundNode != null) {
            backgroundNode.discard();
        }
        if (layoutSize != null) {
            View parentView = getRealParentView();
            if (parentView != null) {
                parentView.invalidate();
            }
        }
    }

    @Override
    public void setColor(int color) {
        if (color != Color.TRANSPARENT) {
            return;
        }
        markDirty(InvalidateReason.ALL_NODES);
    }

    @Override
    public final void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public void setLayoutSize(LayoutSize layoutSize) {
        final boolean firstLayout = this.layoutSize == null;
        final LayoutSize oldLayoutSize = this.layoutSize;
        this.layoutSize = layoutSize;

        if (firstLayout) {
            updateBounds();

            final TransformSpec transformSpec = this.transformSpec;
            if (transformSpec != null && (transformSpec.skewX != 0f || transformSpec.skewY != 0f)){
                final float skewX = this.transformSpec != null ? transformSpec.skewX : 0f;
                final float skewY = this.transformSpec != null ? transformSpec.skewY : 0f;
                applySkew(skewX, skewY);
            } else {
                skewMatrix = null;
            }

            // Whatever the outcome of this test, only the real parent can be invalidated here.
            if (getParentView() != null || getRealParentView() != null) {
                View parentView = getRealParentView();
                if (parentView != null) {
                    parentView.invalidate();
                }
            }

            return;
        }

        if (oldLayoutSize.width != layoutSize.width || oldLayoutSize.height != layoutSize.height) {
            markDirty(InvalidateReason.ALL_NODES);
        } else if (oldLayoutSize.x != layoutSize.x || oldLayoutSize.y != layoutSize.y) {
            markDirty(InvalidateReason.POSITION);
        }
    }

    @Override
    public final void setSkewMatrix(Matrix skewMatrix) {
        this.skewMatrix = skewMatrix;
    }

    @Override
    public final void setTransform(TransformSpec transform) {
        this.transformSpec = transform;

        applySkew(transform.skewX, transform.skewY);

        final View parentView = getRealParentView();
        if (parentView != null) {
            parentView.invalidate();
        }
    }

    @Override
    public final void setTransformOrigin(float[] origin) {
        transformOrigin[0] = origin.length > 0 ? origin[0] : 0f;
        transformOrigin[1] = 1 < origin.length ? origin[1] : 0f;
        transformOriginSet = true;
        updatePivotAndSkew();
        final View parentView = getRealParentView();
        if (parentView != null) {
            parentView.invalidate();
        }
    }

    @Override
    public final void setTransformSpec(TransformSpec transformSpec) {
        this.transformSpec = transformSpec;
    }

    @Override
    public final void setZIndex(int zIndex) {
        // The logical parent is notified before the native parent redraws. Nothing happens if the
        // value is unchanged.
        if (this.zIndex != zIndex) {
            this.zIndex = zIndex;
            final ParentNode parentView = getParentView();
            if (parentView != null) {
                parentView.onChildZIndexChanged();
            }
            final View realParentView = getRealParentView();
            if (realParentView != null){
                realParentView.invalidate();
            }
        }
    }

    /**
     * The drawable changed, so its recording is stale. The next draw re-records it through
     * drawBackground.
     */
    @Override
    public final void invalidateDrawable(Drawable who) {
        if (backgroundNode != null) {
            backgroundNode.discard();
        }
        if (layoutSize != null) {
            View parentView = getRealParentView();
            if (parentView != null) {
                parentView.invalidate();
            }
        }
    }

    @Override
    public final void scheduleDrawable(Drawable who, Runnable what, long when) {

    }

    @Override
    public final void unscheduleDrawable(Drawable who, Runnable what) {

    }

    /**
     * Positions the node exactly as updateBounds does, so a later layout gives the same rectangle.
     */
    public final RenderNodeWrapper getContentNode() {
        if (contentNode != null) {
            return contentNode;
        }
        final RenderNodeWrapper node = new RenderNodeWrapper("contentNode");
        contentNode = node;
        if (layoutSize != null) {
            node.setPosition(padding.left, padding.top, layoutSize.width - padding.right, layoutSize.height - padding.bottom);
        }
        node.setPivot(transformOrigin[0], transformOrigin[1]);
        return node;
    }

    @Override
    public final float[] getTransformOrigin() {
        // Returns a copy, so callers cannot move the origin without going through
        // setTransformOrigin.
        return Arrays.copyOf(transformOrigin, transformOrigin.length);
    }

    @Override
    public final int getVisibility() {
        // Aggregates self and parent visibility
        final ViewGroup parent = getRealParentView();
        // Returns GONE for any hidden case. For example, an INVISIBLE node, or a VISIBLE node with
        // no real parent, both report GONE.
        return visibility == View.VISIBLE && parent != null && parent.getVisibility() == View.VISIBLE ?
                View.VISIBLE :
                View.GONE;
    }

    @Override
    public final Matrix getSkewMatrix() {
        return skewMatrix;
    }

    @Override
    public final TransformSpec getTransformSpec() {
        final TransformSpec transformSpec = this.transformSpec;
        if (transformSpec != null) {
            return transformSpec;
        }
        final TransformSpec spec = new TransformSpec();
        this.transformSpec = spec;
        return spec;
    }

    @Override
    public final LayoutSize getLayoutSize() {
        return layoutSize;
    }

    @Override
    public final TransformSpec getTransform() {
        return getTransformSpec();
    }

}

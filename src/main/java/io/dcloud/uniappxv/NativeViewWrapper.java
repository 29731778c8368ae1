/*
 * Wraps an optional Android View as a NativeViewElement and TransformableView2, keeping frame,
 * alpha, transform and origin in fields so values set while no view is bound are applied by
 * bindView later. Setters forward to the bound view when there is one and otherwise only record
 * the value; visibility, alpha and origin getters prefer the live view. setLayoutSize and bindView
 * size the view exactly to the frame at its x/y, then post a pass that walks the descendants
 * through layoutTree and layoutView. destroy detaches listeners and clears the view and transform
 * state, while layoutSize, zIndex and fixed survive it.
 */
package io.dcloud.uniappxv;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

public final class NativeViewWrapper
    implements NativeViewElement, TransformableView2 {
  /**
   * Null while unbound; every view-touching method here checks it first and silently does nothing
   * when it is null.
   */
  @Nullable public View androidView;

  /**
   * Only stored and returned here; nothing in this class reads it to change layout.
   */
  public boolean fixed;
  @Nullable public LayoutSize layoutSize;
  public int zIndex;
  /**
   * Cached so a value set before binding is applied in bindView; destroy resets it to 1.
   */
  public float alpha = 1.0f;
  /**
   * The actual Android container, kept apart from the logical parentView node.
   */
  @Nullable public ViewGroup realParentView;
  @Nullable public TransformSpec transformSpec;
  /**
   * Held as a private copy so callers mutating their array cannot change it.
   */
  @Nullable public float[] transformOrigin;
  /**
   * Only stored and returned; this class never applies it to the view.
   */
  @Nullable public Matrix skewMatrix;

  /**
   * Set to the bound view only when that view is a ViewGroup, so its hierarchy listener can be
   * removed on rebind and destroy.
   */
  @Nullable public ViewGroup childGroup;

  // Installed on the bound view when it is a ViewGroup.
  public final ChildAttachListener hierarchyListener = new ChildAttachListener(this);

  @Nullable
  @Override
  public View getAndroidView() {
    return androidView;
  }

  @Override
  public void addChildView(@NonNull View child, int index) {
    // Intentionally empty.
  }

  @Override
  public void setBackground(@Nullable Drawable drawable) {
    if (androidView != null) {
      androidView.setBackground(drawable);
    }
  }

  @Override
  public void setPadding(int left, int top, int right, int bottom) {
    if (androidView != null) {
      androidView.setPadding(left, top, right, bottom);
    }
  }

  @Override
  public void setColor(int color) {

    // no-op here
  }

  @Override
  public void setFixed(boolean fixed) {
    this.fixed = fixed;
  }

  @Override
  public boolean isFixed() {
    return this.fixed;
  }

  @Override
  public void setLayoutSize(@NonNull LayoutSize layoutSize) {
    this.layoutSize = layoutSize;
    View v = androidView;
    if (v != null) {
      // The frame becomes the view's layout params too, so later layoutView passes can read its
      // width and height.
      v.setLayoutParams(
          new PositionLayoutParams(
              layoutSize.x, layoutSize.y, layoutSize.width, layoutSize.height));
      // Fit the view to the new frame.
      v.measure(
          View.MeasureSpec.makeMeasureSpec(layoutSize.width, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(layoutSize.height, View.MeasureSpec.EXACTLY));
      // For example, x=10, y=20, width=100, height=50 lays the view out at (10, 20, 110, 70).
      int l = layoutSize.x, t = layoutSize.y;
      v.layout(l, t, l + layoutSize.width, t + layoutSize.height);
      // Then re-measure the descendants on the next frame.
      v.post(() -> relayoutHost(this));
    }
  }

  /**
   * Force measure+layout of the subtree under the host's bound View when that View is a ViewGroup.
   * The host's own View is skipped; only its descendants are re-measured.
   */
  public static void relayoutHost(@NonNull NativeViewWrapper host) {
    View hv = host.androidView;
    // A null or non-group view has no descendants, so nothing is done.
    if (!(hv instanceof ViewGroup)) return;
    layoutTree((ViewGroup) hv);
  }

  /**
   * Depth-first over the whole subtree: each child is laid out before its own children, so a child
   * group that just got a size passes the size check when recursed into.
   */
  public static void layoutTree(@NonNull ViewGroup root) {
    int rw = root.getWidth(), rh = root.getHeight();
    // An unmeasured root stops the walk, leaving the entire subtree untouched.
    if (rw <= 0 || rh <= 0) return;
    for (int i = 0, n = root.getChildCount(); i < n; i++) {
      View c = root.getChildAt(i);
      if (c == null) continue;
      layoutView(c);
      if (c instanceof ViewGroup) {
        layoutTree((ViewGroup) c);
      }
    }
  }

  /**
   * Force measure+layout using the View's current LayoutParams. Skips if the view's parent isn't
   * already measured, if the view is gone, or if the view's LayoutParams don't give a positive
   * width and height.
   */
  public static void layoutView(@NonNull View v) {
    ViewParent parent = v.getParent();
    if (!(parent instanceof ViewGroup)) return;
    ViewGroup pg = (ViewGroup) parent;
    if (pg.getWidth() <= 0 || pg.getHeight() <= 0) return;
    if (v.getVisibility() == View.GONE) return;
    ViewGroup.LayoutParams lp = v.getLayoutParams();
    if (lp == null) return;
    // Only refresh views with an explicit size that still need a layout or
    // haven't been measured yet.
    int w = lp.width, h = lp.height;
    // MATCH_PARENT and WRAP_CONTENT are negative, so only fixed pixel sizes get past this check.
    if (w <= 0 || h <= 0) return;
    // A view that is already measured and not asking for layout is left as it is.
    if (!v.isLayoutRequested() && v.getMeasuredWidth() > 0 && v.getMeasuredHeight() > 0) return;
    ViewGroup.MarginLayoutParams mlp = lp instanceof ViewGroup.MarginLayoutParams
            ? (ViewGroup.MarginLayoutParams) lp : null;
    // Margins give the position when present; otherwise the current left/top is kept. For example,
    // leftMargin 8, topMargin 4, w 40, h 20 lays out at (8, 4, 48, 24).
    int l = mlp != null ? mlp.leftMargin : v.getLeft();
    int t = mlp != null ? mlp.topMargin : v.getTop();
    v.measure(
            View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
    v.layout(l, t, l + w, t + h);
  }

  @Override
  public void invalidate() {
    if (androidView != null) {
      androidView.invalidate();
    }
  }

  @Override
  public void setZIndex(int zIndex) {
    this.zIndex = zIndex;
  }

  @Override
  public int getZIndex() {
    return this.zIndex;
  }

  @Override
  public void setVisibility(int visibility) {
    if (androidView != null) {
      androidView.setVisibility(visibility);
    }
  }

  @Override
  public int getVisibility() {
    // An unbound wrapper reports VISIBLE rather than the last value set, since setVisibility
    // stores nothing.
    return androidView != null ? androidView.getVisibility() : View.VISIBLE;
  }

  @Override
  public void setAlpha(float alpha) {
    this.alpha = alpha;
    if (androidView != null) {
      androidView.setAlpha(alpha);
    }
  }

  @Override
  public float getAlpha() {
    // The live view's alpha wins over the cached field, so a change made directly on the view
    // shows here.
    return androidView != null ? androidView.getAlpha() : alpha;
  }

  @Override
  public void setSkewMatrix(@Nullable Matrix skewMatrix) {
    this.skewMatrix = skewMatrix;
  }

  @Override
  @Nullable
  public Matrix getSkewMatrix() {
    return this.skewMatrix;
  }

  @Override
  public TransformSpec getTransform() {
    return getTransformSpec();
  }

  @Override
  @NonNull
  public float[] getTransformOrigin() {
    // A bound view reports its pivot; otherwise the stored origin, then (0, 0). Each branch
    // returns a new array the caller may change.
    View v = androidView;
    if (v != null) {
      return new float[] {v.getPivotX(), v.getPivotY()};
    }
    float[] o = this.transformOrigin;
    if (o != null) {
      return Arrays.copyOf(o, o.length);
    }
    return new float[] {0.0f, 0.0f};
  }

  @Override
  public void setTransformOrigin(@NonNull float[] origin) {
    // The copy is stored before the interface default runs, so bindView can replay it later.
    this.transformOrigin = Arrays.copyOf(origin, origin.length);
    TransformableView2.super.setTransformOrigin(origin);
  }

  @Override
  @NonNull
  public TransformSpec getTransformSpec() {
    // Created lazily and stored, so this never returns null and repeated calls share one instance.
    TransformSpec spec = this.transformSpec;
    if (spec == null) {
      spec = new TransformSpec();
      this.transformSpec = spec;
    }
    return spec;
  }

  @Override
  public void setTransformSpec(@NonNull TransformSpec transformSpec) {
    this.transformSpec = transformSpec;
  }

  @Override
  public void draw(@NonNull Canvas canvas) {

    // no-op here
  }

  @Override
  public boolean isRealNativeView() {

    return true;
  }

  @Override
  public void setParentView(@Nullable ParentNode parentView) {
    this.parentView = parentView;
  }

  @Override
  @Nullable
  public ParentNode getParentView() {
    return this.parentView;
  }

  @Override
  public void setRealParentView(@Nullable ViewGroup realParentView) {
    this.realParentView = realParentView;
  }

  @Override
  @Nullable
  public ViewGroup getRealParentView() {
    return this.realParentView;
  }

  @Override
  @Nullable
  public LayoutSize getLayoutSize() {
    return this.layoutSize;
  }

  @Override
  public void destroy() {

    // The listener is removed before the reference is dropped, so the old group stops calling back
    // into this wrapper.
    if (childGroup != null) {
      childGroup.setOnHierarchyChangeListener(null);
    }
    childGroup = null;
    if (androidView != null) {

      androidView.setOnTouchListener(null);
    }
    androidView = null;
    // layoutSize, zIndex and fixed are not reset here.
    this.alpha = 1.0f;
    this.transformSpec = null;
    this.transformOrigin = null;
    this.skewMatrix = null;
    setParentView(null);
    setRealParentView(null);
  }

  /**
   * Order matters: the old group's listener is removed before the view field is replaced, then the
   * new view is framed, given the cached alpha, transform and origin, and only then gets the
   * listener and the posted relayout.
   */
  public void bindView(@Nullable View view) {
    if (childGroup != null) {
      childGroup.setOnHierarchyChangeListener(null);
    }

    androidView = view;
    LayoutSize ls = this.layoutSize;
    // The view is placed only when a frame was already set; otherwise it waits for setLayoutSize.
    if (ls != null && view != null) {
      view.setLayoutParams(
          new PositionLayoutParams(ls.x, ls.y, ls.width, ls.height));
      // Fit the incoming view to the current frame.
      view.measure(
          View.MeasureSpec.makeMeasureSpec(ls.width, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(ls.height, View.MeasureSpec.EXACTLY));
      int vl = ls.x, vt = ls.y;
      view.layout(vl, vt, vl + ls.width, vt + ls.height);
    }

    // Carry forward transform + alpha set while the View was unbound.
    if (view != null) {
      view.setAlpha(this.alpha);
    }
    if (view != null) {
      TransformSpec t = this.transformSpec;
      // Replays a transform recorded while unbound.
      if (t != null) TransformableView2.super.setTransform(t);
      float[] o = this.transformOrigin;
      if (o != null) {
        // The stored origin is replaced with a fresh copy, and the earlier array is then handed to
        // the interface default.
        float[] copy = new float[o.length];
        System.arraycopy(o, 0, copy, 0, o.length);
        this.transformOrigin = copy;
        TransformableView2.super.setTransformOrigin(o);
      }
    }
    // A null or non-group view clears childGroup, so no listener is installed.
    childGroup = (view instanceof ViewGroup) ? (ViewGroup) view : null;
    if (childGroup != null) {
      childGroup.setOnHierarchyChangeListener(hierarchyListener);
    }
    // Re-measure the bound subtree once the view has been laid out.
    if (view != null) {
      // Posted so it runs after the view is attached and laid out; it performs the same walk as
      // relayoutHost.
      view.post(() -> requestRelayout(this));
    }
  }

  /**
   * Force measure+layout of the subtree under the host's bound View when that View is a ViewGroup.
   */
  public static void requestRelayout(@NonNull NativeViewWrapper host) {
    View hv = host.androidView;
    if (!(hv instanceof ViewGroup)) return;
    layoutTree((ViewGroup) hv);
  }

  /**
   * Logical parent node, separate from realParentView.
   */
  @Nullable public ParentNode parentView;

  public NativeViewWrapper() {}

  /**
   * Attach, detach and translate callbacks do nothing for this wrapper.
   */
  @Override
  public void onDetach() {}

  @Override
  public void onAttach() {}

  @Override
  public void translate(float x, float y) {}
}

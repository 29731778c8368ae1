/*
 * Header view whose measured height is a fixed refreshHeight of at least 1 pixel, while its width
 * follows the parent's measure spec. It starts invisible, fully transparent and not clickable.
 */
package io.dcloud.uniappxv;

import android.content.Context;
import android.view.View;

public final class RefreshHeaderView extends RefreshBaseView {
    public int refreshHeight;

    public RefreshHeaderView(final Context context, final UniNativeScrollViewImpl parent, final int refreshHeight) {
        super(context, parent, 0);
        this.refreshHeight = Math.max(refreshHeight, 1);
        this.setVisibility(View.INVISIBLE);
        this.setAlpha(0f);
        this.setClickable(false);
    }

    public final int getRefreshHeight() {
        return this.refreshHeight;
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        this.setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), this.refreshHeight);
    }

    public final void setRefreshHeight(final int value) {
        // The comparison is made after clamping, so setting 0 when the height is already 1
        // triggers no relayout.
        if(this.refreshHeight == Math.max(value, 1)) {
            return;
        }

        this.refreshHeight = Math.max(value, 1);
        this.requestLayout();
    }
}

/*
 * Layout callback that, on completion, pushes the stored style values of the page's elements and
 * text layouts again. It then marks any pending resize as completed and calls the dialog routing
 * with the layout-ready result. On cancel it clears the pending resize.
 */
package io.dcloud.uniappxv;

import androidx.collection.SparseArrayCompat;

import io.dcloud.uniappxv.runtime.LayoutCallback;
import io.dcloud.uniappxv.runtime.UniCSSUnitValue;

import java.util.Set;

public final class StyleApplyCallback implements LayoutCallback {
    public final Page owner;

    public StyleApplyCallback(Page owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel() {
        // Runs while pendingResize is still set; the field is nulled only afterwards.
        Page.clearPendingResize(this.owner);
        this.owner.pendingResize = null;
    }

    @Override
    public void onComplete() {
        // The getValue result is cast to a set of NativeViewBase. Each element with stored radius
        // entries has them re-applied through setStyleAny, one key at a time.
        for (NativeViewBase v : (Set<NativeViewBase>) this.owner.touchIdSet.getValue()) {
            SparseArrayCompat<UniCSSUnitValue> radiusValues = v.radiusValues;
            if (radiusValues != null) {
                for (int i = 0, size = radiusValues.size(); i < size; i++) {
                    v.setStyleAny(radiusValues.keyAt(i), radiusValues.valueAt(i));
                }
            }
        }

        // Text layouts come from the page's ElementStyleStore. Only keys 69, 72 and 73 are
        // re-applied, through the font size, line height and letter spacing setters; all other
        // keys are skipped.
        for (TextLayoutHolder holder : (java.util.Collection<TextLayoutHolder>) (java.util.Collection) ((ElementStyleStore) this.owner.layoutManager.getValue()).textLayouts.values()) {
            SparseArrayCompat<UniCSSUnitValue> styles = holder.textStyles;
            if (styles == null) continue;
            for (int i = 0, count = styles.size(); i < count; i++) {
                int key = styles.keyAt(i);
                UniCSSUnitValue value = styles.valueAt(i);

                switch (key) {
                    case 69:
                        holder.setFontSize(value);
                        break;
                    case 72:
                        holder.setLineHeight(value);
                        break;
                    case 73:
                        holder.setLetterSpacing(value);
                        break;
                    default:
                        break;
                }
            }
        }

        // With no resize in flight, re-applying styles is all this callback does.
        if (this.owner.pendingResize == null) {
            return;
        }

        // Set before handleDialogRoute runs, which receives checkLayoutReady's result and false.
        this.owner.pendingResize.completed = true;
        this.owner.handleDialogRoute(this.owner.checkLayoutReady(), false);
    }
}

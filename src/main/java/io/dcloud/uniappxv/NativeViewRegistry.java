/*
 * Keeps a page's native views by integer id in two structures: a map holding every id, and a
 * null-padded list indexed by id for non-negative ids. getView tries the list first and falls back
 * to the map. removeView clears both and destroys the view.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.runtime.UniNativeBaseView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class NativeViewRegistry {
    public final Page host;
    /**
     * Holds every registered id, including negative ones that the list cannot index.
     */
    public final LinkedHashMap viewsById;
    public final ArrayList viewsByIndex;

    public NativeViewRegistry(Page host) {
        host.getClass();
        this.host = host;
        this.viewsById = new LinkedHashMap();
        this.viewsByIndex = new ArrayList();
    }

    public final void registerView(int id, NativeViewBase view) {
        // Re-registering an existing id replaces the previous view in both structures without
        // destroying it.
        this.viewsById.put(id, view);
        if (id >= 0) {
            // non-negative ids are also kept in an index-addressed list for fast lookup
            while (this.viewsByIndex.size() <= id) {
                this.viewsByIndex.add(null);
            }
            this.viewsByIndex.set(id, view);
        }
    }

    public final UniNativeBaseView getView(int id) {
        UniNativeBaseView view = null;
        if (id >= 0 && id < this.viewsByIndex.size()) {
            view = (UniNativeBaseView)this.viewsByIndex.get(id);
        }
        if (view != null) {
            return view;
        }
        // Negative, out-of-range or null-slot ids are resolved through the map.
        return (UniNativeBaseView)this.viewsById.get(id);
    }

    public final boolean removeView(int id, UniNativeBaseView expected) {
        UniNativeBaseView registered = (UniNativeBaseView)this.viewsById.get(id);
        if (registered == null) {
            return false;
        }
        // When expected is given, removal happens only if the same instance is still registered,
        // so a view that has since replaced it under the same id is left alone.
        if (expected != null && registered != expected) {
            return false;
        }
        this.viewsById.remove(Integer.valueOf(id));
        // The slot is cleared only if it still holds the view being removed.
        if (id >= 0 && id < this.viewsByIndex.size() && this.viewsByIndex.get(id) == registered) {
            this.viewsByIndex.set(id, null);
        }
        registered.destroy();
        return true;
    }
}

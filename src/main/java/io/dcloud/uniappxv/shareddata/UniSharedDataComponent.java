package io.dcloud.uniappxv.shareddata;

import io.dcloud.uniappxv.runtime.UniPage;
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes;
import io.dcloud.uniappxv.vue.reactivity.VueReactivity;
import io.dcloud.uniappxv.vue.vapor.RenderEffect;
import io.dcloud.uts.Map;

/**
 * The data of a compiled component and its render code. The script changes a field through
 * _setData, which stores it, queues the jobs of the effects that read it (_queueJobs) and sets
 * its bit in the flag word; the effects rerun and see in the flag word which fields changed.
 */
public abstract class UniSharedDataComponent implements UniSharedData {
    private final UniSharedDataPage scope;
    private final UniPage page;
    private final int flatten;
    private final Object vueId;
    private int flag0;
    private UniSharedDataComponent ctx;
    private Map<String, Object> inheritAttrs;

    /**
     * It registers itself in the scope's page during construction, which happens before any
     * subclass constructor body runs.
     */
    public UniSharedDataComponent(UniSharedDataPage scope, UniSharedDataComponentOptions options) {
        this.scope = scope;
        this.page = scope.get_page();
        this.flatten = options.getFlatten();
        this.vueId = scope._registerComponent(this);
    }

    /** A page: its own scope, rendered into the page. */
    UniSharedDataComponent(UniPage page, UniSharedDataComponentOptions options) {
        this.scope = null;
        this.page = page;
        this.flatten = options.getFlatten();
        this.vueId = 0;
    }

    /** The template file it was compiled from. */
    public abstract String get_filename();

    public abstract void _setData(String key, Object value);

    public abstract Object _renderKotlinElement();

    public abstract Object _renderNativeView();

    /** Called for each text element of the template as its layout is made. */
    public void _createTextLayout(int fid, int eid, int nodeId) {
    }

    /** Queues the effects that read key. */
    public void _queueJobs(String key) {
        // trigger reaches only effects that tracked this exact key. markDirty takes the whole
        // component.
        VueReactivity.Companion.trigger(this, key);
        RenderEffect.Companion.markDirty(this);
    }

    public int get_flag0() {
        return flag0;
    }

    public void set_flag0(int flag0) {
        this.flag0 = flag0;
    }

    public UniPage get_page() {
        return page;
    }

    public int get_flatten() {
        return flatten;
    }

    public UniSharedDataPage get_scope() {
        return scope;
    }

    public Object get_vueId() {
        return vueId;
    }

    /** The component whose template made this one. */
    public UniSharedDataComponent get_ctx() {
        return ctx;
    }

    public void set_ctx(UniSharedDataComponent ctx) {
        this.ctx = ctx;
    }

    /** The attributes given to it that are none of its props; they fall through to its root. */
    public Map<String, Object> get_inheritAttrs() {
        return inheritAttrs;
    }

    public void set_inheritAttrs(Map<String, Object> inheritAttrs) {
        // Stored before the jobs are queued, so the effects that rerun read the new attrs.
        this.inheritAttrs = inheritAttrs;
        _queueJobs("$attrs");
    }

    public Map<String, Object> getInheritAttrs(VueReactivity r) {
        // This is tracked under "$attrs", the same key set_inheritAttrs triggers, and the two must
        // match.
        r.track(this, TrackOpTypes.GET, "$attrs");
        return inheritAttrs;
    }
}

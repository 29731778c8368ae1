package io.dcloud.uniappxv.shareddata

import io.dcloud.uniapp.extapi.UniListViewComponentSharedData
import io.dcloud.uniapp.extapi.UniNavigatorComponentSharedData
import io.dcloud.uniapp.extapi.UniOpenLocationPageSharedData
import io.dcloud.uniapp.extapi.UniRichTextComponentSharedData
import io.dcloud.uniapp.extapi.UniUniModalPageSharedData
import io.dcloud.uniapp.extapi.UniVerifyTemplatePagePageSharedData
import io.dcloud.uniapp.extapi.UniVerifyWebPagePageSharedData
import io.dcloud.uniapp.extapi.UniWaterflowComponentSharedData
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.vue.createElementComponent
import io.dcloud.uniappxv.vue.setElementInsertionState

/** The runtime's compiled components by the tag that names them. */
val compiledComponents = mapOf<String, (UniSharedDataPage, UniSharedDataComponentOptions) -> UniSharedDataComponent>(
    "list-view" to ::UniListViewComponentSharedData,
    "waterflow" to ::UniWaterflowComponentSharedData,
    "navigator" to ::UniNavigatorComponentSharedData,
    "rich-text" to ::UniRichTextComponentSharedData
)

/** The runtime's compiled pages by path. */
val compiledPages = mapOf<String, (Any, UniSharedDataComponentOptions) -> UniSharedDataPage>(
    "uni_modules/uni-modal/pages/uniModal/uniModal" to ::UniUniModalPageSharedData,
    "uni_modules/uni-openLocation/pages/openLocation/openLocation" to ::UniOpenLocationPageSharedData,
    "uni_modules/uni-verify/pages/verifyTemplatePage/verifyTemplatePage" to ::UniVerifyTemplatePagePageSharedData,
    "uni_modules/uni-verify/pages/verifyWebPage/verifyWebPage" to ::UniVerifyWebPagePageSharedData
)

/**
 * The compiled component that tag names, made in the scope of owner's page with the entries of
 * props as its data, and given its script's part by the engine (Bridge.setupComponent); null for
 * a tag that names none.
 */
fun createCompiledComponent(tag: String, owner: UniSharedDataComponent?, props: Any?): UniSharedDataComponent? {
    // An unknown tag returns null before the owner is looked at.
    val make = compiledComponents[tag] ?: return null
    // Without an owner there is no page scope to register in, so the result is null too.
    val scope = owner?.get_scope() ?: return null
    // Making it registers it in the scope's page, which gives it its vue id.
    val component = make(scope, UniSharedDataComponentOptions())
    (props as? Map<*, *>)?.forEach { (key, value) -> component._setData(key as String, value) }
    // Runs after the props are stored as data.
    Bridge.setupComponent(component, props)
    return component
}

/**
 * The compiled page for path in page: the runtime's own, else the app's class named after the
 * path in the app's package ("pages/index/index" -> PagesIndexIndexPageSharedData); null for none.
 */
fun createCompiledPage(appPackage: String, path: String, page: UniPage): UniSharedDataPage? {
    compiledPages[path]?.let { return it(page, UniSharedDataComponentOptions()) }
    // Each segment's first letter is raised and the slashes dropped: "pages/user/info" ->
    // "PagesUserInfoPageSharedData".
    val name = path.split('/').joinToString("") { it.replaceFirstChar(Char::uppercaseChar) } + "PageSharedData"
    // A missing class means the app has no compiled page at that path, so the result is null, not
    // an error.
    val cls = try {
        Class.forName("$appPackage.$name")
    } catch (e: ClassNotFoundException) {
        return null
    }
    // The class needs a public (Any, UniSharedDataComponentOptions) constructor, or reflection
    // throws.
    return cls.getConstructor(Any::class.java, UniSharedDataComponentOptions::class.java)
        .newInstance(page, UniSharedDataComponentOptions()) as UniSharedDataPage
}

/** Renders the page's data into its body (node 0), on the DOM thread, through the element path. */
fun renderSharedDataPage(page: UniPage, data: UniSharedDataPage) {
    ThreadManager.runOnDom {
        // Node 0 becomes the insertion point before the elements are made, so they land in the
        // page body. This throws if the page has no node 0.
        setElementInsertionState(page.getNodeById(0)!!)
        createElementComponent(data)
    }
}

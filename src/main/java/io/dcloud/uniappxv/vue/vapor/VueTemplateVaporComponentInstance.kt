/*
 * Extends VaporComponentInstance with one untyped block field, null until assigned.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.shareddata.UniSharedDataComponent

open class VueTemplateVaporComponentInstance<UniNodeType>(
    component: UniSharedDataComponent?
) : VaporComponentInstance(component) {

    open var block: Any? = null
}

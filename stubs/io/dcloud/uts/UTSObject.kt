// Stand-in for the script runtime library's UTSObject and resolveUTSKeyIterator: written from their callers in this project.
package io.dcloud.uts

import kotlin.reflect.KProperty1
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties

/**
 * Base of typed script objects (e.g. the dialog page option classes). `obj[key]` reads the
 * subclass's public Kotlin property of that name; an unknown key or an unset lateinit gives null.
 */
open class UTSObject {
    open operator fun get(key: String): Any? {
        val property = publicProperties(this).firstOrNull { it.name == key } ?: return null
        return try {
            property.get(this)
        } catch (e: Exception) {
            if (isUninitialized(e)) null else throw e
        }
    }
}

/** The names of the object's public Kotlin properties, as a script `for (key in obj)` sees them. */
fun resolveUTSKeyIterator(obj: UTSObject): Iterable<String> = publicProperties(obj).map { it.name }

@Suppress("UNCHECKED_CAST")
private fun publicProperties(obj: Any): List<KProperty1<Any, *>> =
    obj::class.memberProperties.filter { it.visibility == KVisibility.PUBLIC } as List<KProperty1<Any, *>>

private fun isUninitialized(e: Throwable): Boolean {
    var t: Throwable? = e
    while (t != null) {
        if (t is UninitializedPropertyAccessException) return true
        t = t.cause
    }
    return false
}

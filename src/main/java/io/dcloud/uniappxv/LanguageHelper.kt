package io.dcloud.uniappxv

import android.content.Context

/**
 * The system's language (ConfigStrings.firstValue) and the app's (ConfigStrings.secondValue),
 * which follows the system's, as BCP 47 tags such as "en-US".
 */
object LanguageHelper {
    fun initialize(context: Context) {
        val osLanguage = context.resources.configuration.locales[0].toLanguageTag()
        ConfigStrings.firstValue = osLanguage
        ConfigStrings.secondValue = osLanguage
    }
}

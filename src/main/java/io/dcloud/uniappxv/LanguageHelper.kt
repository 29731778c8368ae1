package io.dcloud.uniappxv

import android.content.Context

/**
 * The system's language (ConfigStrings.osLanguage) and the app's (ConfigStrings.appLanguage),
 * which follows the system's, as BCP 47 tags such as "en-US".
 */
object LanguageHelper {
    fun initialize(context: Context) {
        // The first locale in the list is the user's preferred one.
        val osLanguage = context.resources.configuration.locales[0].toLanguageTag()
        ConfigStrings.osLanguage = osLanguage
        // Calling this again resets appLanguage to the system language.
        ConfigStrings.appLanguage = osLanguage
    }
}

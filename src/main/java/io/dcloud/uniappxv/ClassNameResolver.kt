package io.dcloud.uniappxv

/**
 * Resolves the class name of the optional splash extension. The name stays in its encoded form in
 * AppLaunchActivity and is not resolved here, so the extension is never loaded.
 */
class ClassNameResolver {
    companion object {
        /**
         * Always returns an empty name, whatever resolver is passed.
         */
        @JvmStatic
        fun getSplashFeatureClassName(resolver: ClassNameResolver): String = ""
    }
}

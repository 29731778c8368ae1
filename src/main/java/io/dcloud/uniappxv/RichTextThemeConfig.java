/*
 * Stateless value whose instances all compare equal, with a fixed hash and a fixed string that
 * reads theme following off and algorithmic darkening allowed.
 */
package io.dcloud.uniappxv;

public final class RichTextThemeConfig {

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof RichTextThemeConfig;
    }

    @Override
    public int hashCode() {
        // Result is constant, so every instance hashes alike, as the always-true equals requires.
        int result = Boolean.hashCode(false);
        result = 31 * result + Boolean.hashCode(true);
        return result;
    }

    @Override
    public String toString() {
        return "RichTextThemeConfig(followSystemTheme=false, algorithmicDarkeningAllowed=true)";
    }
}

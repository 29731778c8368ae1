/*
 * Calls a public onLoadFailed(String) method on target, looking it up through targetClass by
 * reflection on each call. A missing method or an exception thrown inside the method is swallowed.
 */
package io.dcloud.uniappxv;

public final class ReflectiveLoadNotifier {
    public final Object target;
    public final Class<?> targetClass;

    public ReflectiveLoadNotifier(final Object target, final Class<?> targetClass) {
        super();
        this.target = target;
        this.targetClass = targetClass;
    }

    public final void notifyLoadFailed(final String message) {
        try {
            this.targetClass.getMethod("onLoadFailed", String.class).invoke(this.target, message);
        }
        catch (Throwable ignored) {
            // A failing reflective call is ignored.
        }

    }
}

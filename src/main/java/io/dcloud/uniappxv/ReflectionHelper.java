/*
 * Static helpers that call methods reflectively and turn any thrown failure into null, plus a
 * Number-to-Float conversion. Failures are first wrapped as Kotlin Result failures and then mapped
 * to null, so callers cannot tell a failed call from a method that returned null.
 */
package io.dcloud.uniappxv;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kotlin.Result;
import kotlin.ResultKt;

public abstract class ReflectionHelper {
    // args alternate between parameter types and argument values
    public static final Object invokeMethod(Class type, Object target, String methodName, Object... args) {
        int index = 0;
        Object value;
        try {
            int pairCount = args.length / 2;
            List types = new ArrayList(pairCount);
            List values = new ArrayList(pairCount);
            // Example: (String.class, "x", int.class, 3) looks up methodName(String, int) and
            // invokes it with ("x", 3). An odd argument count overruns args inside the try and
            // yields null.
            while (index < args.length) {
                types.add((Class) args[index]);
                values.add(args[index + 1]);
                index += 2;
            }
            // getMethod sees only public methods, including inherited ones. A missing method
            // throws and yields null.
            Method method = type.getMethod(methodName, (Class[]) types.toArray(new Class[0]));
            value = method.invoke(target, values.toArray(new Object[0]));
        } catch (Throwable throwable) {
            value = ResultKt.createFailure(throwable);
        }
        return value instanceof Result.Failure ? null : value;
    }

    public static final Object invokeSafely(Method method, Object obj) {
        Object value;
        try {
            // Invokes with no arguments. Any access, argument or invocation exception yields null.
            value = method.invoke(obj, new Object[0]);
        } catch (Throwable throwable) {
            value = ResultKt.createFailure(throwable);
        }
        if (value instanceof Result.Failure) {
            return null;
        }
        return value;
    }

    public static final Float toFloatOrNull(Object obj) {
        Number number = null;
        // A non-Number or null yields null. Example: Integer 3 becomes 3.0f.
        if (obj instanceof Number) {
            number = (Number) obj;
        }
        if (number != null) {
            return number.floatValue();
        }
        return null;
    }
}

/*
 * Runs a function on a resource and then closes the resource by calling its public no-argument
 * close method through reflection, whatever the resource's type. Close methods are looked up per
 * class and cached in a MethodCache held by a soft reference. The garbage collector may clear that
 * reference under memory pressure, and the cache is then rebuilt. The single instance is exposed
 * as MODULE$.
 */
package com.dravivo;

import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import scala.Function1;
import scala.runtime.BoxedUnit;
import scala.runtime.EmptyMethodCache;
import scala.runtime.MethodCache;
import scala.runtime.ScalaRunTime$;

/***************************************************
 * Utility object to wrap resources
 ****************************************************/

public final class ResourceUtil {

    private static Class[] noArgs = new Class[0];

    private static volatile SoftReference methodCache = new SoftReference(new EmptyMethodCache());

    static {
        // Creates the single instance. The private constructor stores it in MODULE$.
        new ResourceUtil();
    }

    public static Method findCloseMethod(Class klass) {
        try {
            Method method;
            MethodCache mc = ((MethodCache) methodCache.get());
            // The soft reference was cleared, so the cache starts again empty.
            if (mc == null) {
                mc = new EmptyMethodCache();
                methodCache = new SoftReference(mc);
            }
            method = mc.find(klass);
            if (method != null) {
                return method;
            } else {
                // Throws NoSuchMethodException, rethrown unchecked, when the class has no public
                // close().
                method = ScalaRunTime$.MODULE$.ensureAccessible(klass.getMethod("close", noArgs));
                // The cache returned by add replaces the stored one.
                methodCache = new SoftReference(mc.add(klass, method));
                return method;
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private ResourceUtil() {
        MODULE$ = this;
    }

    public static ResourceUtil MODULE$;

    public <T> void withResource(T resource, Function1<T, BoxedUnit> func) {
        try {
            try {
                func.apply(resource);
            } finally {
                // A null resource is still passed to func but is not closed.
                if (resource != null) {
                    try {
                        findCloseMethod(resource.getClass()).invoke(resource);
                    } catch (InvocationTargetException e) {
                        // Unwraps the exception thrown inside close, so callers see it instead of
                        // the reflection wrapper.
                        throw e.getCause();
                    }
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }

    }

    // Rethrows any throwable without having to declare checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

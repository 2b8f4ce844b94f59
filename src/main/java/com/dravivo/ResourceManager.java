/*
 * Runs a function on a resource and then closes it by calling its public no-argument close method
 * through reflection. The single instance is created in the static initializer, which also sets up
 * the shared noArgs array and method cache, so both are ready before any static call. Failures,
 * including checked ones, are rethrown unchanged without being declared.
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

public final class ResourceManager {

    private static Class[] noArgs;
    /**
     * Held softly so the garbage collector may drop the cache under memory pressure;
     * findCloseMethod then starts a new empty one.
     */
    private static volatile SoftReference methodCache;

    public static Method findCloseMethod(Class c)
    {
        try
        {
            MethodCache cache = (MethodCache) methodCache.get();
            if(cache == null)
            {
                cache = new EmptyMethodCache();
                methodCache = new SoftReference(cache);
            }

            Method method = cache.find(c);
            if(method != null)
                return method;

            method = c.getMethod("close", noArgs);
            method = ScalaRunTime$.MODULE$.ensureAccessible(method);
            // The result of add is stored as the new cache, so the next lookup finds this class.
            methodCache = new SoftReference(cache.add(c, method));
            return method;
        }
        catch(Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    public <T> void using(T t, Function1<T, BoxedUnit> f)
    {
        try
        {
            try
            {
                f.apply(t);
            }
            finally
            {
                if(t != null)
                {
                    try
                    {
                        findCloseMethod(t.getClass()).invoke(t, new Object[0]);
                    }
                    catch(InvocationTargetException e)
                    {
                        // The close method's own exception is unwrapped from
                        // InvocationTargetException; thrown from finally, it replaces any
                        // exception from f.
                        throw e.getCause();
                    }
                }
            }
        }
        catch(Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    private ResourceManager()
    {
        noArgs = new Class[0];
        methodCache = new SoftReference(new EmptyMethodCache());
        MODULE$ = this;
    }

    // Rethrows any throwable without declaring it
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E
    {
        throw (E) thrown;
    }

    public static ResourceManager MODULE$;

    static
    {
        new ResourceManager();
    }
}

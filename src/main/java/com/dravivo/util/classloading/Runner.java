/*
 * Runs the subclass's execute() with the current thread's context class loader temporarily swapped
 * for the loader of a given class. The previous loader is put back afterward, even on failure.
 * runUsingClassLoaderOf does the same inside a privileged action.
 */
package com.dravivo.util.classloading;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.security.AccessController;
import java.security.PrivilegedAction;

public abstract class Runner<T>
{
  public T runUsingClassLoaderOf(final Class<?> classLoaderClass) {
    return AccessController.doPrivileged(new PrivilegedAction<T>() {
      @Override
      public T run() {
        return doRunUsingClassLoaderOf(classLoaderClass);
      }
    });
  }

  public T doRunUsingClassLoaderOf(Class<?> classLoaderClass) {
    final Thread thread = Thread.currentThread();
    final ClassLoader classLoader = classLoaderClass.getClassLoader();
    final ClassLoader previousClassLoader = thread.getContextClassLoader();
    try {
      thread.setContextClassLoader(classLoader);
      return execute();
    } catch (Exception e) {
      // Catching Exception wraps unchecked exceptions as well as checked ones.
      throw new DravivoRuntimeException(e);
    } finally {
      // Restoring the loader here stops the thread from keeping the borrowed loader after an
      // exception.
      thread.setContextClassLoader(previousClassLoader);
    }
  }
  
  protected abstract T execute() throws Exception;
}

/*
 * Runs a subclass's execute() with the current thread's context class loader temporarily set to
 * the loader of a given class. runUsingClassLoaderOf wraps doRunUsingClassLoaderOf in
 * AccessController.doPrivileged. MicroflowException passes through unchanged, and any other
 * exception is wrapped in DravivoRuntimeException.
 */
package com.dravivo.util.classloading;

import com.dravivo.modules.microflowengine.MicroflowException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.security.AccessController;
import java.security.PrivilegedAction;

public abstract class Runner<T> {
	protected abstract T execute() throws Exception;

	public T runUsingClassLoaderOf(final Class<?> classLoaderClass) {
		return AccessController.doPrivileged(new PrivilegedAction<T>() {

			@Override
			public T run() {
				return doRunUsingClassLoaderOf(classLoaderClass);
			}

		});
	}

	public T doRunUsingClassLoaderOf(Class<?> classLoaderClass) {
		Thread t = Thread.currentThread();
		ClassLoader classLoader = classLoaderClass.getClassLoader();
		ClassLoader tccl = t.getContextClassLoader();
		try {
			t.setContextClassLoader(classLoader);
			return this.execute();
		} catch (Exception e) {
			if (e instanceof MicroflowException) {
				throw (MicroflowException) e;
			} else {
				throw new DravivoRuntimeException(e);
			}
		} finally {
			// Restoring in finally puts the thread's previous loader back even when execute
			// throws.
			t.setContextClassLoader(tccl);
		}
	}
}

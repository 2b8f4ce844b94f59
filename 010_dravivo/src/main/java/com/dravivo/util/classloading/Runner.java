package com.dravivo.util.classloading;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.security.AccessController;
import java.security.PrivilegedAction;

public abstract class Runner<T> {

	/**
	 * Executes this runner using the classloader of the given caller's class
	 * 
	 * @param clazz the context of the current operation
	 * @return the result of the operation
	 */
	public T runUsingClassLoaderOf(final Class<?> clazz) {
		// The privileged block lets the class loader reads and writes below succeed under a
		// security manager, even when less privileged code called this method.
		return AccessController.doPrivileged(new PrivilegedAction<T>() {
			@Override
			public T run() {
				return doRunUsingClassLoaderOf(clazz);
			}
		});
	}

	public T doRunUsingClassLoaderOf(Class<?> caller) {
		Thread currentThread = Thread.currentThread();
		ClassLoader classLoader = caller.getClassLoader();
		ClassLoader previousCL = currentThread.getContextClassLoader();
		// The previous context loader is restored in finally, so even a failing execute leaves the
		// thread as it was before.
		try {
			currentThread.setContextClassLoader(classLoader);
			return execute();
		} catch (Exception e) {
			// Checked and runtime exceptions alike are wrapped; Errors pass through unwrapped.
			throw new DravivoRuntimeException(e);
		} finally {
			currentThread.setContextClassLoader(previousCL);
		}
	}

	protected abstract T execute() throws Exception;
}

// Stand-in for the SolreVex Studio core: sets the thread's context class loader until it is closed.
package com.solrevex.tools;

public final class ClassLoaderSwapper implements AutoCloseable {

	private final ClassLoader previous;

	private ClassLoaderSwapper(ClassLoader loader) {
		previous = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(loader);
	}

	public static ClassLoaderSwapper withContextClassLoader(ClassLoader loader) {
		return new ClassLoaderSwapper(loader);
	}

	@Override
	public void close() {
		Thread.currentThread().setContextClassLoader(previous);
	}
}

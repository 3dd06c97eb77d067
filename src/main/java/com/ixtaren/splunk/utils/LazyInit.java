package com.ixtaren.splunk.utils;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * A value built from the supplier on the first get, once, even when several threads ask at the
 * same time.
 */
public final class LazyInit<T> {

	private final Supplier<T> supplier;

	private volatile T value;

	public LazyInit(Supplier<T> supplier) {
		this.supplier = Objects.requireNonNull(supplier, "supplier is null");
	}

	public T get() {
		T result = value;
		if (result == null) {
			synchronized (this) {
				result = value;
				if (result == null) {
					result = supplier.get();
					value = result;
				}
			}
		}
		return result;
	}
}

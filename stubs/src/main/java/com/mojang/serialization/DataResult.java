// Stand-in of DataFixerUpper's com.mojang.serialization.DataResult (written from the mod's call sites; not Mojang's code).
package com.mojang.serialization;

public final class DataResult<R> {
	private final R value;
	private final String error;

	private DataResult(R value, String error) {
		this.value = value;
		this.error = error;
	}

	public static <R> DataResult<R> success(R value) {
		return new DataResult<>(value, null);
	}

	public static <R> DataResult<R> error(String message) {
		return new DataResult<>(null, message);
	}

	public R getOrThrow() {
		if (error != null) {
			throw new IllegalStateException(error);
		}
		return value;
	}
}

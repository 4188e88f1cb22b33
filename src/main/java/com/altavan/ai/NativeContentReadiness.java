/*
 * Records the ready content build alongside a generation counter that every change bumps. A token
 * taken earlier passes eligible only while nothing has been readied, deferred or cleared since.
 */
package com.altavan.ai;

/** Generation-checked bookkeeping of the ready content build. */
final class NativeContentReadiness {
	private String build;
	private long generation;

	void ready(String value) {
		build = value;
		generation++;
	}

	void defer() {
		// Keeps the build but voids outstanding tokens.
		generation++;
	}

	void clear() {
		build = null;
		generation++;
	}

	long token() {
		return generation;
	}

	String build() {
		return build;
	}

	/**
	 * Requires an unchanged generation, the expected build, and that the caller is resumed,
	 * visible, focused and trusted.
	 */
	boolean eligible(long token, String expected, boolean resumed, boolean visible,
			boolean focused, boolean trusted) {
		return token == generation && build != null && build.equals(expected) && resumed
				&& visible && focused && trusted;
	}
}

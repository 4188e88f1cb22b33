/*
 * Reads an update metadata body into a byte array within a byte limit. It stops with an
 * InterruptedException once the caller's Current turns invalid or the thread is interrupted, with
 * a SocketTimeoutException once the whole body has taken 300 seconds, and with an IOException once
 * the limit would be passed.
 */
package com.altavan.ai;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

/** Update metadata timeouts and a size- and time-bounded, cancellable body reader. */
final class NativeContentMetadata {
	static final int CONNECT_TIMEOUT_MS = 15000;
	static final int READ_TIMEOUT_MS = 30000;
	static final long BODY_BUDGET_NANOS = TimeUnit.SECONDS.toNanos(300);

	interface Clock { long now(); }
	interface Current { boolean valid(); }

	static byte[] read(InputStream input, int maximum, Current current) throws Exception {
		// Uses System.nanoTime, whose values are only compared as differences.
		return read(input, maximum, current, System::nanoTime);
	}

	/** Re-checks validity, interruption and the time budget before and after each blocking read. */
	static byte[] read(InputStream input, int maximum, Current current, Clock clock) throws Exception {
		long started = clock.now();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] bytes = new byte[32768];
		for (;;) {
			continued(current, clock, started);
			int count = input.read(bytes);
			// Checking again after the blocking read catches a cancellation or expired budget that
			// arrived while waiting, so bytes from a stale request are never kept.
			continued(current, clock, started);
			// An empty stream yields an empty array.
			if (count == -1) return output.toByteArray();
			/* Compare before adding so the size check cannot overflow an int. */
			if (count > maximum - output.size()) {
				throw new IOException("The content metadata is too large.");
			}
			output.write(bytes, 0, count);
		}
	}

	private static void continued(Current current, Clock clock, long started) throws Exception {
		if (!current.valid() || Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}
		// The difference stays correct if the clock wraps; for example, starting at 100 and
		// reading 300 seconds plus 100 gives exactly the budget, which already throws.
		if (clock.now() - started >= BODY_BUDGET_NANOS) {
			throw new SocketTimeoutException("The update information took too long to download.");
		}
	}

	private NativeContentMetadata() { }
}

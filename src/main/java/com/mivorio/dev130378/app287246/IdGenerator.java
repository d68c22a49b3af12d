package com.mivorio.dev130378.app287246;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, unique in the process. They start from the clock, so a new
 * process does not reuse the codes (and old extras) of an earlier one.
 */
public class IdGenerator {
	/**
	 * Seconds since the epoch, cast to int; each call adds one.
	 */
	private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	public static int next() {
		return last.incrementAndGet();
	}
}

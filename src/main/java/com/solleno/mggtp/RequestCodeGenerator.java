/*
 * Hands out increasing int codes from one process-wide atomic counter, so callers on different
 * threads never get the same code.
 */
package com.solleno.mggtp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call. The count starts from the clock, so
 * PendingIntents kept from an earlier run of the process are not matched again.
 */
public final class RequestCodeGenerator {

	/**
	 * Seconds, not milliseconds, so that the seed fits in an int.
	 */
	private static final AtomicInteger nextCode = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	private RequestCodeGenerator() {
	}

	public static int next() {
		return nextCode.getAndIncrement();
	}
}

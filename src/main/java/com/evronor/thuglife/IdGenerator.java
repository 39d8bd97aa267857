package com.evronor.thuglife;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, so that each PendingIntent a screen creates stays a distinct one. */
public final class IdGenerator {

	private static final AtomicInteger last = new AtomicInteger();

	private IdGenerator() {
	}

	/** A code not handed out before in this process (1, 2, 3, ...). */
	public static int next() {
		return last.incrementAndGet();
	}
}

/*
 * Drives a repeating callback through a main-looper Handler: loop runs tick and then reposts
 * itself, so the chain exists only as the one pending post that stop() removes. The first tick
 * runs on the next turn of the main loop, not after 500 ms.
 */
package com.solleno.mggtp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(). A second start()
 * restarts the one loop rather than adding another.
 */
public class BlinkController {

	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		public void run() {
			tick.run();
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		handler.removeCallbacks(loop);
		handler.post(loop);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}

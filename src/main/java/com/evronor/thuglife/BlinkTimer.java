package com.evronor.thuglife;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every half second on the main thread between start() and stop(); the screens blink the time text with it while paused. */
public class BlinkTimer {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public BlinkTimer(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				if (running) {
					task.run();
					handler.postDelayed(this, INTERVAL_MS);
				}
			}
		};
	}

	/** Starts the ticks; a timer already running goes on as it is. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}

package com.mivorio.dev130378.app287246;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second until stopped (it blinks the time while paused).
 */
public class BlinkTimer {
	private static final long INTERVAL = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			// Reschedules itself each tick; the first run comes 500 ms after start, not at once.
			handler.postDelayed(this, INTERVAL);
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	public void start() {
		// A second start while running posts nothing more.
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}

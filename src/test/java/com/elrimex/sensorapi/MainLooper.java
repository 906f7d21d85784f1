package com.elrimex.sensorapi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Lets the main looper run as Android would, with its clock in step with the Bluetooth timers' real time. */
public final class MainLooper {

	private MainLooper() {
	}

	/** Runs the main looper until the condition holds, for at most timeoutMillis; answers the condition. */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		// The condition is tested before each 20 ms step, so a timeout of 100 ms gives at most 5
		// steps.
		for (long waited = 0; !condition.getAsBoolean() && waited < timeoutMillis; waited += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The real sleep matches the looper's advanced clock, so timers on other threads that
			// count real time keep pace with it.
			Thread.sleep(20);
		}
		// One last idle runs whatever is already due before the final check.
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	public static void runFor(long millis) throws InterruptedException {
		// The condition is never true, so the looper runs for the full time.
		runUntil(() -> false, millis);
	}
}

/*
 * Checks, on Robolectric, three behaviours of MainActivity: after resume its content view carries
 * the system UI visibility flags 0x1706; after a volume key press those flags come back exactly
 * 500 ms later; and the back key finishes the activity.
 */
package com.cyravio.immersivemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * setup() takes the activity through create, start and resume, so every test begins with a
	 * resumed activity.
	 */
	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	@Test
	public void resumeMakesTheContentViewImmersive() {
		assertEquals(0x1706, activity.findViewById(android.R.id.content).getSystemUiVisibility());
	}

	@Test
	public void volumeKeysRestoreImmersiveModeAfterHalfASecond() {
		View decor = activity.getWindow().getDecorView();
		for (int key : new int[] {KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN}) {
			decor.setSystemUiVisibility(0);
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			// The clock moves 499 ms and then 1 ms more, so the restore must be posted for later
			// than 499 ms and no later than 500 ms; the flags are cleared by hand first so that
			// the restore can be seen.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
			assertEquals(0, decor.getSystemUiVisibility());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			assertEquals(0x1706, decor.getSystemUiVisibility());
		}
	}

	@Test
	public void backFinishesTheActivity() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}

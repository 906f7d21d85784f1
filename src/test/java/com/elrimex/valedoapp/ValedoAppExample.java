/*
 * Runs the app flow once and prints results instead of asserting. It seeds battery and Bluetooth
 * state, launches UnityBridge through UnityBridgeTest.launchApp and makes each static call. It
 * then drives MainActivity through resume, a volume-up key and back. Seeding must come before
 * launch, since the bridge reads that state as it starts.
 */
package com.elrimex.valedoapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.cyravio.immersivemode.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Starts the app as Android does and makes the calls that the Unity scripts make, printing each result. */
@RunWith(RobolectricTestRunner.class)
public class ValedoAppExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Android's part: the battery status it keeps as a sticky broadcast
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// With the adapter off, RequestBluetooth starts the enable request read below; with it on,
		// request would be null and the print after it would throw NullPointerException.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

		Activity bridge = UnityBridgeTest.launchApp();
		System.out.println("started " + bridge.getClass().getName() + ", resumed: " + bridge.isResumed());

		// the Unity scripts' part
		System.out.println("GetAndroidVersion() = " + UnityBridge.GetAndroidVersion());
		System.out.println("getSystemLanguage() = " + UnityBridge.getSystemLanguage());
		System.out.println("getBatteryLevel() = " + UnityBridge.getBatteryLevel());
		System.out.println("getBatteryScale() = " + UnityBridge.getBatteryScale());
		System.out.println("RequestBluetooth() = " + UnityBridge.RequestBluetooth());
		ShadowActivity.IntentForResult request = shadowOf(bridge).getNextStartedActivityForResult();
		System.out.println("  started for result: " + request.intent.getAction() + ", request code " + request.requestCode);

		// A separate activity; setup() resumes it, so the flags printed next are those it holds
		// after resume.
		MainActivity immersive = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.printf("MainActivity content view flags after resume: 0x%x%n",
				immersive.findViewById(android.R.id.content).getSystemUiVisibility());
		// Clearing the flags first means any nonzero value printed later was set again after the
		// volume-up key.
		immersive.getWindow().getDecorView().setSystemUiVisibility(0);
		immersive.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// idleFor advances the main looper's clock by 500 ms and runs handler posts due in that
		// time; anything scheduled later would not show in the print.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		System.out.printf("decor view flags 500 ms after volume-up: 0x%x%n",
				immersive.getWindow().getDecorView().getSystemUiVisibility());
		immersive.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Shows whether the back key leaves the activity finishing.
		System.out.println("finishing after back: " + immersive.isFinishing());
	}
}

/*
 * Checks under Robolectric that the launch intent starts a resumed UnityBridge, and that its
 * static calls from Unity give the SDK level, the default locale's display language and the
 * battery figures from a sticky broadcast. It also checks that RequestBluetooth starts an enable
 * request only when the adapter is off. launchApp is shared with ValedoAppExample, so state seeded
 * before it runs is what the activity sees when it resumes.
 */
package com.elrimex.valedoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

	/** Starts the app from its package's launch intent, as Android does. */
	@SuppressWarnings("unchecked")
	public static Activity launchApp() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage returns null when no activity is declared as the package's
		// launcher, and then the next line throws NullPointerException.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Class.forName throws ClassNotFoundException if the manifest names a class that isn't on
		// the test classpath; the cast is why unchecked warnings are suppressed.
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() drives create, start, postCreate, resume and visible, so the returned activity
		// is already resumed; passing launch makes getIntent() return it.
		return Robolectric.buildActivity(main, launch).setup().get();
	}

	@Test
	public void launchIntentCreatesAndResumesUnityBridge() throws Exception {
		assertEquals("com.elrimex.valedoapp", RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = launchApp();
		assertEquals(UnityBridge.class, activity.getClass());
		// Static calls made later in these tests run with this field pointing at the launched
		// instance.
		assertSame(activity, UnityPlayer.currentActivity);
		assertTrue(activity.isResumed());
	}

	@Test
	public void androidVersionIsTheSdkLevel() {
		// 35 holds only while Robolectric runs at SDK 35; another configured SDK changes the
		// expected value.
		assertEquals(35, UnityBridge.GetAndroidVersion());
	}

	@Test
	public void systemLanguageIsTheDefaultLocalesDisplayLanguage() {
		// The default locale is JVM-wide, so it is restored in finally for the tests that follow
		// in the same JVM.
		Locale before = Locale.getDefault();
		try {
			assertEquals("English", UnityBridge.getSystemLanguage());
			Locale.setDefault(Locale.GERMANY);
			assertEquals("Deutsch", UnityBridge.getSystemLanguage());
			// Index 5 is the sixth line logged under that tag during this test, so adding or
			// removing a log call changes which entry holds the language.
			assertEquals("Deutsch", ShadowLog.getLogsForTag("getSystemLanguage").get(5).msg);
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void batteryLevelAndScaleComeFromTheStatusRegisteredOnResume() throws Exception {
		// Sent before launch so the sticky status is delivered when the receiver registers on
		// resume; 37 and 50 differ so swapped level and scale would fail.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50));
		launchApp();
		assertEquals(37, UnityBridge.getBatteryLevel());
		assertEquals(50, UnityBridge.getBatteryScale());
	}

	@Test
	public void requestBluetoothAsksToEnableOnlyWhenTheAdapterIsOff() throws Exception {
		ShadowActivity bridge = shadowOf(launchApp());
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		shadowOf(adapter).setEnabled(true);
		assertTrue(UnityBridge.RequestBluetooth());
		assertNull(bridge.getNextStartedActivityForResult());

		shadowOf(adapter).setEnabled(false);
		assertTrue(UnityBridge.RequestBluetooth());
		// getNextStartedActivityForResult removes what it returns, so the later null check sees
		// only requests made after this one.
		ShadowActivity.IntentForResult request = bridge.getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(1, request.requestCode);

		// Even with the adapter left off, an unsupported adapter must give false and start
		// nothing.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertFalse(UnityBridge.RequestBluetooth());
		assertNull(bridge.getNextStartedActivityForResult());
	}
}

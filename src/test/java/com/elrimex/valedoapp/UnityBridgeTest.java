package com.elrimex.valedoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

	@SuppressWarnings("unchecked")
	static Activity launchApp() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		return Robolectric.buildActivity(main, launch).setup().get();
	}

	@Test
	public void launchIntentCreatesAndResumesUnityBridge() throws Exception {
		assertEquals("com.elrimex.valedoapp", RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = launchApp();
		assertEquals(UnityBridge.class, activity.getClass());
		assertSame(activity, UnityPlayer.currentActivity);
		assertTrue(activity.isResumed());
	}
}

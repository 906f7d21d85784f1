/*
 * Unity player activity that offers static helpers for the platform API level, a Bluetooth enable
 * request, battery level and scale, and display language. onCreate stores the running activity in
 * a static field, and onResume takes a snapshot of the sticky battery broadcast. The battery
 * getters therefore depend on both having run and report the state from the last resume.
 */
package com.elrimex.valedoapp;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Locale;

public class UnityBridge extends UnityPlayerActivity {

	private static final int REQUEST_ENABLE_BT = 1;
	public Intent batteryStatus;
	static UnityBridge instance;

	public static int GetAndroidVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean RequestBluetooth() {
		// Returns false only when the device has no Bluetooth adapter; if the adapter is off it
		// starts the system enable dialog and returns true without waiting for the user's answer.
		boolean result = true;
		// Gets the default Bluetooth adapter.
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Ensures Bluetooth is available on the device and it is enabled. If not,
		// displays a dialog requesting user permission to enable Bluetooth.
		if (mBluetoothAdapter == null) {
			result = false;
		} else if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			UnityPlayer.currentActivity.startActivityForResult(enableBtIntent,
					REQUEST_ENABLE_BT);
		}
		return result;
	}

	public static int getBatteryLevel() {
		// Level and scale together give the charge fraction: level 45 with scale 100 means 45
		// percent. Each getter returns -1 if the snapshot lacks that extra.
		return instance.batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	}

	public static int getBatteryScale() {
		return instance.batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	}

	public static String getSystemLanguage() {
		String language = Locale.getDefault().getDisplayLanguage();
		Log.d("getSystemLanguage", language);
		Log.e("getSystemLanguage", language);
		Log.i("getSystemLanguage", language);
		Log.v("getSystemLanguage", language);
		Log.w("getSystemLanguage", language);
		return language;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onResume() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver returns the current sticky battery intent and subscribes to
		// no later changes.
		batteryStatus = this.registerReceiver(null, ifilter);
		super.onResume();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onPause() {
		super.onPause();
	}	


	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;		
	} 

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}



}

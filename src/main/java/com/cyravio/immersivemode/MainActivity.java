/*
 * Keeps a Unity player activity in a fixed system UI visibility mode. On KitKat and newer,
 * onResume applies a fixed flag value to the content view. A volume key press schedules
 * resetImmersive, which applies the same value to the decor view 500 ms later. The back key
 * finishes the activity. Every key event is still passed to the superclass.
 */
package com.cyravio.immersivemode;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {

	private Runnable resetImmersive = new Runnable() {
        @SuppressLint("NewApi")
		@Override
        public void run () {
            getWindow().getDecorView().setSystemUiVisibility(0x1706);
        }
    };
    
    /**
     * Created with the activity, so it posts to the looper of the thread that constructs it.
     */
    private Handler mHandler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Immersive Mode Activity", "onCreate Called!");
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override 
	protected void onResume() {
		super.onResume();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			findViewById(android.R.id.content).setSystemUiVisibility(0x1706);
		}
		Log.d("Immersive Mode Activity", "onResume Called!");
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    if (keyCode == KeyEvent.KEYCODE_BACK) {
		        this.finish();
		    }
		    else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
		        // Each press posts another run, so rapid presses reapply the same flags several
		        // times.
		        mHandler.postDelayed(resetImmersive, 500); 
		    }
		}
	    return super.onKeyDown(keyCode, event);
	}
}

// Stand-in for the Unity engine's UnityPlayer: only the running activity that the Unity scripts use.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}

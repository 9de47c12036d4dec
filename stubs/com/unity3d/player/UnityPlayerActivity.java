// Stand-in for Unity's player activity (the Unity engine is a host, not rebuilt here): it only
// makes itself UnityPlayer.currentActivity, as the game's activity does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}

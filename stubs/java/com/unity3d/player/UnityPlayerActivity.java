package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Plain stand-in for Unity's UnityPlayerActivity: it sets UnityPlayer.currentActivity and loads
 * the game's native stand-in library, as Unity loads its native libraries. No engine runs.
 */
public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        System.loadLibrary("poputar");
    }
}

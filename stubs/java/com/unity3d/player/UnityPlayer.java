package com.unity3d.player;

import android.app.Activity;

/**
 * Plain stand-in for Unity's UnityPlayer: the engine is not here. UnitySendMessage prints one
 * line per call, so a run shows what the game would receive.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}

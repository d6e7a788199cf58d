/*
 * Holds only currentActivity, which nothing here sets, unlike Unity's player; tests assign it.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayer, which the game supplies at run time: only the static field
 * that the plugin reads. It is left out of the packaged jar.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}

package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayerActivity (Unity is a whole engine, not rebuilt here): a plain
 * Activity, so the plug-in's activity runs without the engine.
 */
public class UnityPlayerActivity extends Activity {
}

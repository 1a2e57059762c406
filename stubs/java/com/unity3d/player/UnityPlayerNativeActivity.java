package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's host activity. The real one runs the engine's player inside
 * the activity; here there is no engine, so it is a plain Activity that the project's code runs on.
 */
public class UnityPlayerNativeActivity extends Activity {
}

// Stand-in for Unity's UnityPlayer class, which the Unity host provides at run time: it holds only
// what this plug-in reads, the activity that Unity is running.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}

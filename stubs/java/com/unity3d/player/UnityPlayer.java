// Stand-in for the Unity engine (not served): only the members that the plug-ins call.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    /** The running Unity activity; UnityPlayerActivity sets it when created. */
    public static Activity currentActivity;

    /** Where a Unity scene would deliver the message to gameObject's method, this logs it. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}

/*
 * Holds the bridge's two shared settings, the debug flag and the Unity receiver's name, and sends
 * every log, toast and Unity message through them. Gold.InitSDK must set both before
 * sendMsgToUnity reaches the intended game object.
 */
package com.branefen.Util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

/**
 * Logging, toasts and the messages to Unity for the bridge.
 */
public class SDKUtil {
    private static final String TAG = "Gold";

    /** Set by Gold.InitSDK from the manifest's "isDebug" meta-data. */
    public static boolean isDebug;

    /** The Unity game object that receives the messages; Gold.InitSDK sets it. */
    public static String unityObjName;

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }

    /** Logs only when isDebug is on. */
    public static void logDebug(String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void showToast(Context context, String msg) {
        // Toast must be shown from a thread with a Looper, normally the main thread.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /** Calls method on the game object that InitSDK received, with msg as its argument. */
    public static void sendMsgToUnity(String method, String msg) {
        // The call is logged first, in debug builds only, and then passed to UnitySendMessage with
        // unityObjName as it stands.
        logDebug("sendMsgToUnity " + unityObjName + "." + method + "(" + msg + ")");
        UnityPlayer.UnitySendMessage(unityObjName, method, msg);
    }
}

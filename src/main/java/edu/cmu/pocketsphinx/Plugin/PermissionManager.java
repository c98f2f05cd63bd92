/*
 * Checks and requests Android runtime permissions against Unity's current activity. A request is
 * only issued when the permission is not already held, and the answer arrives in that activity's
 * onRequestPermissionsResult carrying the given request code.
 */
package edu.cmu.pocketsphinx.Plugin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionManager {
    public static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
    private static final String LOG_TAG = "_Sphinx";

    public static void requestPermission(String permissionStr, int requestCode)
    {
        Log.i(LOG_TAG, "request Permission : " + permissionStr);

        if (!hasPermission(permissionStr)) {
            UnityPlayer.currentActivity.requestPermissions(new String[]{permissionStr}, requestCode);
        }
    }

    public static boolean hasPermission(String permissionStr)
    {
        Log.i(LOG_TAG, "check  Permission : " + permissionStr);
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        return (context.checkCallingOrSelfPermission(permissionStr)
                == PackageManager.PERMISSION_GRANTED);
    }
}

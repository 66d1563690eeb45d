// Stand-in for the game platform's SDK (sign-in and payments, not to be had here): each call
// Match3Activity forwards is logged with what it received.
package com.caltanix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class CGSdk
{
    private static final String TAG = "CGSdk";

    public static void onCreate(Activity activity, Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreate " + activity.getClass().getSimpleName());
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Log.i(TAG, "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions)
                + " " + Arrays.toString(grantResults));
    }
}

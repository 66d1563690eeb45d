// Stand-in for the Helpshift support SDK (its served build can't run here): the FAQ screen is
// not shown, the request is logged.
package com.helpshift;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public class Helpshift
{
    public static void showSingleFAQ(Activity activity, String publishId, Map config)
    {
        Log.i("Helpshift", "showSingleFAQ " + publishId);
    }
}

/*
 * Stand-in for the native crash dump uploader: the crash server can't be reached from here. It
 * finds the native crash dumps left in HockeySDK's files path and reports each, with the
 * description and user id, through android.util.Log in place of the upload, then removes the dump
 * as the upload would.
 */
package com.altatec.hockeyappandroid;

import android.app.Activity;
import android.util.Log;

import net.hockeyapp.android.Constants;

import java.io.File;

public class NativeCrashManager
{
    private static final String TAG = "NativeCrashManager";

    public static void handleDumpFiles(Activity activity, String identifier, String description, String userId)
    {
        File[] dumps = Constants.FILES_PATH == null ? null : new File(Constants.FILES_PATH).listFiles();
        if (dumps == null)
        {
            return;
        }

        for (File dump : dumps)
        {
            if (dump.getName().endsWith(".dmp"))
            {
                Log.i(TAG, String.format("Crash dump %s for app %s, user %s: %s", dump.getName(), identifier, userId, description));
                dump.delete();
            }
        }
    }
}

/*
 * Stand-in for the DAS logging library, whose native part is not in this repository. It formats
 * each entry (the format is applied only when there are args), writes it to android.util.Log at
 * its level, and appends it with the globals to a log file in the log folder given to Configure.
 */
package com.altatec.daslib;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class DAS
{
    private static final String TAG = "DAS";
    public static final String LOG_FILE_NAME = "das.log";

    private static final Map<String, String> sGlobals = new TreeMap<String, String>();
    private static File sLogFile;

    public static synchronized void Configure(String configFile, String logDir, String gameLogDir)
    {
        File dir = new File(logDir);
        dir.mkdirs();
        sLogFile = new File(dir, LOG_FILE_NAME);
    }

    public static synchronized void SetGlobal(String key, String value)
    {
        sGlobals.put(key, value);
    }

    public static void Event(String name, String format, Object... args)
    {
        log(Log.INFO, "event", name, format, args);
    }

    public static void Info(String name, String format, Object... args)
    {
        log(Log.INFO, "info", name, format, args);
    }

    public static void Debug(String name, String format, Object... args)
    {
        log(Log.DEBUG, "debug", name, format, args);
    }

    public static void Warn(String name, String format, Object... args)
    {
        log(Log.WARN, "warn", name, format, args);
    }

    public static void Error(String name, String format, Object... args)
    {
        log(Log.ERROR, "error", name, format, args);
    }

    /** Ends file logging until DAS is configured again. */
    public static synchronized void Close()
    {
        sLogFile = null;
    }

    private static synchronized void log(int priority, String level, String name, String format, Object... args)
    {
        String message = (args != null && args.length > 0) ? String.format(format, args) : format;
        Log.println(priority, TAG, name + ": " + message);

        if (sLogFile == null)
        {
            return;
        }
        try
        {
            FileWriter writer = new FileWriter(sLogFile, true);
            writer.write(level + "\t" + name + "\t" + message + "\t" + sGlobals + "\n");
            writer.close();
        }
        catch (IOException e)
        {
            Log.w(TAG, "Could not write " + sLogFile, e);
        }
    }
}

/*
 * Stand-in for the push notification service's client library, which is not rebuilt. It keeps the
 * id the device is registered under, and the registered user id, across launches. No API key is
 * made: the key comes from the app's "pushio_api_key" meta-data, and with none configured it is
 * null.
 */
package com.pushio.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.UUID;

public class PushIOManager
{
    private static final String PREFS_NAME = "pushio";
    private static final String UUID_KEY = "uuid";
    private static final String USER_ID_KEY = "userId";

    private static PushIOManager sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private PushIOManager(Context context)
    {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PushIOManager getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new PushIOManager(context);
        }
        return sInstance;
    }

    /** Registers the device under a new id the first time; later calls keep that id. */
    public void ensureRegistration()
    {
        if (getUUID() == null)
        {
            mPrefs.edit().putString(UUID_KEY, UUID.randomUUID().toString()).commit();
        }
    }

    public String getUUID()
    {
        return mPrefs.getString(UUID_KEY, null);
    }

    public String getAPIKey()
    {
        try
        {
            Bundle metaData = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString("pushio_api_key");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    public void registerUserId(String userId)
    {
        mPrefs.edit().putString(USER_ID_KEY, userId).commit();
    }

    public String getRegisteredUserId()
    {
        return mPrefs.getString(USER_ID_KEY, null);
    }
}

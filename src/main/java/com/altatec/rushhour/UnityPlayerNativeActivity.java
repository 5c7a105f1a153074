/*
 * Passes destroy, pause and resume on to the Unity player whenever one exists. On destroy the
 * player quits before the activity's own teardown; it pauses after the activity pauses and resumes
 * after the activity resumes.
 */
package com.altatec.rushhour;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Base activity of the game. The subclass creates mUnityPlayer once the game starts loading; until
 * then there is no player and the lifecycle stays with the activity alone.
 */
public class UnityPlayerNativeActivity extends Activity
{
    /**
     * Null until a subclass sets it. Each lifecycle method checks for null on its own, so the
     * player can be set between any two lifecycle calls.
     */
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onDestroy()
    {
        if (mUnityPlayer != null)
        {
            mUnityPlayer.quit();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mUnityPlayer != null)
        {
            mUnityPlayer.pause();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mUnityPlayer != null)
        {
            mUnityPlayer.resume();
        }
    }
}

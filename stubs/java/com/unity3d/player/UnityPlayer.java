/*
 * Stand-in for the Unity engine's UnityPlayer, which is not part of this repository and is not
 * rebuilt. It has only what the project calls: the game's view shows one solid colour so that the
 * area the activity frames for it can be seen; the lifecycle calls do nothing.
 */
package com.unity3d.player;

import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout that draws no game: getView returns the layout itself, and getSettings returns one
 * Bundle this class never fills.
 */
public class UnityPlayer extends FrameLayout
{
    private final Bundle mSettings = new Bundle();

    public UnityPlayer(ContextWrapper context)
    {
        super(context);
        setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
    }

    /** Player settings; none are set here, so callers see their defaults. */
    public Bundle getSettings()
    {
        return mSettings;
    }

    public View getView()
    {
        return this;
    }

    // The engine's lifecycle: there is no engine here to pause, resume or quit.
    public void pause()
    {
    }

    public void resume()
    {
    }

    public void quit()
    {
    }
}

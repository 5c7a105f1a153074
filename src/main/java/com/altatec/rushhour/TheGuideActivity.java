/*
 * Shows the app version and the game's init data on the guide layout. Both are read from the
 * extras of the starting intent.
 */
package com.altatec.rushhour;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The guide screen, started by RushHourActivity.transitionToTheGuide with the app version
 * ("appvers") and, when the game has any, its init data ("init"). Back returns to the game.
 */
public class TheGuideActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.the_guide);

        Bundle extras = getIntent().getExtras();
        // With no extras both values stay null. The version is passed to the guide_version
        // resource as null, and missing init data shows as empty text.
        String appVersion = extras == null ? null : extras.getString("appvers");
        String initData = extras == null ? null : extras.getString("init");

        ((TextView) findViewById(R.id.guideVersion)).setText(getString(R.string.guide_version, appVersion));
        ((TextView) findViewById(R.id.guideInit)).setText(initData == null ? "" : initData);
    }
}

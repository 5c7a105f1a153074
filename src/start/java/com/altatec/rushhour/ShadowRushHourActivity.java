/*
 * Replaces RushHourActivity's native game calls with recorders when a test names this class in its
 * @Config shadows. Each @Implementation matches a RushHourActivity method by name and parameters,
 * so Robolectric runs it in place of the real one. Each one appends the method's name to calls and
 * prints it. Tests clear calls before a launch and then read it to see which calls reached the
 * game and in what order.
 */
package com.altatec.rushhour;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Unity game's side of RushHourActivity's native methods: the game is not here, so each call
 * into it is recorded (and printed) instead.
 */
@Implements(RushHourActivity.class)
public class ShadowRushHourActivity extends ShadowActivity
{
    /**
     * Static, so it outlives each activity and collects entries across tests in the same JVM until
     * cleared. It is synchronized because NativeInit is recorded on the loading thread while the
     * test thread polls the list in Device.awaitNativeInit.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Every shadowed method goes through here. Arguments are dropped and only the name is kept.
     */
    private static void record(String call)
    {
        calls.add(call);
        System.out.println("  game <- " + call);
    }

    @Implementation
    protected void NativeInit(VehicleController vehicleController, WifiMultiplayerController wifiMultiplayerController,
            String filesDir, String cacheDir, String extFileDir, String intFileDir)
    {
        // Device.awaitNativeInit waits for this exact string.
        record("NativeInit");
    }

    @Implementation
    protected void NativeOnStart()
    {
        record("NativeOnStart");
    }

    @Implementation
    protected void NativeOnResume()
    {
        record("NativeOnResume");
    }

    @Implementation
    protected void NativeOnPause()
    {
        record("NativeOnPause");
    }

    @Implementation
    protected void NativeOnStop()
    {
        record("NativeOnStop");
    }

    @Implementation
    protected void NativeOnDestroy()
    {
        record("NativeOnDestroy");
    }

    @Implementation
    protected void setUpBreakpad(String path)
    {
        // Recorded like the game calls, so a launch can reach it without the game being loaded.
        record("setUpBreakpad");
    }
}

/*
 * Drives RushHourActivity under Robolectric through the calls the game makes into it: preferences
 * and the crash description, push notifications, opening the guide, the Wi-Fi name and screen
 * offsets, the KitKat dialog, app info and memory callbacks. Every test starts from launch(),
 * which clears the recorded native calls and readies the device and expansion files, then builds
 * the activity through its full setup so the game-facing methods run on a resumed activity.
 * Broadcasts, dialog clicks and posted work only take effect after idle() drains the main looper.
 */
package com.altatec.rushhour;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.VideoView;

import net.hockeyapp.android.CrashManagerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The game's calls into RushHourActivity, push notifications and the ART dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRushHourActivity.class)
public class GameCallsTest
{
    /**
     * The shared Robolectric application; push broadcasts are sent through it, and its package
     * name addresses both the push intent and the preferences file checked after clearing.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept from the last launch() so a test can step that same activity through pause and resume.
     */
    private ActivityController<RushHourActivity> controller;

    /** A launch as StartApp does it, with the expansion files in place; the game's own part starts here. */
    private RushHourActivity launch() throws Exception
    {
        // The list is static, so without this clear it would still hold an earlier launch's native
        // calls and a contains check could pass by itself.
        ShadowRushHourActivity.calls.clear();
        Device.prepare(app);
        Device.deliverExpansionFiles(app);
        // setup() runs create, start, postCreate, resume and visible, so the resume-time work is
        // done by the time the activity is returned.
        controller = Robolectric.buildActivity(RushHourActivity.class).setup();
        return controller.get();
    }

    private static void idle()
    {
        // Receivers, dialog clicks and posted runnables wait on the paused main looper; nothing
        // they do is visible to the asserts until this runs them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void prefsAndCrashDescription() throws Exception
    {
        RushHourActivity activity = launch();
        // Plain keys round-trip through store, get and remove; a removed key reads back as null,
        // not as an empty string.
        activity.storePref("k", "v");
        assertEquals("v", activity.getPref("k"));
        activity.removePref("k");
        assertNull(activity.getPref("k"));
        // The game id lives under the DASGameID key, which the resume below and the crash
        // description both read.
        activity.storeGameIDInPrefs("g1");
        assertEquals("g1", activity.getPref("DASGameID"));
        activity.removeGameIDFromPrefs();
        assertNull(activity.getPref("DASGameID"));

        // A resume drops the last game and stores this run's id.
        activity.storeGameIDInPrefs("g2");
        // A stale run id is planted so the assert can tell that the resume overwrote it with
        // APP_RUN_ID instead of leaving the older value.
        activity.storePref("DASAppRunID", "previous run");
        controller.pause().resume();
        assertNull(activity.getPref("DASGameID"));
        String run = RushHourActivity.APP_RUN_ID.toString();
        assertEquals(run, activity.getPref("DASAppRunID"));

        // The listener the resume registered with CrashManager sits in HockeySDK's uncaught exception handler.
        CrashManagerListener listener = ReflectionHelpers.getField(Thread.getDefaultUncaughtExceptionHandler(), "listener");
        // this$0 is the field Java gives an inner class for its enclosing instance, so this proves
        // the listener was created by this very activity.
        assertSame(activity, ReflectionHelpers.getField(listener, "this$0"));
        String device = activity.getDeviceID();
        assertEquals(device, listener.getUserID());
        assertTrue(listener.shouldAutoUploadCrashes());
        activity.storeGameIDInPrefs("g3");
        // The description is built from the current prefs at call time: with a run id, the device
        // id and game g3 it is a three-key JSON object, two-space indented and ending in a
        // newline.
        assertEquals("{\n  \"apprun\": \"" + run + "\",\n  \"device\": \"" + device + "\",\n  \"game\": \"g3\"\n}\n",
                listener.getDescription());
        // An empty game id and a missing run id are both left out, so only the device key remains.
        activity.storeGameIDInPrefs("");
        activity.removePref("DASAppRunID");
        assertEquals("{\n  \"device\": \"" + device + "\"\n}\n", listener.getDescription());
    }

    /**
     * Arguments alternate key and value; an odd count would read past the end. The broadcast is
     * limited to this package, and idle() lets the receiver run before the caller asserts.
     */
    private void push(String... keysAndValues)
    {
        Intent intent = new Intent("com.altatec.rushhour.PUSH").setPackage(app.getPackageName());
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        app.sendBroadcast(intent);
        idle();
    }

    private List<Notification> notifications()
    {
        // Reads what the receiver posted through the NotificationManager shadow, so clearing can
        // be checked as an empty list.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static List<String> texts(RushHourActivity a)
    {
        // Gathers the five push getters into one list, points as text, so each state is checked
        // with a single equality.
        return Arrays.asList(a.getPushNotificationMessage(), a.getPushNotificationTitle(),
                a.getPushNotificationActionButtonText(), a.getPushNotificationDismissButtonText(),
                String.valueOf(a.getPushNotificationUpgradePoints()));
    }

    @Test
    public void pushStoredShownAndCleared() throws Exception
    {
        RushHourActivity activity = launch();
        assertFalse(activity.isPushNotificationAvailable());
        // Before any push the message and title are empty, the button texts have their defaults
        // and points read 0.
        assertEquals(Arrays.asList("", "", "take me!", "OK", "0"), texts(activity));

        // A non-numeric upgradePoints reads as 0, as the next assert shows, and extras the push
        // lacks keep their defaults.
        push("alert", "New track", "upgradePoints", "lots");
        assertTrue(activity.isPushNotificationAvailable());
        assertEquals(Arrays.asList("New track", "", "take me!", "OK", "0"), texts(activity));
        assertEquals(1, notifications().size());
        Notification shown = notifications().get(0);
        assertEquals("New track", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(RushHourActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // A full push replaces every text of the earlier one, and the points string 25 is parsed
        // to the number 25.
        push("alert", "Race", "NDAlertTitleKey", "Hi", "NDAlertActionKey", "Go", "NDAlertDismissKey", "Later",
                "NDTriggerKey", "t", "section", "garage", "upgradePoints", "25");
        assertEquals(Arrays.asList("Race", "Hi", "Go", "Later", "25"), texts(activity));

        activity.clearPushNotification();
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        // Clearing removes the flag and every stored push field from the package's preferences,
        // not only the in-memory state, and also cancels the shown notification.
        assertTrue(Collections.disjoint(prefs.getAll().keySet(), Arrays.asList("HasUnprocessedPush", "alert",
                "NDAlertTitleKey", "NDAlertActionKey", "NDAlertDismissKey", "NDTriggerKey", "section", "upgradePoints")));
        assertFalse(activity.isPushNotificationAvailable());
        assertTrue(notifications().isEmpty());

        assertTrue(activity.isPushNotificationEnabled());
        activity.disablePushNotification();
        assertFalse(activity.isPushNotificationEnabled());
        // While disabled a push is dropped whole: nothing stored in prefs and nothing shown.
        push("alert", "Kept out");
        assertFalse(activity.isPushNotificationAvailable());
        assertFalse(prefs.contains("alert"));
        assertTrue(notifications().isEmpty());
        activity.enablePushNotification();
        assertTrue(activity.isPushNotificationEnabled());
        push("alert", "Let in");
        assertEquals("Let in", activity.getPushNotificationMessage());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void transitionToTheGuide() throws Exception
    {
        RushHourActivity activity = launch();
        // An empty init argument means no init extra at all, while the app version name is always
        // sent as appvers.
        activity.transitionToTheGuide("");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TheGuideActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1.0.56", started.getStringExtra("appvers"));
        assertFalse(started.hasExtra("init"));

        activity.transitionToTheGuide("level=3");
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals("level=3", started.getStringExtra("init"));

        // The started intent is fed to a real TheGuideActivity to show both extras end up on
        // screen; native graphics mode is what lets the screenshot render.
        TheGuideActivity guide = Robolectric.buildActivity(TheGuideActivity.class, started).setup().get();
        assertEquals("Version 1.0.56", ((TextView) guide.findViewById(R.id.guideVersion)).getText().toString());
        assertEquals("level=3", ((TextView) guide.findViewById(R.id.guideInit)).getText().toString());
        assertTrue(Device.screenshot(guide, "guide").length() > 0);
    }

    @Test
    @Config(qualifiers = "w800dp-h360dp-land-mdpi")
    public void wifiNameAndOffsets() throws Exception
    {
        // The offsets are static, so they are zeroed first so that a value left by an earlier test
        // cannot satisfy the asserts.
        RushHourActivity.X_OFFSET = RushHourActivity.Y_OFFSET = 0;
        RushHourActivity activity = launch();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Track Wi-Fi");
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The SSID comes back wrapped in the quotes Android puts around it; requestWifiName is
        // static yet reads through this activity's WifiManager.
        assertEquals("\"Track Wi-Fi\"", RushHourActivity.requestWifiName());

        // 800x360 is wider than 16:9: a 640 wide frame with 80 on each side.
        Device.awaitNativeInit();
        // Firing the splash video's completion switches to the game view, whose layout is what
        // sets the offsets; the native init is awaited first so loading has finished.
        shadowOf((VideoView) activity.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        idle();
        assertEquals(80, RushHourActivity.getXOffset());
        assertEquals(0, RushHourActivity.getYOffset());
    }

    @Test
    public void artDialogOnKitKat() throws Exception
    {
        // SDK_INT is static across tests, so the real value is saved and put back in finally even
        // when an assert throws.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try
        {
            RushHourActivity continued = launch();
            // Each dialog is taken right after its own launch, because getLatestAlertDialog only
            // returns the most recent one.
            AlertDialog continueDialog = ShadowAlertDialog.getLatestAlertDialog();
            RushHourActivity exited = launch();
            AlertDialog exitDialog = ShadowAlertDialog.getLatestAlertDialog();
            // Put back early so the rest of the test, including the continued load, runs at the
            // real SDK level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);

            // Nothing loads while the dialog is up; continue starts the splash video and the loading thread.
            VideoView video = continued.findViewById(R.id.videoView);
            assertTrue(continueDialog.isShowing());
            assertNull(shadowOf(video).getVideoURIString());
            // The positive button continues: the video URI is only set after it.
            continueDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertNotNull(shadowOf(video).getVideoURIString());
            Device.awaitNativeInit();
            assertTrue(ShadowRushHourActivity.calls.contains("NativeInit"));

            // The negative button finishes the activity and opens the developer settings screen.
            exitDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            assertTrue(exited.isFinishing());
            assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(exited).getNextStartedActivity().getAction());
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void appGettersCrashAndMemory() throws Exception
    {
        RushHourActivity activity = launch();
        assertEquals("56", RushHourActivity.getAppVersion());
        assertEquals("1.0.56", RushHourActivity.getAppVersionName());
        assertEquals("com.altatec.rushhour", RushHourActivity.getAppPackage());
        assertEquals("YOUR_HOCKEYAPP_APP_ID", RushHourActivity.getAppId());
        try
        {
            // Crash must end in a NullPointerException; fail() catches a normal return.
            activity.Crash();
            fail();
        }
        catch (NullPointerException expected)
        {
        }

        // The log is cleared so only messages from the four callbacks below are collected.
        ShadowLog.clear();
        activity.onLowMemory();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        List<String> logged = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DAS"))
        {
            // Only DAS messages starting with on are kept, written as priority then message.
            if (item.msg.startsWith("on"))
            {
                logged.add(item.type + " " + item.msg);
            }
        }
        // Priority 5 is Log.WARN. Only onLowMemory and the RUNNING_LOW trim, level 10, log an
        // on-message; the UI_HIDDEN and COMPLETE levels add none.
        assertEquals(Arrays.asList("5 onLowMemory: ", "5 onTrimMemory: 10"), logged);
    }
}

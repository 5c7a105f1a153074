/*
 * Runs two scripted first launches and prints what happens at each step instead of asserting.
 * launchWithExpansionFiles goes through the splash video, extraction, game start and a full
 * lifecycle, while launchWithoutExpansionFiles stops at the download screen. Both call
 * Device.prepare before building RushHourActivity. Native calls come from ShadowRushHourActivity,
 * and the NATIVE graphics mode lets screenshots draw real pixels into target/screens.
 */
package com.altatec.rushhour;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

/**
 * Starts the app under Robolectric as a new user would, with or without the expansion files:
 * mvn -q test -Dtest=StartApp
 * (see the README). The Unity game is not here; its native calls are printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRushHourActivity.class, qualifiers = "w800dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void launchWithExpansionFiles() throws Exception
    {
        // calls is shared by all tests in the JVM. Clearing it makes awaitNativeInit wait for this
        // launch's NativeInit and limits the final printout to this launch.
        ShadowRushHourActivity.calls.clear();
        Application app = RuntimeEnvironment.getApplication();
        Device.prepare(app);
        // Delivered before the activity is built, so the files are already in place when it is
        // created.
        Device.deliverExpansionFiles(app);
        System.out.println("Expansion files in " + Device.obbDir(app) + ": " + Arrays.toString(Device.obbDir(app).list()));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs create, start, post-create and resume and makes the activity visible, all on
        // the test thread.
        ActivityController<RushHourActivity> controller = Robolectric.buildActivity(RushHourActivity.class, launch).setup();
        RushHourActivity activity = controller.get();

        VideoView video = activity.findViewById(R.id.videoView);
        System.out.println("Splash video playing: " + shadowOf(video).getVideoURIString());
        Device.screenshot(activity, "1-splash");

        // After this wait, the game has been initialised and the expansion folder can be listed.
        Device.awaitNativeInit();
        File expansion = activity.getExternalFilesDir(RushHourActivity.EXPANSION_DIR);
        System.out.println("Extracted into " + expansion + ": " + Arrays.toString(expansion.list()));

        System.out.println("Splash video completes");
        // Robolectric plays no video, so the end of the splash is signalled by calling the
        // completion listener the activity installed. idle then runs whatever that posts.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The qualifiers give 800 by 360 pixels at mdpi. That is wider than the 640 by 360 a 16:9
        // frame would need at that height, so this line shows how the view is placed on a wider
        // screen.
        System.out.println("Game view framed at 16:9, offsets x=" + RushHourActivity.getXOffset() + " y=" + RushHourActivity.getYOffset());
        Device.screenshot(activity, "2-game");

        System.out.println("Pause, resume, stop, destroy");
        // The final printout shows which native calls these lifecycle steps produced.
        controller.pause().resume().pause().stop().destroy();
        System.out.println("Calls into the game: " + ShadowRushHourActivity.calls);
    }

    @Test
    public void launchWithoutExpansionFiles() throws Exception
    {
        // calls is not cleared here, because nothing in this test waits on it.
        Application app = RuntimeEnvironment.getApplication();
        Device.prepare(app);
        System.out.println("Nothing in " + Device.obbDir(app));

        // The host binds the download service: Robolectric is given the service's binder
        Intent service = new Intent(app, APKExpansionDownloaderService.class);
        // Registers the binder of a real, created download service for this component, so the
        // activity's bindService connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(service.getComponent(),
                Robolectric.buildService(APKExpansionDownloaderService.class, service).create().get().onBind(service));

        RushHourActivity activity = Robolectric.buildActivity(RushHourActivity.class).setup().get();
        // Runs work posted during the launch, including the service binding callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the oldest intent passed to startService, or null if none was started.
        System.out.println("Download service started: " + shadowOf(app).getNextStartedService());
        TextView status = activity.findViewById(R.id.statusText);
        System.out.println("Download screen says: " + status.getText());
        Device.screenshot(activity, "3-download");
    }
}

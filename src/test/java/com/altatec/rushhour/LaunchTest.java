/*
 * Checks the launch of RushHourActivity on an 800x360 landscape screen: expansion files extracted
 * once and stamped with a version file, the splash video, game logs handed to DAS, the 16:9
 * framing of the game view, and the lifecycle forwarded to native code. setUp readies the device
 * and expansion files; launchAndLoad builds the activity and waits for its loading thread's native
 * init, and completeVideo ends the splash so the game view is laid out. The second test reaches
 * private helpers through ReflectionHelpers to pin the rules the launch depends on.
 */
package com.altatec.rushhour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRushHourActivity.class, qualifiers = "w800dp-h360dp-land-mdpi")
public class LaunchTest
{
    private Application app;

    @Before
    public void setUp() throws Exception
    {
        // The shadow's call list is static, so it is cleared for each test.
        ShadowRushHourActivity.calls.clear();
        app = RuntimeEnvironment.getApplication();
        Device.prepare(app);
        Device.deliverExpansionFiles(app);
    }

    private ActivityController<RushHourActivity> launchAndLoad() throws Exception
    {
        // Cleared again per launch because one test launches twice and checks calls after the
        // second.
        ShadowRushHourActivity.calls.clear();
        ActivityController<RushHourActivity> controller = Robolectric.buildActivity(RushHourActivity.class).setup();
        // Waits for the loading thread, so extraction, log handover and NativeInit are done before
        // any assert.
        Device.awaitNativeInit();
        return controller;
    }

    private static void completeVideo(RushHourActivity activity)
    {
        shadowOf((VideoView) activity.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        // Completion posts the switch to the game view; idle runs it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(File file) throws Exception
    {
        // Decoded in the platform default charset; the files read here hold plain ASCII.
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void launchExtractsOnceFramesTheGameAndReachesItsLifecycle() throws Exception
    {
        // A log left in gameLogs before launch must be moved into DAS's log by the launch.
        File gameLogs = new File(app.getExternalCacheDir(), "gameLogs");
        gameLogs.mkdirs();
        FileWriter gameLog = new FileWriter(new File(gameLogs, "race.log"));
        gameLog.write("lap 3 finished");
        gameLog.close();

        ActivityController<RushHourActivity> controller = launchAndLoad();
        RushHourActivity activity = controller.get();
        VideoView video = activity.findViewById(R.id.videoView);
        // The first launch plays the intro straight out of the extracted expansion through the zip
        // content provider.
        assertEquals("content://com.altatec.rushhour.provider.ZipFileContentProvider/res/raw/anki_intro_video.mp4",
                shadowOf(video).getVideoURIString());

        File expansion = activity.getExternalFilesDir(RushHourActivity.EXPANSION_DIR);
        assertTrue(Arrays.equals(Device.INTRO_VIDEO, Files.readAllBytes(new File(expansion, "res/raw/anki_intro_video.mp4").toPath())));
        // The version file holds the version code and a newline; expansionVersionFileMatches
        // checks it in the next test.
        assertEquals("56\n", read(new File(expansion, "version")));
        assertTrue(ShadowRushHourActivity.calls.contains("NativeInit"));

        // The game log was handed to DAS and removed
        assertFalse(new File(gameLogs, "race.log").exists());
        assertTrue(read(new File(app.getExternalCacheDir(), "DASLogs/das.log")).contains("lap 3 finished"));

        // The game view appears once the splash video completes, framed at 16:9 (800x360 is pillar-boxed)
        completeVideo(activity);
        LinearLayout root = activity.findViewById(R.id.root);
        FrameLayout frame = (FrameLayout) root.getChildAt(0);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) frame.getLayoutParams();
        // Worked: 360 high at 16:9 is 360 × 16 / 9 = 640 wide, and (800 − 640) / 2 = 80 goes on
        // the left, the same value as the static X offset.
        assertEquals(640, params.width);
        assertEquals(360, params.height);
        assertEquals(80, params.leftMargin);
        assertEquals(80, RushHourActivity.getXOffset());
        assertSame(ReflectionHelpers.getField(activity, "mUnityPlayer"), frame.getChildAt(0));

        ShadowRushHourActivity.calls.clear();
        // Each lifecycle step yields exactly one native call, in the same order as the steps.
        controller.pause().resume().pause().stop().destroy();
        assertEquals(Arrays.asList("NativeOnPause", "NativeOnResume", "NativeOnPause", "NativeOnStop", "NativeOnDestroy"),
                ShadowRushHourActivity.calls);

        // A second launch of the same version plays the short video and does not extract again
        File marker = new File(expansion, "marker");
        // Only the test creates this file; its survival, together with the short video, shows the
        // second launch of a matching version skipped extraction.
        assertTrue(marker.createNewFile());
        RushHourActivity second = launchAndLoad().get();
        assertEquals("android.resource://com.altatec.rushhour/" + R.raw.microsoft_video,
                shadowOf((VideoView) second.findViewById(R.id.videoView)).getVideoURIString());
        assertTrue(marker.exists());
    }

    @Test
    public void rulesTheLaunchRestsOn() throws Exception
    {
        // Letter-boxing: at 640x400 the game is 640x360 with 20 above and below
        RuntimeEnvironment.setQualifiers("w640dp-h400dp-land-mdpi");
        RushHourActivity activity = launchAndLoad().get();
        // The video ends as the loading thread finishes: both calls find both flags set, one switch is made
        ReflectionHelpers.setField(activity, "mLaunchVideoCompleted", true);
        // transitionToUnity is called from a plain thread, as the loading thread would call it,
        // with the video flag already set.
        Thread loading = new Thread(() -> ReflectionHelpers.callInstanceMethod(activity, "transitionToUnity"));
        loading.start();
        loading.join();
        completeVideo(activity);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((LinearLayout) activity.findViewById(R.id.root)).getChildAt(0).getLayoutParams();
        assertEquals(360, params.height);
        // Worked: 640 wide at 16:9 is 360 high, and (400 − 360) / 2 = 20 above, which is also the
        // static Y offset.
        assertEquals(20, params.topMargin);
        assertEquals(20, RushHourActivity.getYOffset());

        // unpackZip skips entries that resolve outside the target and fails on a file without its folder
        File target = new File(app.getCacheDir(), "unpack");
        target.mkdirs();
        // ../escaped would land in the cache dir itself; it is skipped, the next entry is still
        // written and the call succeeds.
        assertTrue(unpack(activity, target, "../escaped", "inside"));
        assertFalse(new File(app.getCacheDir(), "escaped").exists());
        assertTrue(new File(target, "inside").exists());
        // An entry inside a folder that has no entry of its own makes the whole unpack return
        // false.
        assertFalse(unpack(activity, target, "missing/file"));

        // The version file must hold this version code
        File version = new File(activity.getExternalFilesDir(RushHourActivity.EXPANSION_DIR), "version");
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(activity, "expansionVersionFileMatches"));
        FileWriter writer = new FileWriter(version);
        writer.write("55\n");
        writer.close();
        // Another version code, 55 here, is a mismatch, and so is a missing file.
        assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(activity, "expansionVersionFileMatches"));
        version.delete();
        assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(activity, "expansionVersionFileMatches"));

        // An obb of another size is deleted and counts as absent
        File patch = new File(Device.obbDir(app), "patch.56.com.altatec.rushhour.obb");
        // The expected size of 1 byte differs from the file's real size, so the call deletes the
        // file and returns null.
        assertNull(ReflectionHelpers.callInstanceMethod(activity, "getExternalObbFile",
                ClassParameter.from(String.class, patch.getName()), ClassParameter.from(long.class, 1L)));
        assertFalse(patch.exists());
    }

    private static boolean unpack(RushHourActivity activity, File target, String... files) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (String file : files)
        {
            zip.putNextEntry(new ZipEntry(file));
            zip.write(1);
            zip.closeEntry();
        }
        zip.close();
        return ReflectionHelpers.<Boolean>callInstanceMethod(activity, "unpackZip",
                ClassParameter.from(String.class, target.getAbsolutePath()),
                ClassParameter.from(java.io.InputStream.class, new ByteArrayInputStream(bytes.toByteArray())));
    }
}

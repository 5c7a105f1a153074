/*
 * Drives RushHourActivity's download screen directly through its downloader-client callbacks,
 * after a launch with an empty obb folder. The @Before launch registers a real
 * APKExpansionDownloaderService binder, builds and resumes the activity, and drains the main
 * looper. Each test then calls onDownloadStateChanged, onDownloadProgress or onServiceConnected
 * itself, as the service would, and reads views back by id. The last test delivers the expansion
 * files and reports completion. It then checks that the intro video is streamed out of the main
 * zip through the content provider.
 */
package com.altatec.rushhour;

import static com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller.*;
import static com.google.android.vending.expansion.downloader.IDownloaderClient.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A launch without expansion files: the download screen; and the intro video served from the expansion zip. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRushHourActivity.class)
public class ExpansionDownloadTest
{
    /**
     * Names the zip entry that Device.deliverExpansionFiles writes into the main expansion file.
     */
    private static final String INTRO_URI = "content://com.altatec.rushhour.provider.ZipFileContentProvider/res/raw/anki_intro_video.mp4";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<RushHourActivity> controller;
    private RushHourActivity activity;

    /** A new user's launch: nothing in the obb folder; Robolectric is given the service's binder. */
    @Before
    public void launchWithoutExpansionFiles()
    {
        Device.prepare(app);
        Intent bind = new Intent(app, APKExpansionDownloaderService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(APKExpansionDownloaderService.class, bind).create().get().onBind(bind));
        controller = Robolectric.buildActivity(RushHourActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        // Runs posted work, so the service start and the binding callbacks have happened before
        // each test body starts.
        idle();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id)
    {
        // Button extends TextView, so the pause button's label can be read through this helper
        // too.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id)
    {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void serviceStartsConnectsAndItsLicenceRefusalReachesTheScreen()
    {
        // The download service was started with a PendingIntent extra, and one connection is bound
        // to it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(APKExpansionDownloaderService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT) instanceof PendingIntent);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // Under Robolectric the service's licence check refuses, and the status line shows that
        // failure state.
        assertEquals(activity.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed),
                text(R.id.statusText));

        // Pausing and stopping releases the binding, so one connection is now recorded as unbound.
        controller.pause().stop();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    private void assertState(int state, int dashboard, int cellMessage, String button, boolean indeterminate)
    {
        // Each call builds on the state left by the one before, so the list below runs as one
        // sequence on the same screen.
        activity.onDownloadStateChanged(state);
        assertEquals(dashboard, visibility(R.id.downloaderDashboard));
        assertEquals(cellMessage, visibility(R.id.approveCellular));
        assertEquals(button, text(R.id.pauseButton));
        assertEquals(indeterminate, ((ProgressBar) activity.findViewById(R.id.progressBar)).isIndeterminate());
    }

    /** Behind the licence: the states and progress a granted download reports, as the service would. */
    @Test
    public void statesSetDashboardCellularMessageAndButtonAndProgressShowsFigures()
    {
        // The dashboard is hidden only for the fetch failure and for the cellular permission
        // pause, where approveCellular shows instead. Paused and failed states switch the button
        // to Resume. The bar spins while connecting, idle or without a network, and shows a figure
        // while downloading, roaming or after the fetch failure.
        assertState(STATE_CONNECTING, View.VISIBLE, View.GONE, "Pause", true);
        assertState(STATE_FAILED_FETCHING_URL, View.GONE, View.GONE, "Resume", false);
        assertState(STATE_PAUSED_NEED_CELLULAR_PERMISSION, View.GONE, View.VISIBLE, "Resume", false);
        assertState(STATE_PAUSED_ROAMING, View.VISIBLE, View.GONE, "Resume", false);
        assertState(STATE_PAUSED_NETWORK_UNAVAILABLE, View.VISIBLE, View.GONE, "Resume", true);
        assertState(STATE_IDLE, View.VISIBLE, View.GONE, "Pause", true);
        assertState(STATE_DOWNLOADING, View.VISIBLE, View.GONE, "Pause", false);
        assertEquals(activity.getString(com.google.android.vending.expansion.downloader.R.string.state_downloading),
                text(R.id.statusText));

        // A total of 85252079 bytes with 42626039 done, 3723000 ms left and 512.5 KB/s.
        activity.onDownloadProgress(new DownloadProgressInfo(85252079, 42626039, 3723000, 512.5f));
        // 42626039 is one byte short of half, which is 49.999...%, and the screen shows 49, so the
        // percentage is truncated.
        assertEquals("49%", text(R.id.progressAsPercentage));
        // Bytes divided by 1048576: 40.65 MB and 81.30 MB.
        assertEquals("40.65MB / 81.30MB", text(R.id.progressAsFraction));
        assertEquals("512.50 KB/s", text(R.id.progressAverageSpeed));
        // 3723000 ms is 3723 seconds, which is one hour, two minutes and three seconds.
        assertEquals("Time remaining: 1:02:03", text(R.id.progressTimeRemaining));
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        // Both bar values are the byte counts divided by 256 and truncated: 85252079 / 256 =
        // 333015.9 and 42626039 / 256 = 166507.96.
        assertEquals(333015, bar.getMax());
        assertEquals(166507, bar.getProgress());
    }

    @Test
    public void buttonsSendPauseContinueAndCellularFlagToServiceAndOpenWifiSettings()
    {
        List<String> sent = new ArrayList<>();
        // The handler stands in for the service's messenger and records each message as what:arg1.
        // It runs on the main looper, so nothing is recorded until idle.
        activity.onServiceConnected(new Messenger(new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                sent.add(msg.what + ":" + msg.arg1);
            }
        }));
        // Downloading puts the button in its Pause form, so the first click pauses.
        activity.onDownloadStateChanged(STATE_DOWNLOADING);
        Button pause = activity.findViewById(R.id.pauseButton);
        pause.performClick();
        assertEquals("Resume", pause.getText().toString());
        pause.performClick();
        assertEquals("Pause", pause.getText().toString());

        // A state that needs cellular permission shows approveCellular along with its
        // resumeOverCellular button.
        activity.onDownloadStateChanged(STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION);
        activity.findViewById(R.id.resumeOverCellular).performClick();
        // The click hides the message at once, while its messages to the service are only queued.
        assertEquals(View.GONE, visibility(R.id.approveCellular));
        idle();
        // Connecting sends MSG_CLIENT_UPDATED first. The two clicks then pause and continue, and
        // the cellular approval sets FLAGS_DOWNLOAD_OVER_CELLULAR before continuing again.
        assertEquals(Arrays.asList(MSG_CLIENT_UPDATED + ":0", MSG_REQUEST_PAUSE_DOWNLOAD + ":0",
                MSG_REQUEST_CONTINUE_DOWNLOAD + ":0", MSG_SET_DOWNLOAD_FLAGS + ":" + IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR,
                MSG_REQUEST_CONTINUE_DOWNLOAD + ":0"), sent);

        activity.findViewById(R.id.wifiSettingsButton).performClick();
        // The Wi-Fi button opens the system's Wi-Fi settings instead of messaging the service.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** STATE_COMPLETED: the files are in place; the app loads, a first launch plays the intro from the zip, then the game shows. */
    @Test
    public void completedLoadsAppAndIntroVideoIsServedFromExpansionZip() throws Exception
    {
        // The files are delivered only now, where a finished download would leave them.
        Device.deliverExpansionFiles(app);
        // Clearing makes awaitNativeInit wait for the NativeInit this completion triggers, not one
        // left over from an earlier test.
        ShadowRushHourActivity.calls.clear();
        activity.onDownloadStateChanged(STATE_COMPLETED);
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoView));
        // The video view is given the provider URI, so the intro is read out of the zip instead of
        // an extracted file.
        assertEquals(INTRO_URI, video.getVideoURIString());
        // START means playback was requested; Robolectric plays nothing.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        Device.awaitNativeInit();
        assertTrue(ShadowRushHourActivity.calls.contains("NativeInit"));
        // Ending the video by hand lets the activity move on, and the lookup of root confirms that
        // its layout is in place.
        video.getOnCompletionListener().onCompletion(null);
        idle();
        assertNotNull(activity.findViewById(R.id.root));

        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(INTRO_URI)))
        {
            // Reading through the ContentResolver returns exactly the bytes that writeZip stored
            // for the entry.
            assertArrayEquals(Device.INTRO_VIDEO, in.readAllBytes());
        }
        // An entry name that is not in the zip makes the provider fail with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver()
                .openInputStream(Uri.parse(INTRO_URI.replace("anki_intro_video", "missing"))));
    }
}

/*
 * Sets up what a real handset would provide before RushHourActivity is launched under Robolectric,
 * and gives tests ways to wait for the game and capture the screen. A test calls prepare first,
 * optionally deliverExpansionFiles to fill obbDir, and then launches the activity. awaitNativeInit
 * polls ShadowRushHourActivity.calls, which the loading thread fills, and then drains the main
 * looper. writeZip builds the files that deliverExpansionFiles places, and screenshot writes PNGs
 * under target/screens relative to the working directory.
 */
package com.altatec.rushhour;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.altatec.bluetooth.le.LeService;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The host's part of a launch under Robolectric: a new process, the permissions the user grants,
 * the battery's sticky broadcast, the expansion files the store delivers to the obb folder, and
 * screenshots.
 */
public class Device
{
    /**
     * A fixed name, unlike the patch file, whose name is built from the package at run time.
     */
    public static final String MAIN_OBB = "main.56.com.anki.drive.obb";
    /**
     * The lengths writeZip pads each file to. The main size matches the download total used in
     * ExpansionDownloadTest's progress check.
     */
    public static final long MAIN_OBB_SIZE = 85252079;
    public static final long PATCH_OBB_SIZE = 31482168;
    /**
     * The content of every non-folder entry. ExpansionDownloadTest compares the bytes served for
     * the intro video against these. The text is ASCII, so any common default charset gives the
     * same bytes.
     */
    public static final byte[] INTRO_VIDEO = "intro video".getBytes();

    public static void prepare(Application app)
    {
        // Each launch is a new process, with no LeService left from an earlier one.
        ReflectionHelpers.setStaticField(LeService.class, "sInstance", null);
        // The permissions are granted at application level, so the activity's runtime permission
        // checks pass without a dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The broadcast is sticky, so any later registration for ACTION_BATTERY_CHANGED, including
        // registerReceiver with a null receiver, receives it at once. It reports level 80 of scale
        // 100, which is 80 percent, while discharging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    public static File obbDir(Application app)
    {
        // The per-package expansion folder on shared storage. The launch tests print its listing.
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
    }

    /** Writes the main and patch expansion zips at the sizes the store delivers, zero padded. */
    public static void deliverExpansionFiles(Application app) throws IOException
    {
        File dir = obbDir(app);
        // The return value is ignored, so an existing folder is fine. FileOutputStream truncates,
        // so a second delivery overwrites the files.
        dir.mkdirs();
        // The file entry's path is the path named by the intro video URI in ExpansionDownloadTest.
        // Its folder entries come before it.
        writeZip(new File(dir, MAIN_OBB), MAIN_OBB_SIZE, "res/", "res/raw/", "res/raw/anki_intro_video.mp4");
        // The patch file holds a single folder entry and no file.
        writeZip(new File(dir, "patch.56." + app.getPackageName() + ".obb"), PATCH_OBB_SIZE, "patch/");
    }

    /** Entries ending in '/' are folders; the others hold INTRO_VIDEO's bytes. */
    public static void writeZip(File file, long size, String... entries) throws IOException
    {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        for (String entry : entries)
        {
            zip.putNextEntry(new ZipEntry(entry));
            if (!entry.endsWith("/"))
            {
                zip.write(INTRO_VIDEO);
            }
            zip.closeEntry();
        }
        // Closing writes the zip's central directory. Padding has to wait until the stream is
        // closed so that it follows every byte of the zip.
        zip.close();
        if (size > 0)
        {
            RandomAccessFile padded = new RandomAccessFile(file, "rw");
            // setLength makes the file exactly size bytes long. A size below the zip's own length
            // would cut the zip short, and a size of 0 or less skips this block and leaves the
            // file at its zip length.
            padded.setLength(size);
            padded.close();
        }
    }

    /** Runs the main looper until the game has been initialised from the loading thread. */
    public static void awaitNativeInit() throws InterruptedException
    {
        // Polls every 10 ms for at most 500 rounds, about five seconds. After that it carries on
        // even if NativeInit never arrived, and the caller's own check decides the outcome.
        for (int i = 0; i < 500 && !ShadowRushHourActivity.calls.contains("NativeInit"); i++)
        {
            Thread.sleep(10);
        }
        // Gives the loading thread 50 ms more after the call is seen, then runs everything queued
        // on the main looper.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws what the activity shows into a PNG under target/screens. */
    public static File screenshot(Activity activity, String name) throws IOException
    {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, which a view not yet laid out reports, so
        // each dimension is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        // Creates target/screens the first time a screenshot is taken.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("  screenshot: " + file.getPath());
        return file;
    }
}

// Stand-in for APEZProvider of Google Play's expansion zip library: a content provider that serves
// files stored in the app's expansion zip files.
package com.android.vending.expansion.zipfile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class APEZProvider extends ContentProvider
{
    /** The authority this provider is registered under. */
    public abstract String getAuthority();

    @Override
    public boolean onCreate()
    {
        return true;
    }

    /**
     * Opens the entry named by the URI's path (content://authority/res/raw/a.mp4 names
     * res/raw/a.mp4) in the *.obb zip files of Android/obb/<package>/ on external storage. Patch
     * files are searched before main files, so a patch entry wins. The entry is copied to a
     * cache file, which is opened and then removed.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        String entryName = uri.getPath().substring(1);
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + getContext().getPackageName());
        File[] obbFiles = obbDir.listFiles();
        if (obbFiles == null)
        {
            obbFiles = new File[0];
        }
        // "patch.*" sorts before "main.*"
        Arrays.sort(obbFiles, (a, b) -> b.getName().compareTo(a.getName()));

        for (File obbFile : obbFiles)
        {
            if (!obbFile.getName().endsWith(".obb"))
            {
                continue;
            }
            // Read in order from the start, so a zip followed by padding is read as well.
            try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(obbFile))))
            {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null)
                {
                    if (entry.getName().equals(entryName))
                    {
                        return copyEntry(zip);
                    }
                }
            }
            catch (IOException e)
            {
                throw new FileNotFoundException(obbFile + ": " + e);
            }
        }
        throw new FileNotFoundException(entryName + " is in no expansion file");
    }

    private ParcelFileDescriptor copyEntry(InputStream in) throws IOException
    {
        File copy = File.createTempFile("apez", null, getContext().getCacheDir());
        try (OutputStream out = new FileOutputStream(copy))
        {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
        }
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
        copy.delete();
        return fd;
    }

    /**
     * query always gives null in this stub, unlike the library's APEZProvider, which returns a
     * cursor describing the zip entries found under the requested path.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    /**
     * getType always gives null here, while the library's APEZProvider reports the type
     * "vnd.android.cursor.item/asset" for its files.
     */
    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}

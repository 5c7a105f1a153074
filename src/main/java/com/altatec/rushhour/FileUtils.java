/*
 * Deletes a file or a whole directory tree, working depth first.
 */
package com.altatec.rushhour;

import java.io.File;

public class FileUtils
{
    /**
     * Deletes a file, or a directory with everything below it.
     */
    public static void deleteRecursive(File fileOrDirectory)
    {
        // listFiles returns null for a plain file, or when the directory cannot be read, so the
        // call goes straight to the delete below.
        File[] children = fileOrDirectory.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                deleteRecursive(child);
            }
        }
        // Children go first because File.delete fails on a non-empty directory. The boolean result
        // is ignored, so a failed delete goes unreported.
        fileOrDirectory.delete();
    }
}

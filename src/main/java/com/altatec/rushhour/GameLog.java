/*
 * Reads every plain file in the game's log folder and sends its whole text to DAS as an event
 * named after the file. Each file is deleted only after its event call returns.
 */
package com.altatec.rushhour;

import com.altatec.daslib.DAS;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Log files the game leaves behind in its log folder.
 */
public class GameLog
{
    /**
     * Hands each game log file in the folder to DAS and removes it once handed on. A file that
     * cannot be read stays for the next launch.
     */
    public static void uploadGameLogs(String dir)
    {
        File[] logFiles = new File(dir).listFiles();
        // A folder that is missing, or is not a directory, gives null, and then there is nothing
        // to send.
        if (logFiles == null)
        {
            return;
        }

        for (File logFile : logFiles)
        {
            // Subfolders are skipped and never searched.
            if (!logFile.isFile())
            {
                continue;
            }

            try
            {
                String log = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
                // The log goes in as the argument of a "%s" format, so a percent sign inside the
                // log is not read as a format directive. For example, a file named run1.txt
                // becomes the event GameLog.run1.txt.
                DAS.Event("GameLog." + logFile.getName(), "%s", log);
                logFile.delete();
            }
            catch (IOException e)
            {
                // The delete is skipped here, so the unreadable file stays in place.
                DAS.Warn("GameLog.ReadFailed", "%s", logFile.getName());
            }
        }
    }
}

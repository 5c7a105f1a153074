// Stand-in for DownloadProgressInfo of Google Play's expansion downloader library: how far a
// download has come.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
    /** Bytes in all files. */
    public long mOverallTotal;
    /** Bytes downloaded so far. */
    public long mOverallProgress;
    /** Milliseconds left. */
    public long mTimeRemaining;
    /** Kilobytes per second. */
    public float mCurrentSpeed;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed)
    {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}

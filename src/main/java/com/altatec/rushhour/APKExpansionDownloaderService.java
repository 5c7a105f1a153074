package com.altatec.rushhour;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * Downloads the expansion files from Google Play when they are not in place. The download
 * screen in RushHourActivity starts and binds it.
 */
public class APKExpansionDownloaderService extends DownloaderService
{
}

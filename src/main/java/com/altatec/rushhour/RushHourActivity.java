/*
 * Sets up the native game's inputs, then hands the screen to a Unity player view. onCreate reads
 * version data, builds a device ID, configures DAS analytics, push registration and crash
 * reporting, then either shows the expansion-file download screen or goes straight to loading.
 * Loading plays a splash video while a background thread unpacks the main obb archive and calls
 * NativeInit. The video's completion listener and that thread each set a flag, and
 * transitionToUnity swaps in a 16:9 Unity layout once both are set. Lifecycle callbacks reach
 * native code only after NativeInit, and public methods expose preferences, push fields and screen
 * offsets.
 */
package com.altatec.rushhour;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.altatec.daslib.DAS;
import com.altatec.hockeyappandroid.NativeCrashManager;
import com.altatec.utils.DeviceUtils;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.pushio.manager.PushIOManager;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Scanner;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

/**
 * Implementing IDownloaderClient lets the expansion downloader service call back into
 * onServiceConnected, onDownloadStateChanged and onDownloadProgress while the download screen is
 * showing.
 */
public class RushHourActivity extends UnityPlayerNativeActivity implements IDownloaderClient
{

	/**
	 * Assigned in onCreate; the static requestWifiName depends on it, so that method works only
	 * after an instance has been created.
	 */
	static private Context sContext;

	private static final String TAG = "dasJava";

    static
    {
        try {
            // The libraries load in this fixed order while the class initializes. If any is
            // missing, the error is logged and the class fails to load.
            System.loadLibrary("c++_shared");
            System.loadLibrary("fmodex");
            System.loadLibrary("fmodevent");
            System.loadLibrary("das_shared");
            System.loadLibrary("rushhour");
        }
        catch( UnsatisfiedLinkError e) {
            String stackTrace = Log.getStackTraceString(e);
            Log.e(TAG, stackTrace);
            try {
                // DAS lives in a native library that may not have loaded yet when this runs, so
                // any exception from the report is caught and only logged.
                DAS.Error("DriveActivity.UnsatisfiedLinkError", "%s", stackTrace);
            }
            catch (Exception e1)
            {
                Log.e(TAG, "DAS not available");
            }
            // Rethrowing makes class initialization fail instead of letting the activity run with
            // native methods that are not bound.
            throw e;
        }
    }

    // Constants
	private static final String DAS_CONFIG_FILE_NAME = "DASConfig.json";
    /**
     * The PUSH_IO keys name shared-preference entries that the push getters near the end of this
     * class read and clearPushNotification removes.
     */
    private static final String PUSH_IO_MESSAGE_KEY = "alert";
    private static final String PUSH_IO_TITLE_KEY = "NDAlertTitleKey";
    private static final String PUSH_IO_DISMISS_KEY = "NDAlertDismissKey";
    private static final String PUSH_IO_ACTION_KEY = "NDAlertActionKey";
    private static final String PUSH_IO_TRIGGER_KEY = "NDTriggerKey";
    private static final String PUSH_IO_TRIGGER_SECTION_KEY = "section";
    private static final String PUSH_IO_UPGRADE_POINTS_KEY = "upgradePoints";
    /**
     * Set to true the first time splashPlayer picks the intro video, so every later launch plays
     * the short video instead.
     */
    private static final String ANIMATIC_SHOWN_KEY = "AnkiAnimaticShown";
    private static final String PUSH_IO_ACTION_KEY_DEFAULT_VALUE = "take me!";
    private static final String PUSH_IO_DISMISS_KEY_DEFAULT_VALUE = "OK";
    public static final String PUSH_IO_ENABLED = "PUSH.IO.Enabled";
    public static final String PUSH_IO_HAS_UNPROCESSED_PUSH_KEY = "HasUnprocessedPush";

    // HockeyApp app identifier
    private static final String HOCKEYAPP_APP_ID = "YOUR_HOCKEYAPP_APP_ID";

	// DAS keys for storing/retrieving related device/game data in preferences
	private static final String DAS_GAME_ID_KEY = "DASGameID";
	/**
	 * onResume writes the current APP_RUN_ID here, so at the next launch getCrashDescriptionJSON
	 * still reads the run that came before.
	 */
	private static final String DAS_APP_RUN_KEY = "DASAppRunID";

    /**
     * Name of a file inside the expansion directory that holds the APP_VERSION_CODE of the last
     * successful unpack. expansionVersionFileMatches compares against it.
     */
    private final static String EXPANSION_VERSION_FILE_NAME = "version";

    /**
     * Set on the loading thread right after NativeInit returns. Every Native* lifecycle call
     * checks it, so native code never gets pause, resume, start, stop or destroy before it is
     * initialized.
     */
    private boolean mIsAppStarted = false;
    /**
     * The splash video listener sets this and the loading thread sets mThreadCompleted.
     * transitionToUnity needs both before it acts.
     */
    private boolean mLaunchVideoCompleted;
    private boolean mThreadCompleted;
    /**
     * Keeps transitionToUnity from posting the layout swap twice when both of its callers see both
     * flags set.
     */
    private boolean mTransitionPosted;

    // Primary extracted resources directory
    public final static String EXPANSION_DIR = "expansion";
    public final static String EXPANSION_RES_DIR = EXPANSION_DIR + "/res";
    public final static String EXPANSION_ASSETS_DIR = EXPANSION_DIR + "/assets";

    // Legacy resources directory, removed at startup if present
    private final static String OLD_RESOURCES_DIR = "resources";

    // Log files uploaded from the game
    private final static String GAME_LOGS_DIR = "gameLogs";
    
    // Vehicle Controller
    private VehicleController mVehicleController;

	// WiFi Multiplayer Controller
    private WifiMultiplayerController mWifiMultiplayerController;

    // Vehicle API integration
	public native void NativeInit(VehicleController vehicleController, WifiMultiplayerController wifiMultiplayerController, String filesDir, String cacheDir, String extFileDir, String intFileDir);
	public native void NativeOnStart();
	public native void NativeOnResume();
	public native void NativeOnStop();
	public native void NativeOnPause();
    public native void NativeOnDestroy();

	/**
	 * A new random ID on every onCreate. It is sent to DAS, stored in preferences and used in
	 * crash descriptions.
	 */
	public static UUID APP_RUN_ID = null;
	public static String DEVICE_ID = null;
	public static String APP_VERSION_NAME = null;
	/**
	 * Stays 1 until loadFromContext reads the package's versionCode. It names the patch obb file
	 * and is written to the expansion version file.
	 */
	public static int APP_VERSION_CODE = 1;

	/**
	 * Built in onCreate before onResume overwrites the stored run and game IDs, so it describes
	 * the previous run for native crash dumps.
	 */
	public static String DESCRIPTION_FOR_LAST_CRASH = null;

    private VideoView mSplashVideoView;
    private Thread mLoadingThread;
    private LinearLayout mRootLayout;

    /**
     * 16/9 is about 1.778. transitionToUnity fits the Unity view to this ratio.
     */
    private static final float DESIRED_ASPECT_RATIO = 16.0f/9.0f;

    /**
     * Margins in pixels that transitionToUnity adds on each side of the Unity view. Each call sets
     * only one of the two, and the other keeps its earlier value (0 at first).
     */
    public static int X_OFFSET = 0;
    public static int Y_OFFSET = 0;
    
    /**
     * Initial UI
     */
    private View mDashboard;
    private View mCellMessage;

    private Button mPauseButton;
    private Button mWiFiSettingsButton;

    /**
     * Status UI
     */
    private ProgressBar mPB;
    private TextView mStatusText;
    private TextView mProgressFraction;
    private TextView mProgressPercent;
    private TextView mAverageSpeed;
    private TextView mTimeRemaining;

    /**
     * Activity State
     */
    private int mState;
    /**
     * Mirrors what the pause button shows: true means the button reads "resume" and the next click
     * asks the service to continue.
     */
    private boolean mStatePaused;

    /**
     * Null until onServiceConnected runs, and the button handlers call through it.
     */
    private IDownloaderService mRemoteService;

    /**
     * Created only by initializeDownloadUI. It stays null when no download is needed, so onStart
     * and onStop then skip connect and disconnect.
     */
    private IStub mDownloaderClientStub;

    private void setState(int newState)
    {
        // The status text changes only when the state code actually differs from the last one
        // seen.
        if (mState != newState)
        {
            mState = newState;
            mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        }
    }

    private void setButtonPausedState(boolean paused)
    {
        mStatePaused = paused;
        // The label shows the action the next click will take, so paused shows "resume".
        int stringResourceID = paused ? R.string.text_button_resume :
                R.string.text_button_pause;
        mPauseButton.setText(stringResourceID);
    }

    /**
     * Sets up the expansion file download UI and its button handlers.
     */
    private void initializeDownloadUI()
    {
        // initializeDownloadUI is called from onCreate, so the stub exists before onStart, which
        // then makes the first connect call.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, APKExpansionDownloaderService.class);
        setContentView(R.layout.expansion_apk_downloader);
        mPB = (ProgressBar) findViewById(R.id.progressBar);
        mStatusText = (TextView) findViewById(R.id.statusText);
        mProgressFraction = (TextView) findViewById(R.id.progressAsFraction);
        mProgressPercent = (TextView) findViewById(R.id.progressAsPercentage);
        mAverageSpeed = (TextView) findViewById(R.id.progressAverageSpeed);
        mTimeRemaining = (TextView) findViewById(R.id.progressTimeRemaining);
        mDashboard = findViewById(R.id.downloaderDashboard);
        mCellMessage = findViewById(R.id.approveCellular);
        mPauseButton = (Button) findViewById(R.id.pauseButton);
        mWiFiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);

        mPauseButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The request matches the current label, then the flag and label are flipped to
                // the other state.
                if (mStatePaused)
                {
                    mRemoteService.requestContinueDownload();
                }
                else
                {
                    mRemoteService.requestPauseDownload();
                }
                setButtonPausedState(!mStatePaused);
            }
        });

        mWiFiSettingsButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        Button resumeOnCell = (Button) findViewById(R.id.resumeOverCellular);
        resumeOnCell.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Allows cellular data and resumes in one step, then hides the prompt, because
                // onDownloadStateChanged shows it only for the states that need cellular
                // permission.
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                mRemoteService.requestContinueDownload();
                mCellMessage.setVisibility(View.GONE);
            }
        });



    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs first because APP_VERSION_NAME and APP_VERSION_CODE feed the DAS globals, the obb
        // file names and the expansion version checks later in this method.
        loadFromContext(this);

        // Keep screen from sleeping
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Initialize flags and layout
        mThreadCompleted = false;
        mLaunchVideoCompleted = false;
        // The splash layout is shown first; the download screen may replace it below, and
        // onDownloadStateChanged restores it once the download completes.
        sContext = this;
        setContentView(R.layout.splash_video_layout);

        mSplashVideoView = (VideoView)findViewById( R.id.videoView );

        // The thread is only built here. startLoadingApp starts it, so unpacking and NativeInit
        // begin after the splash video and the UnityPlayer are set up.
        mLoadingThread = new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                // This block gets executed on a separate thread so that the
                // blocking directory/file work stays off the main thread.

                // Make sure required directories are setup
                createDirectories();

                // Extract expansion files to storage
                extractExpansionFiles();

                // The controllers are assigned further down in onCreate, but they are still set in
                // time: the thread starts only through checkARTAndLoadApp, which runs after they
                // are created.
                RushHourActivity.this.NativeInit(mVehicleController, mWifiMultiplayerController, getExternalFilesDir(null).getAbsolutePath(), getExternalCacheDir().getAbsolutePath(), Environment.getExternalStorageDirectory().getAbsolutePath(), getFilesDir().getAbsolutePath());

                mIsAppStarted = true;

                // This thread and the video completion listener each set their own flag and call
                // transitionToUnity. Only the first call that finds both flags set switches the layout.
                mThreadCompleted = true; // flag that thread has completed
                transitionToUnity(); // If video has already completed, continue with transition
            }
        });


		// The run ID and device ID must exist before setDASGlobals, which sends both as the
		// $apprun and $unit globals.
		APP_RUN_ID = UUID.randomUUID();
		DEVICE_ID = getDeviceID();

	    // DAS is configured and its globals are set before the first DAS.Event call, so every
	    // event carries them.
	    configureDAS();
	    setDASGlobals();

        DAS.Event("ApplicationVersion", "%s", getAppVersionNameForDAS());
	    DAS.Event("ApplicationLaunched", "%s", APP_RUN_ID.toString());
	    DAS.Event("Device.Model", "%s", getModel());
	    DAS.Event("Device.OSVersion", "%s-%s-%s", getSystemName(), getAndroidOsVersion(), getOsBuildVersion());
        DAS.Event("Device.ARTInUse", "%b", isUsingART());
	    DAS.Event("Device.FreeDiskSpace", "%s", getFreeDiskSpace());
	    DAS.Event("Device.TotalDiskSpace", "%s", getTotalDiskSpace());
	    DAS.Event("Device.BatteryLevel", "%s", getBatteryLevel());
	    DAS.Event("Device.BatteryState", "%s", getBatteryState());

        DAS.Event("Build.Device", "%s", Build.DEVICE);
        DAS.Event("Build.Manufacturer", "%s", Build.MANUFACTURER);
        DAS.Event("Build.Model", "%s", Build.MODEL);
        DAS.Event("Build.Product", "%s", Build.PRODUCT);
        DAS.Event("Build.Board", "%s", Build.BOARD);
        DAS.Event("Build.Brand", "%s", Build.BRAND);
        DAS.Event("Build.Hardware", "%s", Build.HARDWARE);
        
        String radioVersion = Build.getRadioVersion();
        // getRadioVersion can return null, and "unknown" keeps a string in the event.
        radioVersion = (radioVersion == null ? "unknown" : radioVersion);
        DAS.Event("Build.Radio", "%s", radioVersion);

	    PushIOManager pushIOManager = PushIOManager.getInstance(this);
	    // Registration is checked before the UUID is read, and the same UUID is then registered as
	    // the user ID.
	    pushIOManager.ensureRegistration();
        String pushIOUUID = PushIOManager.getInstance(this).getUUID();
        DAS.Event("PushIO.UUID", "%s", pushIOUUID);
        DAS.Event("PushIO.APIKey", "%s", PushIOManager.getInstance(this).getAPIKey());
        // Register the PushIO UUID as the user ID on every launch
        PushIOManager.getInstance(this).registerUserId(pushIOUUID);
        DAS.Event("PushIO.User.ID", "%s", PushIOManager.getInstance(this).getRegisteredUserId());

		// Instantiate and initialize the Vehicle Controller
		mVehicleController = new VehicleController(this);
		mVehicleController.onCreate();

		// Instantiate and initialize the Wifi Multiplayer Controller
		mWifiMultiplayerController = new WifiMultiplayerController(this);

		// Constants.loadFromContext runs before anything reads getSharedPrefs, because the
		// preferences file is named by Constants.APP_PACKAGE.
		Constants.loadFromContext(this);
        // Read before onResume clears the game ID and stores the new run ID, so the description
        // names the previous run, its last game and this device.
        DESCRIPTION_FOR_LAST_CRASH = getCrashDescriptionJSON();
        setUpBreakpad(Constants.FILES_PATH);
        NativeCrashManager.handleDumpFiles(this, HOCKEYAPP_APP_ID, DESCRIPTION_FOR_LAST_CRASH, RushHourActivity.DEVICE_ID);

        uploadGameLogs();

        // When the obb data is present, loading starts at once. Otherwise the downloader service
        // decides whether a download is needed.
        if (!expansionFilesDelivered())
        {
            try
            {
			/*
			* Create an intent identical to the one used to launch this activity,
			* so the download notification can bring the user back here.
			*/
                Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());
                Intent launchIntent = getIntent();
                // NEW_TASK with CLEAR_TOP, plus the copied action and categories, make the
                // notification reopen this activity instead of stacking a second one.
                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                if (launchIntent.getCategories() != null)
                {
                    for (String category : launchIntent.getCategories())
                    {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }

                // Build PendingIntent used to open this activity from Notification
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0,
                                intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
                // Request to start the download
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent,
                        APKExpansionDownloaderService.class);

                // Any result other than NO_DOWNLOAD_REQUIRED means the service is working, so the
                // progress screen replaces the splash layout.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
                {
                    // The DownloaderService has started downloading the files, show progress
                    initializeDownloadUI();
                }
                else
                {
                    // The downloader already holds the files, start loading the app
                    checkARTAndLoadApp();
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // In this case neither the download screen nor loading starts, and the splash
                // layout stays on screen.
                Log.e(TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        }
        else
        {
            // Expansion files are available, start loading the app
            checkARTAndLoadApp();
        }

    }

    @Override
    public void onLowMemory()
    {
        // The warning is reported only; no memory is released here.
        DAS.Warn("onLowMemory", "");
    }

    @Override
    public void onTrimMemory(int level)
    {
        // Only report levels below TRIM_MEMORY_UI_HIDDEN
        if (level < TRIM_MEMORY_UI_HIDDEN)
        {
            // TRIM_MEMORY_UI_HIDDEN is 20, so RUNNING_MODERATE (5), RUNNING_LOW (10) and
            // RUNNING_CRITICAL (15) are reported. UI_HIDDEN and the background levels are not.
            DAS.Warn("onTrimMemory", "%d", level);
        }
    }

	@Override
	protected void onDestroy( )
	{
		// Release all loaded Vehicle Controller resources
		mVehicleController.onDestroy();

        // NativeOnDestroy is skipped when NativeInit never ran, for example when the activity
        // closes during a download. DAS.Close runs in either case.
        if (mIsAppStarted)
        {
            NativeOnDestroy();
        }

		// Make sure we call DAS Close function on our Destroy
        DAS.Close();

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
        super.onPause();
        
        // The native pause is skipped until mIsAppStarted is set, while the vehicle controller is
        // always paused.
        if (mIsAppStarted)
        {
            NativeOnPause();
        }

		mVehicleController.onPause();
	}

	@Override
	protected void onResume()
	{
        super.onResume();
        
        if (mIsAppStarted)
        {
            NativeOnResume();
        }

		mVehicleController.onResume();
		// Crash reporting registers on every resume. Each report description is built by
		// getCrashDescriptionJSON from the stored preference values.
		checkForCrashes();

		// At start up, clear previous GameID from preferences and store new App Run
		// specific ID
		removePref(DAS_GAME_ID_KEY);
		storePref(DAS_APP_RUN_KEY, APP_RUN_ID.toString());

	}

	@Override
	protected void onStart()
	{
	    if (null != mDownloaderClientStub)
	    {
	        // The downloader stub connects before super.onStart, and onStop disconnects it before
	        // super.onStop.
	        mDownloaderClientStub.connect(this);
	    }

        super.onStart();
        
        if (mIsAppStarted)
        {
            NativeOnStart();
        }

		mVehicleController.onStart();

	}

	@Override
	protected void onStop()
	{
	    if (null != mDownloaderClientStub)
	    {
	        mDownloaderClientStub.disconnect(this);
	    }
        super.onStop();

        if (mIsAppStarted)
        {
            NativeOnStop();
        }

        mVehicleController.onStop();

	}

    @Override
    public void onServiceConnected(Messenger m)
    {
        // The proxy is built from the service's Messenger. The service is then given this client's
        // Messenger so it can send state and progress updates back.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState)
    {
        // The status text is updated first. The switch below then sets the dashboard, the cellular
        // prompt, the pause label and the progress bar mode.
        setState(newState);
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused;
        boolean indeterminate;
        switch (newState)
        {
            // When nothing is known about the download yet, the dashboard shows with an
            // indeterminate progress bar.
            case IDownloaderClient.STATE_IDLE:
                // STATE_IDLE means the service is listening, so it's
                // safe to start making calls via mRemoteService.
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                showDashboard = true;
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                paused = false;
                showDashboard = true;
                indeterminate = false;
                break;
            // Failures hide the dashboard and show the resume label.
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                paused = true;
                showDashboard = false;
                indeterminate = false;
                break;
            // Only these two states show the cellular prompt, whose button grants cellular
            // download and resumes.
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                showCellMessage = true;
                break;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = true;
                indeterminate = false;
                break;
            // The splash layout that the download UI replaced comes back, then loading starts and
            // the method returns before any download views are touched.
            case IDownloaderClient.STATE_COMPLETED:
                // setContentView replaces every view, so the video view must be looked up again
                // before splashPlayer uses it. Returning here skips the download views, which are
                // no longer shown.
                setContentView(R.layout.splash_video_layout);
                mSplashVideoView = (VideoView)findViewById( R.id.videoView );
                checkARTAndLoadApp();
                return;
            case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
            default:
                paused = true;
                indeterminate = true;
                showDashboard = true;
        }
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        // Visibility is set only when it differs from the current one, so repeated updates with
        // the same state change nothing.
        if (mDashboard.getVisibility() != newDashboardVisibility)
        {
            mDashboard.setVisibility(newDashboardVisibility);
        }
        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (mCellMessage.getVisibility() != cellMessageVisibility)
        {
            mCellMessage.setVisibility(cellMessageVisibility);
        }

        mPB.setIndeterminate(indeterminate);
        setButtonPausedState(paused);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        mAverageSpeed.setText(getString(R.string.kilobytes_per_second,
                Helpers.getSpeedString(progress.mCurrentSpeed)));
        mTimeRemaining.setText(getString(R.string.time_remaining,
                Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // Byte counts are divided by 256 so they fit the ProgressBar's int range. For example,
        // 1,000,000,000 bytes becomes a max of 3,906,250.
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));
        // The percentage uses whole-number long arithmetic: 250,000 of 1,000,000 bytes gives 25%.
        mProgressPercent.setText(Long.toString(progress.mOverallProgress
                * 100 /
                progress.mOverallTotal) + "%");
        mProgressFraction.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress,
                        progress.mOverallTotal));
    }

    private void checkARTAndLoadApp()
    {
        // Only an ART runtime on API 19 (KitKat) shows the warning dialog. Every other case loads
        // immediately.
        if (isUsingART() && isRunningKitKat())
        {
           showARTDialog();
        }
        else
        {
            startLoadingApp();
        }
    }
    
    private void startLoadingApp()
    {
        // Order: the splash video starts, the patch obb is copied out of the apk on the UI thread,
        // the UnityPlayer is created, and then the loading thread starts.
        splashPlayer();

        // Initialize the UnityPlayer and start loading
        extractPatchObbFile();
        
        // This must run before the loading thread can reach transitionToUnity, which attaches this
        // player's view.
        mUnityPlayer = new UnityPlayer(this);

        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
        {
            getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        mLoadingThread.start();

    }

    private void splashPlayer()
    {
        // Use the presence of a shared preference value to determine if the animatic animation has been
        // shown.
        Uri videoURI;

        // Once the key is set, the short packaged video plays.
        if (getSharedPrefs().getBoolean(ANIMATIC_SHOWN_KEY, false))
        {
            videoURI = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.microsoft_video);
            mSplashVideoView.setVideoURI(videoURI);
        }
        else // if shared preference is not yet set, then show the full intro video
        {
            // Look up the intro video among the packaged resources
            int intro_resid = getResources().getIdentifier(getPackageName() + ":raw/anki_intro_video", null, null);

            // getIdentifier returns 0 when no raw resource has this name, and the video is then
            // read through the content provider from the obb's res/raw path.
            if (0 != intro_resid)
            {
                // resid is used to verify the intro video is packaged with the activity, use it
                videoURI = Uri.parse("android.resource://" + getPackageName() + "/" + intro_resid);
            }
            else // if intro video cannot be located, then use the obb intro video
            {
                Uri CONTENT_URI = Uri.parse("content://com.altatec.rushhour.provider.ZipFileContentProvider");
                videoURI = Uri.parse(CONTENT_URI + "/res" + "/raw/anki_intro_video.mp4");
            }

            // remember that the intro video has been shown
            SharedPreferences.Editor prefs = getSharedPrefsEditor();
            // The flag is committed before playback begins, so a launch interrupted during the
            // intro still plays the short video next time.
            prefs.putBoolean(ANIMATIC_SHOWN_KEY, true);
            prefs.commit();
        }

        mSplashVideoView.setVideoURI(videoURI);

        mSplashVideoView.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                // The listener only sets its flag; transitionToUnity does nothing until the
                // loading thread has set mThreadCompleted as well.
                mLaunchVideoCompleted = true;
                transitionToUnity();
            }
        });

        mSplashVideoView.start();
    }

    private synchronized void transitionToUnity()
    {
        // Reached from the loading thread and from the video listener, so the view work is posted
        // to the UI thread, once: when both finish together, both calls may find both flags set.
        if( mLaunchVideoCompleted && mThreadCompleted && !mTransitionPosted)
        {
            // Setting this inside the synchronized check makes a second caller that arrives later
            // find it true and post nothing.
            mTransitionPosted = true;
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    RushHourActivity.this.setContentView(R.layout.rushhour_activity_layout); // contains UnityPlayer view

                    mRootLayout = (LinearLayout) findViewById(R.id.root);

                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    float width = metrics.widthPixels;
                    float height = metrics.heightPixels;
                    float aspectRatio = width/height;
                    FrameLayout fakeFullscreenFrameLayout = new FrameLayout(RushHourActivity.this);
                    LinearLayout.LayoutParams params;
                    // Wider screens are pillarboxed: 2880x1440 (ratio 2.0) gives width 2560 and
                    // xOffset 160. Narrower screens are letterboxed: 2048x1536 gives height 1152
                    // and yOffset 192. At exactly 16:9 the letterbox branch runs with an offset of
                    // 0.
                    if(aspectRatio > DESIRED_ASPECT_RATIO )
                    {
                        // This is to handle pillar boxing
                        int newWidth = (int)(height*DESIRED_ASPECT_RATIO);
                        params = new LinearLayout.LayoutParams( newWidth,(int)height);
                        int xOffset = Math.abs((int)width-newWidth)/2;
                        params.setMargins(xOffset, 0, xOffset, 0);
                        X_OFFSET = xOffset;
                    }
                    else
                    {                       
                        // This is to handle letterboxing
                        int newHeight = (int)(width/DESIRED_ASPECT_RATIO);
                        params = new LinearLayout.LayoutParams((int)width,newHeight);
                        int yOffset = Math.abs((int)height-newHeight)/2;
                        params.setMargins(0, yOffset, 0, yOffset);
                        Y_OFFSET = yOffset;
                    }

                    // Index 0 puts the framed area first in the root layout. Its margins center it
                    // along the axis where it falls short of the screen.
                    mRootLayout.addView(fakeFullscreenFrameLayout,0,params);

                    // The Unity view fills the framed area, so it keeps the 16:9 ratio on every
                    // screen.
                    fakeFullscreenFrameLayout.addView(
                            mUnityPlayer.getView(),
                            0,
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT
                            ));
                }
            });
        }
    }
    
    public void uploadGameLogs()
    {
        // Uses the same external-cache gameLogs directory that configureDAS passes to DAS and
        // createDirectories creates.
        GameLog.uploadGameLogs(new File(getExternalCacheDir(), GAME_LOGS_DIR).getAbsolutePath());
    }

	private SharedPreferences getSharedPrefs()
	{
		String appPackage = getAppPackage();
		// The preferences file is named by Constants.APP_PACKAGE, which Constants.loadFromContext
		// fills in onCreate, so reads must come after that call.
		return getApplicationContext().getSharedPreferences(appPackage, Context.MODE_PRIVATE);
	}

	private SharedPreferences.Editor getSharedPrefsEditor()
	{
		return getSharedPrefs().edit();
	}

	public void storePref(String key, String value)
	{
		SharedPreferences.Editor editor = getSharedPrefsEditor();
		editor.putString(key, value);
		// commit writes synchronously. A false result is only logged, and the caller does not
		// learn of it.
		boolean result = editor.commit();

		if (!result)
		{
			Log.d(TAG, String.format("storePref(key='%s', value='%s') failed", key, value));
		}
	}

	public void storeGameIDInPrefs(String gameID)
    {
        storePref(DAS_GAME_ID_KEY, gameID);
    }

	public void removeGameIDFromPrefs()
	{
		removePref(DAS_GAME_ID_KEY);
	}

	public String getPref(String key)
	{
		// Returns null for a missing key; getCrashDescriptionJSON checks for that.
		return getSharedPrefs().getString(key, null);
	}

	public void removePref(String key)
	{
		SharedPreferences.Editor editor = getSharedPrefsEditor();
		editor.remove(key);
		// Unlike storePref, the commit result is not checked here.
		editor.commit();
	}

	private String getCrashDescriptionJSON()
	{
		// Builds a small JSON object in insertion order, with apprun and game only when stored and
		// non-empty and device always present. Example: {, "apprun": "…",, "device": "…", } on
		// separate lines.
		String jsonDescription = new String();

		LinkedHashMap<String, String> kv = new LinkedHashMap<String, String>();

		// Get values that we will include in our description dictionary
		// APP RUN - The same value we send to DAS as apprun
		// GAME ID - The most recent game we were in (if any)
		// DEVICE ID - The ID derived from the device's identifiers
		String lastAppRunID = getPref(DAS_APP_RUN_KEY);

		// At onCreate this is the previous run's ID, because onResume stores the current one only
		// later.
		if (null != lastAppRunID && !lastAppRunID.isEmpty())
		{
			kv.put("apprun", lastAppRunID);
		}

		kv.put("device", DEVICE_ID);

		String gameID = getPref(DAS_GAME_ID_KEY);

		if (null != gameID && !gameID.isEmpty())
		{
			kv.put("game", gameID);
		}

		jsonDescription += "{";
		boolean isFirst = true;

		// isFirst puts a plain newline before the first pair and a comma and newline before each
		// later pair.
		for (String key : kv.keySet())
		{
			if (isFirst)
			{
				isFirst = false;
				jsonDescription += "\n";
			}
			else
			{
				jsonDescription += ",\n";
			}

			jsonDescription += String.format("  \"%s\": \"%s\"", key, kv.get(key));
		}

		jsonDescription += "\n}\n";

		return jsonDescription;
	}

	private void checkForCrashes()
	{
			// The listener supplies DEVICE_ID as the user, a fresh description built at call time,
			// and automatic upload without asking the user.
			CrashManager.register(this, HOCKEYAPP_APP_ID, new CrashManagerListener()
			{
				@Override
				public String getUserID()
				{
					return DEVICE_ID;
				}

				@Override
				public String getDescription()
				{
					return getCrashDescriptionJSON();
				}

				@Override
				public boolean shouldAutoUploadCrashes()
				{
					return true;
				}
			});
	}


	private void configureDAS()
    {
        // The bundled config is copied over any earlier copy on every launch, because
        // DAS.Configure takes a file path rather than an asset.
        copyAssetToInternalStorage(getAssets(), DAS_CONFIG_FILE_NAME);

        File dasConfigFile = new File(getFilesDir(), DAS_CONFIG_FILE_NAME);

        // Besides the config, DAS gets two external-cache directories: DASLogs and the gameLogs
        // directory that uploadGameLogs later reads.
        DAS.Configure(dasConfigFile.getAbsolutePath(), new File(getExternalCacheDir(), "DASLogs").getAbsolutePath(), new File(getExternalCacheDir(), GAME_LOGS_DIR).getAbsolutePath());
    }

	private void setDASGlobals()
	{
		// $app carries the "A-" prefixed version name, and $phone carries the combined string from
		// getCombinedSystemVersion.
		DAS.SetGlobal("$duser", "build");
		DAS.SetGlobal("$app", getAppVersionNameForDAS());
		DAS.SetGlobal("$apprun", APP_RUN_ID.toString());
		DAS.SetGlobal("$messv", "1");

		DAS.SetGlobal("$phone", getCombinedSystemVersion());

		DAS.SetGlobal("$unit", DEVICE_ID);
	}

	private String getCombinedSystemVersion()
	{
		// For example, "Android OS-<model>-<release>-<incremental>", joining the same parts that
		// the Device.OSVersion event sends separately.
		return String.format("%s-%s-%s-%s", getSystemName(), getModel(), getAndroidOsVersion(), getOsBuildVersion());
	}

	private String getSystemName()
	{
		return "Android OS";
	}

	private String getModel()
	{
		return DeviceUtils.getDeviceName();
	}

	private String getAndroidOsVersion()
	{
		return android.os.Build.VERSION.RELEASE;
	}

    /**
     * @return true if we're using the ART runtime.
     */
    private boolean isUsingART()
    {
        // java.vm.version starts with 2 or more on ART and with 1 on Dalvik: "2.1.0" gives true
        // and "1.6.0" gives false.
        boolean usingART = false;
        String vmVersion = System.getProperty("java.vm.version");
        String[] versionVals = vmVersion.split("\\.");
        if (versionVals.length > 0)
        {
           usingART = Integer.valueOf(versionVals[0]) >= 2;
        }
        return usingART;
    }

    /**
     * @return true if this phone is running Kit Kat 4.4
     */
    private boolean isRunningKitKat()
    {
        // True only for API 19 exactly, not for later releases.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private void showARTDialog()
    {
        // Continue runs startLoadingApp and Exit closes this activity and opens developer
        // settings. Since the dialog can be cancelled, backing out of it runs neither handler and
        // loading does not start.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // Set the title
        alertDialogBuilder.setTitle(getResources().getString(R.string.art_dialog_title));

        // Set the message of the dialog
        alertDialogBuilder.setMessage(getResources().getString(R.string.art_dialog_message))
                .setCancelable(true)
                .setPositiveButton(R.string.art_dialog_button_continue, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Continue with app load
                        startLoadingApp();
                    }
                })
                .setNegativeButton(R.string.art_dialog_button_exit, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Finish just the activity
                        finish();

                        // Send user to Dev Settings
                        startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));

                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show alert
        alertDialog.show();
    }

    private String getOsBuildVersion()
	{
		return android.os.Build.VERSION.INCREMENTAL;
	}

	public String getDeviceID()
	{
		// Mixes three identifiers into a name-free UUID string. Concatenating with "" turns a null
		// value into the text "null", so the result stays stable on devices without telephony.
		final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId(); // this will return null on wifi-only
											// devices
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		// The high 64 bits are the Android ID's hashCode, sign-extended. The low 64 bits hold the
		// device-ID hash in the upper 32 bits and the SIM-serial hash in the lower 32, masked so a
		// negative hash cannot fill the upper half with ones.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
		return deviceUuid.toString();
	}

	private String getFreeDiskSpace()
	{
		// This measures the partition of Environment.getRootDirectory, the system partition, not
		// the app's data or external storage.
		StatFs statFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
		return String.valueOf(statFs.getFreeBytes());
	}

	private String getTotalDiskSpace()
	{
		StatFs statFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
		return String.valueOf(statFs.getTotalBytes());
	}

	private String getBatteryLevel()
	{
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver just returns the last sticky ACTION_BATTERY_CHANGED intent,
		// without subscribing to later ones.
		Intent batteryStatus = registerReceiver(null, ifilter);

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// The level is a fraction: level 45 on scale 100 gives "0.45".
		double batteryLevel = level / (double) scale;

		return String.valueOf(batteryLevel);
	}

	private String getBatteryState()
	{
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = registerReceiver(null, ifilter);

		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

		String statusString;

		// Maps the four known status codes to words; any other value, including the -1 default,
		// becomes "unknown".
		switch (status)
		{
		case BatteryManager.BATTERY_STATUS_CHARGING:
			statusString = "charging";
			break;
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
			statusString = "discharging";
			break;
		case BatteryManager.BATTERY_STATUS_FULL:
			statusString = "charged";
			break;
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			statusString = "not charging";
			break;
		default:
			statusString = "unknown";
			break;
		}
		return statusString;
	}

    private void copyAssetToInternalStorage(AssetManager am, String assetName)
    {
        // The copy overwrites any earlier file with the same name in the app's internal files
        // directory. On IOException it only logs, and configureDAS still uses the path.
        File file = new File(getFilesDir(), assetName);
        try
        {
            InputStream in = am.open(assetName);
            OutputStream out = new FileOutputStream(file);

            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            out.write(buffer);
            in.close();

            out.close();
        }
        catch (IOException e)
        {
            Log.w("InternalStorage", "Error writing " + file, e);
        }
    }


    private void createDirectories()
    {
        // Create directory for the game log files
        File gameLogRootDir = new File(getExternalCacheDir(), GAME_LOGS_DIR);
        // Runs on the loading thread before extraction. mkdir creates only this last directory
        // level.
        gameLogRootDir.mkdir();
    }
    
    private int readFirstIntFromFile(File intFile)
    {
        // -1 is returned when the file cannot be opened or does not start with an integer.
        int value = -1;

        try
        {
	        Scanner intScanner = new Scanner(intFile);
	        
	        if (intScanner.hasNextInt())
	        {
	        	value = intScanner.nextInt();
	        } 
	        
	        intScanner.close();
	    } 
	    catch (IOException e)
	    {
	    }

        return value;
    }

    private void writeIntToFile(File intFile, int value)
    {
        // Writes the number in decimal followed by a newline, the same form readFirstIntFromFile
        // reads back.
        try
        {
			BufferedWriter writer = new BufferedWriter(new FileWriter(intFile));
			writer.write(Integer.toString(value));
			writer.newLine();
			writer.close();
        }
        catch (IOException e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }
    
    private boolean expansionVersionFileMatches()
    {
        // Gives false when the directory or version file is missing, or when the stored number
        // differs from APP_VERSION_CODE, as happens after an app update.
        boolean matches = false;
    	File expansionDir = getExternalFilesDir(EXPANSION_DIR);

        if (expansionDir.exists())
        {
	        File versionFile = new File(expansionDir, EXPANSION_VERSION_FILE_NAME);

	        if (versionFile.exists())
	        {
	            int versionFromFile = readFirstIntFromFile(versionFile);
	    		
	        	if (RushHourActivity.APP_VERSION_CODE == versionFromFile)
	        	{
	        		matches = true;
	        	}	
	        }
        }

        return matches;
    }
    
    private void removeOldExpansionFiles()
    {
        // Remove old resource files
        File oldResourcesDir = getExternalFilesDir(OLD_RESOURCES_DIR);

        // The legacy resources directory is always removed. The expansion directory is removed
        // only when its version file does not match.
        if (oldResourcesDir.exists())
        {
            FileUtils.deleteRecursive(oldResourcesDir);
        }
        
        // Check if expansion exists from a previous version
    	File expansionDir = getExternalFilesDir(EXPANSION_DIR);
    	
    	if (expansionDir.exists() && !expansionVersionFileMatches())
    	{
            FileUtils.deleteRecursive(expansionDir);
    	}
    }
    
    private boolean unpackZip(String path, InputStream is)
    {
        // Returns true only when every entry was read without an IOException. The
        // try-with-resources closes the zip stream, and with it the stream passed in.
        boolean success = false;
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));

        try (zis)
        {
            ZipEntry ze;
            
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            // The trailing separator makes the prefix check below match only paths inside the
            // target directory, not a sibling whose name begins with the same text.
            String targetPath = new File(path).getCanonicalPath() + File.separator;
        
            while ((ze = zis.getNextEntry()) != null)
            {
                String filename = ze.getName();

                // Skip entries that would resolve outside the target directory
                if (!new File(path, filename).getCanonicalPath().startsWith(targetPath))
                {
                    // An entry such as "../x" resolves outside the target directory and is skipped
                    // without writing anything.
                    continue;
                }
                
                if (ze.isDirectory())
                {
                   File dir = new File(path, filename);
                   dir.mkdirs();
                   continue;
                }

                File file = new File(path, filename);
                // Each file entry is copied in 1024-byte chunks until the entry ends, and its
                // output stream closes before the next entry starts.
                try (FileOutputStream fileOut = new FileOutputStream(file))
                {
                    int count;
                    while ((count = zis.read(buffer)) != -1) 
                    {
                        fileOut.write(buffer, 0, count);
                    }
                }

                zis.closeEntry();
            }
        
            success = true;
        }
        catch (IOException e)
        {            
            Log.e(TAG, Log.getStackTraceString(e));
        }
 
        return success;
    }

    /**
     * Opens an inputstream from the apk of the asset
     *
     * @return input stream or null if the asset could not be opened
     */
    private InputStream getAssetManagerInputStream(String assetName)
    {
        // An IOException from open is swallowed, so callers only check for null.
        InputStream is = null;
        AssetManager am = getAssets();

        try
        {
            is = am.open(assetName);
        }
        catch (IOException e)
        {
        }
        return is;
    }

    /**
     * Checks that a file exists at the location for @assetName with @fileSize and return the file.
     * A file with a different size is deleted.
     */
    private File getExternalObbFile(String assetName, long fileSize)
    {
        // Looks in <external storage>/Android/obb/<package>/<assetName>. A file of the wrong size
        // is deleted, so an incomplete copy counts as missing on every later check.
        File externalStorageDir = Environment.getExternalStorageDirectory();

        File fileObbFile = new File(externalStorageDir, "Android/obb/" + getPackageName() + "/" + assetName);

        if(fileObbFile.exists())
        {
            if (fileObbFile.length() == fileSize)
            {
                return fileObbFile;
            }
            else
            {
                fileObbFile.delete();
            }
        }

        return null;
    }

    /**
     * Opens an inputstream from the location of @assetName.  Use if the asset could not be opened from the apk.
     */
    private InputStream getExternalObbInputStream(String assetName)
    {
        // Returns null when the external main obb is missing or has the wrong size.
        // extractExpansionFiles falls back to this stream when the apk has no main asset.
        InputStream is = null;
        File fileObbFile = getExternalObbFile(assetName, 85252079); // expected filesize as a constant for now.

        if(fileObbFile != null)
        {
            try
            {
                is = new FileInputStream(fileObbFile);
            }
            catch (FileNotFoundException e)
            {
            }
        }
        return is;
    }

    private String getPatchObbFileName()
    {
        // With version code 57 this gives "patch.57.<package>.obb", so every new version code
        // expects a newly named patch file.
        return "patch." + APP_VERSION_CODE + "." + getPackageName() + ".obb";
    }

    private boolean expansionFilesDelivered()
    {
        // Delivered means either both obb files are bundled as apk assets, or both sit in external
        // obb storage with their expected sizes.
        boolean delivered = true;

        // It's preferable to have the files delivered in the apk, we can just pull them directly,
        // otherwise check for the downloaded obb files

        InputStream inputStream = getAssetManagerInputStream("main.56.com.anki.drive.obb");

        // The streams are opened only to test that the assets exist and are closed right away.
        // Both the main and patch assets must be present to return early.
        if(null != inputStream)
        {
            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {
                // no op
            }

            inputStream = getAssetManagerInputStream("patch.56.com.anki.drive.obb");

            if(null != inputStream)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    // no op
                }
                return delivered;
            }
        }

        File fileObbFile = getExternalObbFile("main.56.com.anki.drive.obb", 85252079); // expected filesize as a constant for now.

        // The external check needs the fixed-name main obb and the version-named patch obb, each
        // at its expected size.
        if((null == fileObbFile) || (null == getExternalObbFile(getPatchObbFileName(), 31482168))) // expected filesize as a constant for now.
        {
            delivered = false;
        }

        return delivered;
    }

    private void extractPatchObbFile()
    {
        // Copying happens only when no patch file of the expected size is at the version-named
        // external path.
        File fileObbFile = getExternalObbFile(getPatchObbFileName(), 31482168);

        if(null == fileObbFile)
        {
            File externalStorageDir = Environment.getExternalStorageDirectory();

            // Create directory where the patch obb should go
            File patchObbDirectory = new File(externalStorageDir, "Android/obb/" + getPackageName());
            // mkdir creates just the package folder, so the obb root must already exist for the
            // copy to succeed. On failure only a warning is logged.
            patchObbDirectory.mkdir();
            File fileToBeExtracted = new File(patchObbDirectory, getPatchObbFileName());

            AssetManager assetManager = getAssets();
            try (InputStream in = assetManager.open("patch.56.com.anki.drive.obb");
                 OutputStream out = new FileOutputStream(fileToBeExtracted))
            {
                byte[] buffer = new byte[1024*16];
                int read;
                while((read = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, read);
                }
            }
            catch (IOException e)
            {
                Log.w(TAG, "Could not extract patch obb file from assets to external storage");
            }
        }
    }

    private void extractExpansionFiles()
    {
        // Remove old expansion files, if any, and if they are no longer valid
        removeOldExpansionFiles();
    	
    	// Also false right after removeOldExpansionFiles has deleted a mismatched directory, so an
    	// app update always unpacks again.
    	if (!expansionVersionFileMatches())
    	{
            File expansionDir = getExternalFilesDir(EXPANSION_DIR);
            expansionDir.mkdir();

            AssetManager am = getAssets();
            // The apk asset is tried first, then the external obb file.
            InputStream expansionFileAsset = getAssetManagerInputStream("main.56.com.anki.drive.obb");

            if(null == expansionFileAsset)
            {
                expansionFileAsset = getExternalObbInputStream("main.56.com.anki.drive.obb");
            }

            boolean unpackSuccess = unpackZip(expansionDir.getAbsolutePath(), expansionFileAsset);

            if (unpackSuccess)
            {
                File versionFile = new File(expansionDir, EXPANSION_VERSION_FILE_NAME);
                // The version file is written only after a full unpack, so an interrupted unpack
                // is retried at the next launch.
                writeIntToFile(versionFile, APP_VERSION_CODE);
            }
            else
            {
                // A failed unpack removes the partial directory, so no incomplete data stays
                // behind.
                FileUtils.deleteRecursive(expansionDir);
            }
        }
    	
    }

    public void Crash()
    {
        // Throws a NullPointerException on every call.
        throw new NullPointerException();
    }

	public static void loadFromContext( Context context )
	{
		try {
			// Reads the installed package's versionName and versionCode. On any exception it falls
			// back to an empty name and code 1.
			PackageInfo info = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
			APP_VERSION_NAME = info.versionName;
			APP_VERSION_CODE = info.versionCode;
		} catch (Exception e) {
			APP_VERSION_NAME = "";
			APP_VERSION_CODE = 1;
		}
	}

	public static String getAppVersion() {
		// This is the version string held by the crash-reporting library's Constants, separate
		// from APP_VERSION_NAME, which loadFromContext sets.
		return Constants.APP_VERSION;
	}

    public static String getAppVersionName()
    {
	    return APP_VERSION_NAME;
    }

    private static String getAppVersionNameForDAS()
    {   
        // The "A-" prefix marks the platform, so version "1.2" is reported as "A-1.2".
        return "A-" + APP_VERSION_NAME;
    }

	public static String getAppPackage() {
		return Constants.APP_PACKAGE;
	}

	public static String getAppId() {
		return HOCKEYAPP_APP_ID;
	}
	
	public void transitionToTheGuide(String initData)
	{
	    Intent intent =  new Intent(this, TheGuideActivity.class);
	    
	    Bundle b = new Bundle();
        // The guide activity always gets the version name, and gets init only when initData is
        // non-null and non-empty.
        b.putString("appvers", APP_VERSION_NAME);
        if(null != initData && !initData.isEmpty())
        {
            b.putString("init", initData);
        }
	    intent.putExtras(b);
	    startActivity(intent);
	}

	public static String requestWifiName() {
	    // Uses the static sContext, so it reads the connection of the activity instance created
	    // most recently.
	    WifiManager wifiMgr = (WifiManager) sContext.getSystemService(WIFI_SERVICE);
	    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
	    if (wifiInfo != null) {
	        return wifiInfo.getSSID();
	    }
	    return "";
	}

    public static int getXOffset()
    {
        return X_OFFSET;
    }

    public static int getYOffset()
    {
        return Y_OFFSET;
    }

    public boolean isPushNotificationAvailable()
    {
        // Every push getter below returns stored values only while this flag is true, and defaults
        // otherwise.
        return getSharedPrefs().getBoolean(PUSH_IO_HAS_UNPROCESSED_PUSH_KEY, false);
    }

    public boolean isPushNotificationEnabled()
    {
        // Defaults to true, so push counts as enabled until disablePushNotification stores false.
        return getSharedPrefs().getBoolean(PUSH_IO_ENABLED, true);
    }

    public void enablePushNotification()
    {
        DAS.Event("PUSHIO.Enabled", "%s", "TRUE");
        SharedPreferences.Editor editor = getSharedPrefsEditor();

        editor.putBoolean(PUSH_IO_ENABLED, true);
        editor.commit();
    }

    public void disablePushNotification()
    {
        DAS.Event("PUSHIO.Enabled", "%s", "FALSE");
        SharedPreferences.Editor editor = getSharedPrefsEditor();

        editor.putBoolean(PUSH_IO_ENABLED, false);
        editor.commit();

    }

    public String getPushNotificationMessage()
    {
        return isPushNotificationAvailable() ? getSharedPrefs().getString(PUSH_IO_MESSAGE_KEY, "") : "";
    }

    public String getPushNotificationTitle()
    {
        return isPushNotificationAvailable() ? getSharedPrefs().getString(PUSH_IO_TITLE_KEY, "") : "";
    }

    public String getPushNotificationActionButtonText()
    {
        // Without an unprocessed push, the default button text comes back even when a stored value
        // exists.
        return isPushNotificationAvailable() ? getSharedPrefs().getString(PUSH_IO_ACTION_KEY, PUSH_IO_ACTION_KEY_DEFAULT_VALUE) : PUSH_IO_ACTION_KEY_DEFAULT_VALUE;
    }

    public String getPushNotificationDismissButtonText()
    {
        return isPushNotificationAvailable() ? getSharedPrefs().getString(PUSH_IO_DISMISS_KEY, PUSH_IO_DISMISS_KEY_DEFAULT_VALUE) : PUSH_IO_DISMISS_KEY_DEFAULT_VALUE;
    }

    public int getPushNotificationUpgradePoints()
    {
        if (isPushNotificationAvailable() )
        {
            // A stored value that does not parse as an integer is logged through DAS and gives 0
            // points.
            String pointString = getSharedPrefs().getString(PUSH_IO_UPGRADE_POINTS_KEY, "0");
            int points = 0;

            try
            {
                points = Integer.valueOf(pointString);
            }
            catch (Exception e)
            {
                DAS.Info(TAG, "Exception in parsing push notification points");
            }

            return points;
        }

        return 0;
    }

    public void clearPushNotification()
    {
        DAS.Info(TAG, "Clearing Push Notifications");
        SharedPreferences.Editor editor = getSharedPrefsEditor();

        // Every push key is removed in a single commit, so afterwards isPushNotificationAvailable
        // is false and all getters return their defaults.
        editor.remove(PUSH_IO_HAS_UNPROCESSED_PUSH_KEY);
        editor.remove(PUSH_IO_UPGRADE_POINTS_KEY);
        editor.remove(PUSH_IO_DISMISS_KEY);
        editor.remove(PUSH_IO_ACTION_KEY);
        editor.remove(PUSH_IO_TITLE_KEY);
        editor.remove(PUSH_IO_MESSAGE_KEY);
        editor.remove(PUSH_IO_TRIGGER_KEY);
        // Also remove the trigger section key.
        editor.remove(PUSH_IO_TRIGGER_SECTION_KEY);

        editor.commit();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Also cancels every notification this app has posted, not only the one for the cleared
        // push.
        notificationManager.cancelAll();
    }

    // Sets up native crash reporting, writing dumps under the given path
    private native void                  setUpBreakpad(String path);
}

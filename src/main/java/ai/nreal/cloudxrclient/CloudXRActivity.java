/*
 * Runs a streaming client screen on the phone. It loads the native libraries and applies a
 * language read from a companion app's settings provider. It maps the active network to an integer
 * code and draws an on-screen controller whose touches go straight to NativeThread. After
 * permissions are in place, the first onResume posts ContextInit and then a once-per-second poll
 * to the native thread's looper. That poll turns the native connection state into status text,
 * dialogs, control visibility and analytics events, and UI work goes back through runOnUiThread.
 * The dialog flags, touch_protected and the pause flag are shared between the UI thread and that
 * looper. onPause pauses the native context; onDestroy pauses, stops, unbinds analytics and kills
 * the process.
 */
package ai.nreal.cloudxrclient;

import ai.nreal.analytics.AnalyticsProxy;
import ai.nreal.analytics.service.IAnalyticsService;
import ai.nreal.analytics_push.AnalyticsService;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.LocaleList;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.view.WindowInsetsCompat;

import com.beltetec.sparrow.util.ActivityLifecycleCallbacks;

import io.github.controlwear.virtual.joystick.android.JoystickView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Holds the whole session. setParams, setPoseOffset, resetPoseOffset and externalDestroy are
 * public entry points that no code in this class calls.
 */
public class CloudXRActivity extends Activity {
    static {
        // Runs once when the class is initialized, before any instance exists. c++_shared goes
        // first because libraries built against the shared C++ runtime need it loaded before they
        // are.
        System.loadLibrary("c++_shared");
        System.loadLibrary("nr_loader");
        System.loadLibrary("nr_cxr");
        System.loadLibrary("CloudXRClient");
    }

    /**
     * Log tag for every message in this class except the exception log in queryLanguage.
     */
    private static final String Tag = "CloudXR Client Java";

    /**
     * Set once ContextInit has been posted in the first full onResume and cleared in onDestroy. It
     * picks the init path or the resume path in onResume and guards the native pause and stop
     * calls.
     */
    private boolean nativeThreadStarted = false;
    /**
     * Set by onPause. The poll loop on the native looper calls TeardownReceiver once when it sees
     * this flag and clears it; onResume also clears it at its end.
     */
    private boolean nativeThreadPaused = false;
    /**
     * Becomes true on any permission result, granted or not, so onResume asks at most once and
     * then carries on.
     */
    private boolean permissionsChecked = false;

    /**
     * Created in onCreate, acquired with a timeout in onResume, and released in onPause only while
     * held.
     */
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;

    SharedPreferences prefs;
    /**
     * Server address and HMD height are written together by setParams and read in onCreate and
     * onResume to prefill the initialization dialog.
     */
    final String ipAddrPref = "cxr_last_server_ip_addr";
    final String hmdHeightPref = "cxr_last_hmd_height";
    /**
     * The three offset keys are written only when the native SetPoseOffset returns 0, and read on
     * each teleport-button touch.
     */
    final String xOffsetPref = "cxr_x_offset";
    final String yOffsetPref = "cxr_y_offset";
    final String zOffsetPref = "cxr_z_offset";

    /**
     * Connection code later handed to native by setParams: 0 for none or unsupported, 1 Ethernet,
     * 2 Wi-Fi on a 5 GHz-capable device, 3 other Wi-Fi, 4 LTE or IWLAN, 5 NR.
     */
    public int networkInterface;
    /**
     * Created and started in onCreate. Its looper runs ContextInit and the poll loop, while
     * control listeners and setParams call its methods directly on their own thread.
     */
    NativeThread nativeThread;
    /**
     * The three text views are changed only through updateConnectionStatusText and updateTextView,
     * which post to the UI thread because the poll runs on the native looper.
     */
    TextView connection_state;
    TextView fps_text;
    TextView lat_text;

    /**
     * Ending the task leads to onDestroy, which then kills the whole process.
     */
    public void externalDestroy(){
        finishAndRemoveTask();
    }

    /**
     * Masks the launch intent's flags. The result is true only when the launcher re-created this
     * activity from the recent-tasks list.
     */
    protected boolean wasLaunchedFromRecent () {
        return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) ==
                Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
    }
    /**
     * Runs before onCreate, so every resource lookup in the activity already uses the chosen
     * language. For example, a companion value "de" yields a Locale with language "de" and no
     * region. A null or empty result falls back to the device default language in lower case.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        String language = queryLanguage(newBase);
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().getLanguage().toLowerCase();
        }
        Log.e(Tag,"attachBaseContext:language= " + language);
        Configuration configuration = newBase.getResources().getConfiguration();
        final Locale locale = new Locale(language);
        // Changing the JVM and LocaleList defaults affects the whole process, not only this
        // activity.
        Locale.setDefault(locale);
        configuration.setLocale(locale);
        LocaleList localeList = new LocaleList(locale);
        LocaleList.setDefault(localeList);
        configuration.setLocales(localeList);

        // The configured context replaces newBase as the activity's base, so getString and layouts
        // resolve against the new locale.
        Context configurationContext = newBase.createConfigurationContext(configuration);
        super.attachBaseContext(configurationContext);
    }

    /**
     * Finds the companion package, then queries its settings provider and scans the rows for the
     * first whose name column equals "Language". It returns null when there is no companion, no
     * cursor, no match, or any exception.
     */
    private String queryLanguage(Context context) {
        String packageName = getCompanionPackageName(context);
        Log.e(Tag,"queryLanguage: companion package = " + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }

        String language = null;
        String uriString = String.format("content://%s/settings", packageName);
        Uri uri = Uri.parse(uriString);
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int index = cursor.getColumnIndex("name");
                    String name = cursor.getString(index);
                    // The value is read from column index 2 by position, while the name column is
                    // looked up by its name.
                    String value = cursor.getString(2);
                    if ("Language".equals(name)) {
                        language = value;
                        // Stops at the first match, so if "Language" appears more than once the
                        // earliest row wins.
                        break;
                    }
                }
                cursor.close();
            }
        } catch (Exception e ) {
            Log.d("DbHelpUtil", "getT: e=" + e.getMessage());
        }
        return language;
    }

    /**
     *
     * @param context
     * @return mainland package:ai.nreal.nebula.mainland
     *         universal package:ai.nreal.nebula.universal
     *         other package
     */
    public String getCompanionPackageName(Context context) {
        // If this app is itself one of the two known packages, its own name is returned without a
        // PackageManager lookup.
        String packageName = context.getPackageName();
        if (MainlandPackageName.equals(packageName)
                || UniversalPackageName.equals(packageName)) {
            return packageName;
        }
        try {
            // getApplicationInfo throws NameNotFoundException for an absent package rather than
            // returning null, so the catch is the "not installed" path. The mainland package is
            // tried first and wins when both are installed.
            if (context.getPackageManager().getApplicationInfo(MainlandPackageName, 0) != null) {
                return MainlandPackageName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (context.getPackageManager().getApplicationInfo(UniversalPackageName, 0) != null) {
                return UniversalPackageName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached when neither package is installed; queryLanguage then returns null.
        return null;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launch from recents is not restored. The app's launch intent is started fresh and this
        // task is removed. The early return skips all setup, and because finishing inside onCreate
        // goes straight to onDestroy, onResume never sees the null fields.
        if(wasLaunchedFromRecent()) {
            Log.w(Tag, "onCreate: LaunchedFromRecent Force Close!");
            startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
            Log.w(Tag, "onCreate: finish to MainActivity");
            finishAndRemoveTask();
            return;
        }
        Log.e(Tag, "onCreate()");
        // Once per process, as onDestroy ends it: the native side hears of each resume and pause.
        getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks());
        // Classifies the active network. For example, on Wi-Fi with a device that reports 5 GHz
        // support the code is 2 even when the current link is 2.4 GHz, because is5GHzBandSupported
        // reports hardware capability, not the current band.
        connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is unavailable or not connected, gives code 0.
        if(
                activeNetworkInfo==null || // 如果网络连接不可用
                        !activeNetworkInfo.isAvailable() ||  //如果网络信息不可获得
                        !activeNetworkInfo.isConnected()  //如果当前网络不可用
        ){
            networkInterface = 0;
        }
        else {
            switch(activeNetworkInfo.getType()){
                case ConnectivityManager.TYPE_WIFI:
                    wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    if( wifiManager.is5GHzBandSupported() ){
                        networkInterface = 2;
                    }
                    else
                    {
                        networkInterface = 3;
                    }
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    networkInterface = 1;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    // Reads the subtype to tell the cellular generations apart. Mobile subtypes
                    // other than LTE, IWLAN and NR give 0.
                    switch (connectivityManager.getActiveNetworkInfo().getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            networkInterface = 4;
                            break;
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                            networkInterface = 4;
                            break;
                        case TelephonyManager.NETWORK_TYPE_NR:
                            networkInterface = 5;
                            break;
                        default:
                            networkInterface = 0;
                            break;
                    }
                    break;
                default:
                    networkInterface = 0;
                    break;
            }
        }
        // Code 0 only produces a toast. Startup continues and the 0 is still passed to native
        // later in setParams.
        if(networkInterface == 0){
            Toast.makeText(this, R.string.invalid_connection_interface, Toast.LENGTH_SHORT).show();
        }

        // The layout must be set before setButtons and the findViewById calls below, or they would
        // find nothing.
        setContentView(R.layout.activity_cloud_xr);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // on XREAL X4000, pad the root view by the system bar inset
        View root_view = this.findViewById(R.id.root_view);
        // Only on one manufacturer/product pair. The listener pads the top of the root view by the
        // system bars' bottom inset, and only on API 30 or later where WindowInsets.getInsets(int)
        // exists. The insets are returned unconsumed.
        if (android.os.Build.MANUFACTURER.equals("XREAL")
                && android.os.Build.PRODUCT.equals("X4000")) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener(
                    (v, insets) -> {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                            Insets androidInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                            root_view.setPadding(0, androidInsets.bottom, 0, 0);
                        }
                        return insets;
                    }
            );
        }

        // Binds the control views and their listeners. The poll loop later toggles those views'
        // visibility, so this must run before onResume.
        setButtons();

        launching_background = findViewById(R.id.launching_background);
        launching_background.setImageResource(R.drawable.nr_background);
        mistouch_inner_background = findViewById(R.id.mistouch_inner_background);
        mistouch_inner_background.setImageResource(R.drawable.nr_slider_background);

        prefs = this.getSharedPreferences("cloud_xr_prefs", Context.MODE_PRIVATE);
        // An empty address and a height of 0 are the defaults when nothing has been saved yet.
        prevIP = prefs.getString(ipAddrPref, "");
        prevHeight = prefs.getFloat(hmdHeightPref, 0);
        // A new dialog can be shown by the poll loop once it starts.
        initializationDialogShown = false;
        // On connection the analytics proxy gets the service interface and a death recipient is
        // linked, so a dead binder leads to a rebind. On disconnection the proxy is released.
        analyticsConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                AnalyticsProxy.setProxy(IAnalyticsService.Stub.asInterface(service));
                try {
                    // linkToDeath throws RemoteException if the binder has already died; that case
                    // is only logged.
                    service.linkToDeath(mDeathRecipient, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            public void onServiceDisconnected(ComponentName name) {
                AnalyticsProxy.release();
            }
        };
        // bindService returns before onServiceConnected runs, so the proxy is set later on the
        // main thread.
        bindService(new Intent(this, AnalyticsService.class), analyticsConnection, BIND_AUTO_CREATE);
        sendFirebaseEvent("cloudxr_enter", "Launching CloudXR", "", "null", 0,0);
        // Started here, but work is first posted to its looper in onResume after permissions are
        // checked.
        nativeThread = new NativeThread(getAssets(), this);
        nativeThread.start();

        connection_state = findViewById(R.id.connection_status_text);
        fps_text = findViewById(R.id.fps_text);
        lat_text = findViewById(R.id.lat_text);
        mistouch_protection_text = findViewById(R.id.mistouch_protection_text);
        // Protection starts off, matching touch_protected's initial false.
        mistouch_protection_text.setText(R.string.mistouch_protection_off_text);

        // wakelock
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A full wake lock keeps the screen and CPU on. It is acquired in onResume.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                "CloudXRActivity:WakeLock");

        // Reference point for the session length reported in onDestroy.
        start_time = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (logging_connection) {
            Log.e(Tag, "Resume()");
        }

        Log.w(Tag, String.format("wasLaunchedFromRecent : %b", wasLaunchedFromRecent()));
        // Missing permissions lead to a request and an early return: no native init, no wake lock.
        // The permission dialog pauses and resumes the activity, and once
        // onRequestPermissionsResult has set the flag the next onResume goes on even if
        // permissions were denied.
        if (!permissionsChecked && !PermissionHelper.hasPermissions(this)) {
            PermissionHelper.requestPermissions(this);
            return;
        }

        if (!nativeThreadStarted) {
            // initialize the native context on the native thread
            Log.d(Tag, "start native thread");
            // The looper runs messages in order, so ContextInit is guaranteed to run before the
            // first poll posted just below.
            handler = new Handler(nativeThread.getLooper());
            handler.post(() -> {
                nativeThread.ContextInit();
            });
            nativeThreadStarted = true;

            // poll the connection state once per second
            handler.post(new Runnable() {
                // Each run reposts itself one second later at its end. A failed integrity check
                // returns before that repost, so polling stops for good.
                @Override
                public void run() {

                    // Re-arming both flags once per poll lets the trigger and joystick listeners
                    // each log at most one move event per second.
                    trigger_data_flag = true;
                    joystick_data_flag = true;

                    if (!checkContextIntegrity()){
                        return;
                    }

                    // Tears down the receiver once after a pause. This runs on the native looper,
                    // which keeps polling while the activity is paused.
                    if (nativeThreadPaused) {
                        Log.d(Tag, "nativeThread.TeardownReceiver");
                        nativeThread.TeardownReceiver();
                        nativeThreadPaused = false;
                    }

                    Log.d(Tag, "nativeThread.CheckConnectionState");
                    // State codes as mapped by the status strings below: 1 attempt in progress, 2
                    // attempt failed, 3 streaming, 4 disconnected, 5 exiting, anything else ready
                    // to connect.
                    int connection_state = nativeThread.CheckConnectionState();
                    Log.d(Tag, String.format("nativeThread.CheckConnectionState get %d", connection_state));
                    switch (connection_state) {
                        // Exiting ends the task, and onDestroy then kills the process.
                        case 5: {
                            if (logging_connection) {
                                Log.d(Tag, getString(R.string.strClientState_Header) +
                                        getString(R.string.strClientState_Exiting));
                            }
                            updateConnectionStatusText(R.string.strClientState_Exiting);
                            disconnection_shown = false;
                            last_connection_state = 5;
                            finishAndRemoveTask();
                        }
                            break;
                        case 1: {
                            if (logging_connection) {
                                Log.d(Tag, getString(R.string.strClientState_Header) +
                                        getString(R.string.strClientState_ConnectionAttemptInProgress));
                            }
                            updateConnectionStatusText(R.string.strClientState_ConnectionAttemptInProgress);
                            // With the "0.000" format both stats read 0.000 while connecting.
                            updateTextView(fps_text, getString(R.string.frame_rate_header) + " "
                                    + formatter.format(0) + " fps");
                            updateTextView(lat_text, getString(R.string.latency_header) + " "
                                    + formatter.format(0) + " ms");
                            disconnection_shown = false;
                            last_connection_state = 1;
                            break;
                        }
                        case 2: {
                            if (logging_connection) {
                                Log.d(Tag, getString(R.string.strClientState_Header) +
                                        getString(R.string.strClientState_ConnectionAttemptFailed));
                            }
                            updateConnectionStatusText(R.string.strClientState_ConnectionAttemptFailed);

                            // A failed attempt closes any pose dialog and reopens the
                            // initialization dialog with the saved address and height.
                            if (poseDialogShown) {
                                poseDialog.dismiss();
                                poseDialogShown = false;
                            }
                            if (!initializationDialogShown) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        initializationDialog = InitializationDialog.show(CloudXRActivity.this,
                                                prevIP, prevHeight);
                                        initializationDialogShown = true;
                                    }
                                });
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setMainViewElementVisibility(View.VISIBLE);
                                }
                            });
                            disconnection_shown = false;
                            // last_connection_state sends the event only on entry to a state. A
                            // run of polls returning 2, 2, 2 logs one failure event.
                            if (last_connection_state != 2) {
                                sendFirebaseEvent("cloudxr_connection_failed", "Failed to connect to CloudXR server", "", "null", 0,0);
                            }
                            last_connection_state = 2;
                            break;
                        }
                        case 3: {
                            if (logging_connection) {
                                Log.d(Tag, getString(R.string.strClientState_Header) +
                                        getString(R.string.strClientState_StreamingSessionInProgress));
                            }
                            updateConnectionStatusText(R.string.strClientState_StreamingSessionInProgress);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // While touch protection is on, the launching background stays
                                    // visible as a cover over the stream.
                                    if (!touch_protected) {
                                        launching_background.setVisibility(View.INVISIBLE);
                                    }
                                    setMainViewElementVisibility(View.VISIBLE);
                                }
                            });
                            // Frame rate and latency are queried every poll. A latency of 12.5 is
                            // shown as "12.500 ms".
                            updateTextView(fps_text, getString(R.string.frame_rate_header) + " "
                                    + formatter.format(nativeThread.QueryFrameRate()) + " fps");
                            updateTextView(lat_text, getString(R.string.latency_header) + " "
                                    + formatter.format(nativeThread.QueryLatency()) + " ms");
                            disconnection_shown = false;

                            // Reaching the streaming state closes the initialization dialog.
                            if (initializationDialogShown) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        initializationDialog.dismiss();
                                        initializationDialogShown = false;
                                    }
                                });
                            }

                            if (last_connection_state != 3) {
                                sendFirebaseEvent("cloudxr_connected", "Connected to CloudXR server", "", "null", 0,0);
                            }
                            last_connection_state = 3;
                            break;
                        }
                        case 4: {
                            if (logging_connection) {
                                Log.d(Tag, getString(R.string.strClientState_Header) +
                                        getString(R.string.strClientState_Disconnected));
                            }
                            updateConnectionStatusText(R.string.strClientState_Disconnected);
                            // The toast appears once per disconnection. Any other state clears
                            // disconnection_shown, so a later disconnection shows it again.
                            if (!disconnection_shown) {
                                Toast.makeText(CloudXRActivity.this, getString(R.string.disconnection_text), Toast.LENGTH_SHORT).show();
                                disconnection_shown = true;
                            }
                            if (poseDialogShown) {
                                poseDialog.dismiss();
                                poseDialogShown = false;
                            }
                           
                            if (!initializationDialogShown) {
                                // Display initialization dialog
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Hides the controls and shows the cover before reopening
                                        // the initialization dialog.
                                        setMainViewElementVisibility(View.INVISIBLE);
                                        launching_background.setVisibility(View.VISIBLE);

                                        initializationDialog = InitializationDialog.show(CloudXRActivity.this,
                                                prevIP, prevHeight);
                                        initializationDialogShown = true;
                                    }
                                });
                            }
                            if (last_connection_state != 4) {
                                sendFirebaseEvent("cloudxr_disconnected", "Disconnected from CloudXR server", "", "null", 0,0);
                            }
                            last_connection_state = 4;
                            break;
                        }
                        default: {
                            if (logging_connection) {
                                Log.d(Tag, getString(R.string.strClientState_Header) +
                                        getString(R.string.strClientState_ReadyToConnect));
                            }
                            updateConnectionStatusText(R.string.strClientState_ReadyToConnect);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Dismiss pose dialog if showing
                                    if (poseDialogShown) {
                                        poseDialog.dismiss();
                                        poseDialogShown = false;
                                    }
                                    // Display initialization dialog if not shown
                                    if (!initializationDialogShown) {
                                        initializationDialog = InitializationDialog.show(CloudXRActivity.this,
                                                prevIP, prevHeight);
                                        initializationDialogShown = true;
                                    }
                                }
                            });
                            disconnection_shown = false;
                            // -1 matches the field's initial value, so a later entry into 2, 3 or
                            // 4 logs its event again.
                            last_connection_state = -1;
                        }
                    }
                    handler.postDelayed(this,1000);
                }
            });
        }
        else {
            // native thread resume
            Log.d(Tag, "native thread resume");
            // The resume path calls the native context directly on the UI thread, not through the
            // handler. A failed integrity check returns before the wake lock is taken.
            nativeThread.ContextResume();
            if (!checkContextIntegrity()){
                return;
            }
        }

        // The timeout is 4 × 60 × 60 × 1000 = 14,400,000 ms. The lock releases itself if onPause
        // has not done so first.
        wakeLock.acquire(4*60*60*1000L /*4 hours*/);


        // Re-reads the saved address and height so the next initialization dialog shows values
        // saved while the activity was away.
        prefs = this.getSharedPreferences("cloud_xr_prefs", Context.MODE_PRIVATE);
        prevIP = prefs.getString(ipAddrPref, "");
        prevHeight = prefs.getFloat(hmdHeightPref, 0);
        // Each resume starts with controls hidden behind the cover. The poll shows them again when
        // it sees state 2 or 3.
        launching_background.setVisibility(View.VISIBLE);
        setMainViewElementVisibility(View.INVISIBLE);

        nativeThreadPaused = false;

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (logging_connection) {
            Log.e(Tag, "Pause()");
        }
        Log.d(Tag, String.format("onPause nativeThreadStarted:%b", nativeThreadStarted));
        // If onResume returned early for permissions, the flag is still false and nothing native
        // is paused.
        if (nativeThreadStarted) {
            nativeThread.ContextPause();
            nativeThreadPaused = true;
        }

        // The isHeld check covers a resume that returned before acquiring, and a timeout that
        // already released the lock; releasing an unheld reference-counted lock throws.
        if (wakeLock.isHeld())
        {
            wakeLock.release();
        }
    }


    /**
     * Reads the native error code. The first non-zero code leads to false, and the UI thread then
     * closes both dialogs, shows the start alert and sets startAlertDialogShown. Once that flag is
     * set, later calls return true whatever the code.
     */
    protected boolean checkContextIntegrity(){
        final int errorCode = nativeThread.ContextQueryErrorCode();
        if ((startAlertDialogShown == false) && (errorCode!=0) ){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateConnectionStatusText(R.string.strClientState_Exiting);
                    if (poseDialogShown) {
                        poseDialog.dismiss();
                        poseDialogShown = false;
                    }
                    if (initializationDialogShown) {
                        initializationDialog.dismiss();
                        initializationDialogShown = false;
                    }
                    StartAlertDialog.show(CloudXRActivity.this, errorCode);
                    startAlertDialogShown = true;
                }
            });
            return false;
        }

        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Reports the session length in whole seconds, e.g. 125,400 ms elapsed gives 125.
        sendFirebaseEvent("cloudxr_exit", "Exiting CloudXR", "", "int", (System.currentTimeMillis() - start_time)/1000, 0);

        if (logging_connection) {
            Log.e(Tag, "onDestroy()");
        }

        // The native context is paused before it is stopped, and only if it was ever initialized.
        if (nativeThreadStarted) {
            nativeThread.ContextPause();
            nativeThread.ContextStop();
        }

        // remember to release
        if (analyticsConnection != null) {
            // The proxy is released before unbinding. Unbinding does not call
            // onServiceDisconnected, so it would not release it.
            AnalyticsProxy.release();
            unbindService(analyticsConnection);
        }

        Log.e(Tag, "onDestroy() nativeThreadStarted to false");
        nativeThreadStarted = false;
        // Killing the process ends every thread, the native looper included. The statements after
        // it run only if it returns.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Toggles the controls the poll loop manages. The touchpad, both grip sliders and the
     * print-screen button are not touched and keep their layout visibility. Callers must be on the
     * UI thread.
     */
    void setMainViewElementVisibility(int visibility) {
        nr_Mistouch_Protection.setVisibility(visibility);
        mistouch_inner_background.setVisibility(visibility);
        mistouch_protection_text.setVisibility(visibility);
        nr_Button_A.setVisibility(visibility);
        nr_Button_B.setVisibility(visibility);
        nr_Button_System.setVisibility(visibility);
        nr_Comprehensive_Trigger.setVisibility(visibility);
        nr_Button_Reset.setVisibility(visibility);
        joystick.setVisibility(visibility);
        nr_Button_Exit.setVisibility(visibility);
        nr_Button_Teleport.setVisibility(visibility);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Recorded whatever the result, so permissions are asked only once.
        permissionsChecked = true;
    }

    AlertDialog startAlertDialog;
    Button nr_Button_A;
    Button nr_Button_B;
    Button nr_Button_System;
    SeekBar nr_Comprehensive_Trigger;
    SeekBar nr_Mistouch_Protection;
    Button nr_Button_Reset;
    Button nr_Touchpad;
    JoystickView joystick;
    SeekBar nr_Grip;
    SeekBar nr_Grip_Force;
    Button nr_Button_PrtScr;
    Button nr_Button_Exit;
    Button nr_Button_Teleport;
    AlertDialog poseDialog;
    AlertDialog initializationDialog;
    ImageView launching_background;
    ImageView mistouch_inner_background;
    TextView mistouch_protection_text;
    private ServiceConnection analyticsConnection;
    /**
     * prevX, prevY and prevZ are reloaded from prefs on every teleport touch. prevHeight is
     * reloaded in onCreate and onResume and updated by setParams.
     */
    float prevX, prevY, prevZ, prevHeight;
    String prevIP;
    /**
     * Always prints three decimals and at least one integer digit: 0.5 becomes "0.500".
     */
    NumberFormat formatter = new DecimalFormat("0.000");

    /**
     * These dialog flags are read and written both on the native looper and on the UI thread.
     */
    boolean initializationDialogShown = false;
    boolean poseDialogShown = false;
    boolean startAlertDialogShown = false;
    /**
     * Limits joystick axis updates to the time between the stick's down and up events.
     */
    private boolean joystick_touched = false;
    /**
     * While true, every control listener returns at once except the protection slider's. The
     * trigger's stop handler still resets its progress first.
     */
    boolean touch_protected = false;
    /**
     * Last progress of the protection slider, compared against 50 when the finger lifts.
     */
    int mistouch_protection_progress = 0;
    /**
     * Re-armed each second by the poll loop and cleared after one analytics event, which throttles
     * move events.
     */
    boolean trigger_data_flag =false;
    boolean joystick_data_flag = false;
    /**
     * Set by a long press on A or on menu and cleared by that button's ACTION_UP. Together they
     * detect both held at once.
     */
    boolean long_pressing_a = false;
    boolean long_pressing_menu = false;
    static private final String MainlandPackageName         = "ai.nreal.nebula.mainland";
    static private final String UniversalPackageName        = "ai.nreal.nebula.universal";
    /**
     * Runs when the analytics service process dies, on a binder thread. It rebinds with the same
     * connection, and onServiceConnected then sets a new proxy and links again.
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.e(Tag, "binderDied ");
            if (analyticsConnection != null) {
                bindService(new Intent(CloudXRActivity.this, AnalyticsService.class), analyticsConnection, BIND_AUTO_CREATE);
            }
        }
    };
    /**
     * Bound to the native looper in the first full onResume; null before that.
     */
    Handler handler;

    /**
     * Every touch listener returns false so the button still handles the event itself. That is
     * what lets the long-click listeners on A, menu and reset fire.
     */
    void setButtons() {
        nr_Button_A = findViewById(R.id.nr_button_a);
        nr_Button_B = findViewById(R.id.nr_button_b);
        nr_Button_System = findViewById(R.id.nr_button_system);
        nr_Comprehensive_Trigger = findViewById(R.id.nr_button_comprehensive_trigger);
        nr_Mistouch_Protection = findViewById(R.id.nr_button_mistouch_protection);
        nr_Button_Reset = findViewById(R.id.nr_button_reset);
        nr_Touchpad = findViewById(R.id.nr_touchpad);
        joystick = findViewById(R.id.nr_joystick);
        nr_Grip = findViewById(R.id.nr_button_grip);
        nr_Grip_Force = findViewById(R.id.nr_button_grip_force);
        nr_Button_PrtScr = findViewById(R.id.nr_button_print_screen);
        nr_Button_Exit = findViewById(R.id.nr_button_exit);
        nr_Button_Teleport = findViewById(R.id.nr_button_pose_offset);

        nr_Button_A.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(touch_protected ){return false;}
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Button ids come from integer resources through getPresetInteger.
                    nativeThread.UpdateButtonDown(getPresetInteger(R.integer.nrButton_A));
                    sendFirebaseEvent("cloudxr_button", "cloudxr_button_a", "down", "string", 0,0);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    nativeThread.UpdateButtonUp(getPresetInteger(R.integer.nrButton_A));
                    // Releasing A ends its long-press state, so a later menu long press no longer
                    // toggles hand tracking.
                    long_pressing_a = false;
                    sendFirebaseEvent("cloudxr_button", "cloudxr_button_a", "up", "string", 0,0);
                }
                return false;
            }
        });

        // long press on A while the menu button is long pressed toggles hand tracking
        nr_Button_A.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(touch_protected ){return false;}
                // Hand tracking toggles only on the second of the two long presses. For example,
                // hold menu until its long click sets long_pressing_menu, then hold A; A's long
                // click calls ToggleHandTracking instead of setting long_pressing_a.
                if(long_pressing_menu){
                    if(nativeThread!=null){
                        nativeThread.ToggleHandTracking();
                    }
                }
                else{
                    long_pressing_a = true;
                }
                return false;
            }
        });

        nr_Button_B.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(touch_protected ){return false;}
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    nativeThread.UpdateButtonDown(getPresetInteger(R.integer.nrButton_B));
                    sendFirebaseEvent("cloudxr_button", "cloudxr_button_b", "down", "string", 0,0);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    nativeThread.UpdateButtonUp(getPresetInteger(R.integer.nrButton_B));
                    sendFirebaseEvent("cloudxr_button", "cloudxr_button_b", "up", "string", 0,0);
                }
                return false;
            }
        });

        nr_Button_System.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(touch_protected ){return false;}
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    nativeThread.UpdateButtonDown(getPresetInteger(R.integer.nrButton_System));
                    sendFirebaseEvent("cloudxr_button", "cloudxr_button_menu", "down", "string", 0,0);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    nativeThread.UpdateButtonUp(getPresetInteger(R.integer.nrButton_System));
                    long_pressing_menu = false;
                    sendFirebaseEvent("cloudxr_button", "cloudxr_button_menu", "up", "string", 0,0);
                }
                return false;
            }
        });
        nr_Button_System.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(touch_protected ){return false;}
                // Mirror of A's rule: a menu long press while A is already long-pressed toggles
                // hand tracking.
                if(long_pressing_a){
                    if(nativeThread!=null){
                        nativeThread.ToggleHandTracking();
                    }
                }
                else{
                    long_pressing_menu = true;
                }
                return false;
            }
        });

        nr_Button_Teleport.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(touch_protected ){return false;}
                // Offsets are reloaded on every touch event, down and move included. The z default
                // of 1.5 applies when nothing has been saved.
                prevX = prefs.getFloat(xOffsetPref, 0);
                prevY = prefs.getFloat(yOffsetPref, 0);
                prevZ = prefs.getFloat(zOffsetPref, 1.5f);

                // The pose dialog opens on lift, prefilled with the saved offsets.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    poseDialog = PoseOffsetDialog.show(CloudXRActivity.this, prevX, prevY, prevZ);
                    poseDialogShown = true;
                    sendFirebaseEvent("cloudxr_button", "cloudxr_button_teleport", "up", "string", 0,0);
                }
                return false;
            }
        });

        nr_Comprehensive_Trigger.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(touch_protected ){return;}
                // Progress maps to the analog range by dividing by 100: progress 80 sends 0.8.
                nativeThread.UpdateAnalogInput(getPresetInteger(R.integer.nrAnalog_Trigger), progress / 100f);
                // Progress above 80 switches the background to the "progress" drawable; at 80 or
                // below it uses the plain one.
                if( progress > 80){

                    nr_Comprehensive_Trigger.setBackground(AppCompatResources.getDrawable(CloudXRActivity.this, R.drawable.nr_trigger_progress));
                }
                else {
                    nr_Comprehensive_Trigger.setBackground(AppCompatResources.getDrawable(CloudXRActivity.this, R.drawable.nr_trigger_background));
                }
                if(trigger_data_flag){
                    sendFirebaseEvent("cloudxr_button", "cloudxr_button_trigger", "move", "float", 0,progress / 100f);
                    trigger_data_flag = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(touch_protected ){return;}
                // Touch and click ids are ORed, so both go down in a single call and come up
                // together in onStopTrackingTouch.
                nativeThread.UpdateButtonDown(getPresetInteger(R.integer.nrButton_Trigger_Touch) | getPresetInteger(R.integer.nrButton_Trigger_Click));
                sendFirebaseEvent("cloudxr_button", "cloudxr_button_trigger", "down", "string", 0,0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The slider springs back to 0 even while protected. The early return then skips
                // the native release.
                nr_Comprehensive_Trigger.setProgress(0);
                if(touch_protected ){return;}
                nativeThread.UpdateAnalogInput(getPresetInteger(R.integer.nrAnalog_Trigger), 0);
                nativeThread.UpdateButtonUp(getPresetInteger(R.integer.nrButton_Trigger_Touch) | getPresetInteger(R.integer.nrButton_Trigger_Click));
                sendFirebaseEvent("cloudxr_button", "cloudxr_button_trigger", "up", "string", 0,0);
            }
        });

        // Snaps on release: a release at 62 goes to 100 and turns protection on; a release at 30
        // or at exactly 50 goes to 0 and turns it off.
        nr_Mistouch_Protection.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress > 50){
                    mistouch_inner_background.setImageResource(R.drawable.nr_slider_progress);
                }
                else{
                    mistouch_inner_background.setImageResource(R.drawable.nr_slider_background);
                }
                mistouch_protection_progress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mistouch_protection_progress > 50) {
                    nr_Mistouch_Protection.setProgress(100);
                    // The launching background covers the stream while locked. The poll's
                    // streaming case leaves it visible as long as touch_protected is true.
                    launching_background.setVisibility(View.VISIBLE);
                    mistouch_protection_text.setText(R.string.mistouch_protection_on_text);
                    touch_protected = true;
                    sendFirebaseEvent("cloudxr_button", "cloudxr_button_lock", "on", "string",0,0);
                } else {
                    nr_Mistouch_Protection.setProgress(0);
                    launching_background.setVisibility(View.INVISIBLE);
                    mistouch_protection_text.setText(R.string.mistouch_protection_off_text);

                    touch_protected = false;
                    sendFirebaseEvent("cloudxr_button", "cloudxr_button_lock", "off", "string", 0,0);
                }
            }
        });

        nr_Button_Reset.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(touch_protected ){return false;}
                // Recenters the controller on lift. A long press also ends in ACTION_UP, so
                // ResetController runs after ResetWorld too.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    nativeThread.ResetController();
                    sendFirebaseEvent("cloudxr_button", "cloudxr_button_recenter", "up", "string", 0,0);
                }
                return false;
            }
        });

        nr_Button_Reset.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(touch_protected ){return false;}
                // The long-click result false does not consume the press, so the lift still
                // reaches the touch listener.
                nativeThread.ResetWorld();
                sendFirebaseEvent("cloudxr_button", "cloudxr_button_recenter_world", "up", "string",0,0);
                return false;
            }
        });

        joystick.setOnMoveListener(new JoystickView.OnMoveListener() {
            @Override
            public void onMove(int angle, int strength) {
                if(touch_protected ){return;}
                if (joystick_touched) {
                    // map normalized 0..100 to -1..1, y axis inverted
                    float joystick_x = joystick.getNormalizedX() / 50f - 1.0f;
                    // Worked example: normalized x 75 gives 75/50 − 1 = 0.5; normalized y 25 gives
                    // −25/50 + 1 = 0.5, so pushing up is positive. The centre, 50, gives 0 on both
                    // axes.
                    float joystick_y = -joystick.getNormalizedY() / 50f + 1.0f;
                    nativeThread.UpdateAnalogInput(getPresetInteger(R.integer.nrAnalog_JoystickX), joystick_x);
                    nativeThread.UpdateAnalogInput(getPresetInteger(R.integer.nrAnalog_JoystickY), joystick_y);
                    if(joystick_data_flag){
                        sendFirebaseEvent("cloudxr_button", "cloudxr_button_joystick", "x", "float", 0,joystick_x);
                        sendFirebaseEvent("cloudxr_button", "cloudxr_button_joystick", "y", "float", 0,joystick_y);
                        joystick_data_flag = false;
                    }
                }
            }
        });
        joystick.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(touch_protected ){
                    return false;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    joystick.setButtonDrawable(AppCompatResources.getDrawable(CloudXRActivity.this, R.drawable.nr_joystick_button_down));
                    joystick_touched = true;
                    nativeThread.UpdateButtonDown(getPresetInteger(R.integer.nrButton_Joystick_Touch));
                    sendFirebaseEvent("cloudxr_button", "cloudxr_button_joystick", "down", "string",0,0);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    joystick.setButtonDrawable(AppCompatResources.getDrawable(CloudXRActivity.this, R.drawable.nr_joystick_button));
                    // The axes are zeroed before the touch button is released, so the last values
                    // native receives are centred.
                    nativeThread.UpdateAnalogInput(getPresetInteger(R.integer.nrAnalog_JoystickX), 0);
                    nativeThread.UpdateAnalogInput(getPresetInteger(R.integer.nrAnalog_JoystickY), 0);
                    nativeThread.UpdateButtonUp(getPresetInteger(R.integer.nrButton_Joystick_Touch));
                    joystick_touched = false;
                    sendFirebaseEvent("cloudxr_button", "cloudxr_button_joystick", "up", "string", 0,0);
                }
                return false;
            }
        });

        nr_Button_Exit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(touch_protected ){return false;}
                // Ending the task on lift leads to onDestroy and the process kill.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    sendFirebaseEvent("cloudxr_button", "cloudxr_button_exit", "up", "string", 0,0);
                    finishAndRemoveTask();
                }
                return false;
            }
        });

    }

    private int getPresetInteger(int id) {
        // Resource integers serve as the native button and analog ids.
        return getResources().getInteger(id);
    }

    /**
     * Posts to the UI thread, so the poll loop on the native looper can call it.
     */
    private void updateConnectionStatusText(int res) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connection_state.setText(res);
            }
        });
    }

    /**
     * Same posting as updateConnectionStatusText, for any text view and string.
     */
    private void updateTextView(TextView t, String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                t.setText(s);
            }
        });
    }


    ConnectivityManager connectivityManager;
    /**
     * Assigned only when the active network at startup is Wi-Fi.
     */
    WifiManager wifiManager;


    /**
     * Saves the address and height, updates the cached values used to prefill the dialog, and
     * pushes address, height and the startup network code to native on the caller's thread. It
     * then closes the initialization dialog on the UI thread.
     */
    public void setParams(final String serverIP, final float hmdHeight){
        SharedPreferences.Editor editor = prefs.edit();

        // Store the server IP address and HMD height as a pair.
        editor.putString(ipAddrPref, serverIP);
        editor.putFloat(hmdHeightPref, hmdHeight);
        editor.apply();
        prevIP = serverIP;
        prevHeight = hmdHeight;

        nativeThread.SetServerIp(serverIP);
        nativeThread.SetHmdHeight(hmdHeight);
        nativeThread.SetConnectionInterface(networkInterface);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initializationDialog.dismiss();
                initializationDialogShown = false;
            }
        });
    }

    public void setPoseOffset(final float x, final float y, final float z){
        // Return code 0 means native accepted the offset and it is saved. Codes 1 to 3 show the
        // out-of-range toast and save nothing; any other code does neither.
        int rc = nativeThread.SetPoseOffset(x, y, z);
        switch (rc){
            case 0:
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat(xOffsetPref, x);
                editor.putFloat(yOffsetPref, y);
                editor.putFloat(zOffsetPref, z);
                editor.apply();
                break;
            case 1:
            case 2:
            case 3:
                Toast.makeText(CloudXRActivity.this, R.string.offset_out_of_range_text, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }

        // The pose dialog is closed whatever the native result was.
        poseDialog.dismiss();
        poseDialogShown = false;
    }

    public void resetPoseOffset(){
        // Only the native side is reset. The saved offsets stay in prefs, so the next teleport
        // dialog still shows the last accepted values.
        nativeThread.ResetPoseOffset();

        poseDialog.dismiss();
        poseDialogShown = false;
    }
    /**
     * Accessors for the two companion package names used by getCompanionPackageName.
     */
    public String getMainlandPackageName() {
        return MainlandPackageName;
    }
    public String getUniversalPackageName() {
        return UniversalPackageName;
    }

    /*
     * disable the back key
     * */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming BACK makes the back key do nothing here. Other keys return false without
        // calling super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                break;
        }

        return false;
    }

    long start_time = 0;
    /**
     * Gates the extra lifecycle and connection-state log lines; it is set only here.
     */
    boolean logging_connection = true;
    /**
     * Last state the poll loop handled, used to log each connection event once on entry. -1 stands
     * for ready to connect.
     */
    int last_connection_state = -1;
    /**
     * Ensures one disconnection toast per disconnection.
     */
    boolean disconnection_shown = false;

    /**
     * Sends a custom analytics event through AnalyticsProxy
     */
    private void sendFirebaseEvent(String item_id, String item_name, String item_variant, String content_type, long value_int, float value){
        // item_id and item_name are always set, and the event is logged under item_name.
        // content_type "int" adds the long value and "float" the float value. "string" adds only
        // the type and variant. Any other type, such as the "null" the connection events pass,
        // drops the variant too. For example, trigger movement at 0.8 logs under
        // "cloudxr_button_trigger" with variant "move" and value 0.8.
        Bundle params = new Bundle();
        params.putString("item_id", item_id);
        params.putString("item_name", item_name);
        switch (content_type){
            case "string":
                params.putString("content_type", content_type);
                params.putString("item_variant", item_variant);
                break;
            case "int":
                params.putString("content_type", content_type);
                params.putString("item_variant", item_variant);
                params.putLong("value", value_int);
                break;
            case "float":
                params.putString("content_type", content_type);
                params.putString("item_variant", item_variant);
                params.putFloat("value", value);
                break;
            default:
                break;
        }
        AnalyticsProxy.logEvent(item_name, params);
    }

}

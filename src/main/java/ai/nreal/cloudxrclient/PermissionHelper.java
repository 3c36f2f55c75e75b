/*
 * Checks, requests and explains the runtime permissions the app needs, and opens the app's system
 * settings page. hasPermissions and requestPermissions use the same four permissions, so a request
 * covers exactly what the check tests. shouldShowRequestPermissionRationale looks at a wider set
 * of eight. Request results come back to the activity's onRequestPermissionsResult with request
 * code 0.
 */
package ai.nreal.cloudxrclient;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {

    // permission code
    private static final int PERMISSION_CODE = 0;
    /**
     * INTERNET, ACCESS_NETWORK_STATE and WAKE_LOCK are normal permissions granted at install, so
     * of the four checked, RECORD_AUDIO is the one the user decides at runtime.
     */
    private static final String INTERNET_PERMISSION=Manifest.permission.INTERNET;
    private static final String ACCESS_NETWORK_STATE=Manifest.permission.ACCESS_NETWORK_STATE;
    private static final String RECORD_AUDIO=Manifest.permission.RECORD_AUDIO;
    private static final String WAKE_LOCK=Manifest.permission.WAKE_LOCK;
    /**
     * The storage, camera and Bluetooth constants are used only by the rationale check, not by the
     * check or the request.
     */
    private static final String READ_PERMISSION=Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE_PERMISSION=Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String CAMERA=Manifest.permission.CAMERA;
    private static final String BLUETOOTH=Manifest.permission.BLUETOOTH;


    // check permission
    public static boolean hasPermissions(Activity activity) {
        // All four must be granted; the && chain stops at the first one that is not.
        return ContextCompat.checkSelfPermission(activity , INTERNET_PERMISSION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity , ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, WAKE_LOCK) == PackageManager.PERMISSION_GRANTED;
    }

    //request permission
    public static void requestPermissions(Activity activity) {
        String[] permissions = new String[]{
                INTERNET_PERMISSION,
                ACCESS_NETWORK_STATE,
                RECORD_AUDIO,
                WAKE_LOCK
        };

        // Returns at once; the system dialog shows for each permission not yet granted, and the
        // answer arrives later in a callback.
        ActivityCompat.requestPermissions(activity, permissions, PERMISSION_CODE);

    }

    /**
     * True if any of the eight was denied before without "don't ask again"; false on a first ask
     * and after a permanent denial alike.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity) {
        // 禁用后再次询问权限,用于提醒用户为什么向其索取权限
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, INTERNET_PERMISSION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, READ_PERMISSION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, WRITE_PERMISSION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, RECORD_AUDIO)||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, CAMERA)||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, WAKE_LOCK)||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, BLUETOOTH)||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, ACCESS_NETWORK_STATE);
    }


    /**
     * Opens the system details page for this app through a "package:" URI built from the package
     * name, where the user can grant permissions by hand.
     */
    public static void launchPermissionSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }


}

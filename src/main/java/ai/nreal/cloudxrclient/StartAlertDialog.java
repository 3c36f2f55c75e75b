package ai.nreal.cloudxrclient;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Alert shown when the native context reports an error at start. Its only button exits the app.
 */
public class StartAlertDialog {
    public static AlertDialog show(final CloudXRActivity cloudXRActivity, int errorCode) {
        return new AlertDialog.Builder(cloudXRActivity)
                .setTitle(R.string.start_alert_title)
                .setMessage(cloudXRActivity.getString(R.string.start_alert_message, errorCode))
                .setPositiveButton(R.string.button_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        cloudXRActivity.finishAndRemoveTask();
                    }
                })
                .setCancelable(false)
                .show();
    }
}

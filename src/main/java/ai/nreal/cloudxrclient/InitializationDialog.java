/*
 * Builds and shows a startup dialog where the user enters a server IP address and a headset
 * height, either typed in or picked from devices found by a subnet scan. The scan callback stores
 * each device's IP in one list and posts its hostname to the list view's adapter, and a tapped
 * row's position is then used to read back the IP. Go checks both fields and hands them to the
 * activity's setParams, Exit ends the task, and tapping the prep URL copies it to the clipboard.
 */
package ai.nreal.cloudxrclient;

import ai.nreal.cloudxrclient.network.Device;
import ai.nreal.cloudxrclient.network.SubnetDevices;

import android.app.AlertDialog;
import android.content.Context;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.commons.lang3.math.NumberUtils;

public class InitializationDialog {
    /**
     * prevIp and prevHeight prefill the fields, and the dialog is already on screen when it is
     * returned.
     */
    public static AlertDialog show(final CloudXRActivity cloudXRActivity,
                                   String prevIp, float prevHeight) {
        // The layout is inflated with no parent because the dialog builder attaches it through
        // setView below.
        View view = cloudXRActivity.getLayoutInflater().inflate(R.layout.startup_dialog, null);
        final EditText serverIp = view.findViewById(R.id.server_ip);
        final EditText hmdHeight = view.findViewById(R.id.hmd_height);
        final TextView prepUrl = view.findViewById(R.id.prep_url);
        final Button goButton = view.findViewById(R.id.cnt_button_go);
        final Button exitButton = view.findViewById(R.id.cnt_button_exit);
        final ListView deviceList = view.findViewById(R.id.device_list);

        prepUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the URL as plain text, then confirms with a short toast.
                ClipboardManager cbman = (ClipboardManager) cloudXRActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                cbman.setText(prepUrl.getText());
                Toast.makeText(cloudXRActivity, cloudXRActivity.getString(R.string.prep_copied), Toast.LENGTH_SHORT).show();
            }
        });

        // Hints show only while a field is empty, so the prefilled values replace them; a
        // prevHeight of 1.6f is written as "1.6".
        serverIp.setHint("192.168.0.1");
        serverIp.setText(prevIp);
        hmdHeight.setHint("1.6");
        hmdHeight.setText(String.valueOf(prevHeight));

        // listIPs and hostnames grow together, one entry per found device, so a row position in
        // the list view points at the matching IP.
        final ArrayList<String> listIPs = new ArrayList<>();
        final ArrayList<String> hostnames = new ArrayList<>();
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(cloudXRActivity, R.layout.device, hostnames);
        deviceList.setAdapter(adapter);

        // Find devices available on the network.
        if (cloudXRActivity.networkInterface == 2 || cloudXRActivity.networkInterface == 3) {
            try {
                // If the scan setup throws IllegalAccessError, the error is logged and the dialog
                // still works with manual entry only.
                SubnetDevices subnetDevices = SubnetDevices.fromLocalAddress();
                subnetDevices.findDevices(new SubnetDevices.OnSubnetDeviceFound() {
                    @Override
                    public void onDeviceFound(Device device) {
                        listIPs.add(device.ip);
                        Log.d("IP Scan", device.ip);
                        // The IP is stored at once, but the adapter change is posted to the UI
                        // thread because the adapter feeds a visible view.
                        cloudXRActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.add(device.hostname);
                            }
                        });
                    }

                    // The final list is ignored, because rows are added one by one as each device
                    // arrives.
                    @Override
                    public void onFinished(ArrayList<Device> devicesFound) {
                    }
                });
            } catch (IllegalAccessError err) {
                Log.e("CloudXR INIT", String.format("%s", err));
            }
        }

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                cloudXRActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The position i indexes listIPs, the list the scan fills in the same
                        // order as the hostnames.
                        serverIp.setText(listIPs.get(i));
                    }
                });
            }
        });

        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ip_addr = serverIp.getText().toString();
                // Both checks run even when the first fails, so a bad IP and a bad height each
                // show their own toast.
                boolean err = false;

                if (!Patterns.IP_ADDRESS.matcher(ip_addr).matches()) {
                    Toast.makeText(cloudXRActivity, R.string.invalid_ip_text, Toast.LENGTH_SHORT).show();
                    err = true;
                }
                // isParsable accepts plain numbers such as "1.6" and rejects empty text, so the
                // parseFloat below gets text it can read.
                if (!NumberUtils.isParsable(hmdHeight.getText().toString())) {
                    Toast.makeText(cloudXRActivity, R.string.invalid_height_text, Toast.LENGTH_SHORT).show();
                    err = true;
                }

                if (!err) {
                    float height = Float.parseFloat(hmdHeight.getText().toString());
                    // The dialog is not dismissed here; the activity receives the values and
                    // decides what happens next.
                    cloudXRActivity.setParams(ip_addr, height);
                }
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cloudXRActivity.finishAndRemoveTask();
            }
        });

        // Not cancelable, so back presses and outside taps leave it open; closing it is left to
        // whoever holds the returned dialog.
        return new AlertDialog.Builder(cloudXRActivity)
                .setView(view)
                .setCancelable(false)
                .show();
    }
}

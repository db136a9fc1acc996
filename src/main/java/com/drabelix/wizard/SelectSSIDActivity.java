/*
 * Collects the Wi-Fi name and password a camera should join and hands them to QRCodeActivity. The
 * network field starts with the SSID the phone is connected to, and the user can edit it, open the
 * system Wi-Fi settings, or pick from a scan list. WifiScanReceiver fills that list with 2.4 GHz
 * networks other than camera access points, moving entries from searchResult into wifiSsidArray,
 * which backs the picker. Next starts QRCodeActivity for a result, and onActivityResult passes an
 * OK, already-exists or cancelled result straight back to this screen's caller and closes it.
 */
package com.drabelix.wizard;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drabelix.easyicamhd.Constants;
import com.drabelix.easyicamhd.R;
import com.drabelix.utility.DlgWaitSetAdv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.Vector;

public class SelectSSIDActivity extends AppCompatActivity {

    private static final String TAG = "QRCodeActivity";

    public final static int QRcodeWidth = 500;
    private static final int GENERATE_QRCODE = 1;
    private static final int SHOW_QRCODE = 2;

    private static final int MSG_MULTICAST_TIMEOUT = 3;
    private static final int MSG_ONLINE_RECEIVED = 4;

    private static final int TIMER_MULTICAST_TIMEOUT = 1000 * 60 * 2;   /**< multicast timeout */

    private Bitmap bitmap;
    private Thread thread;

    private DlgWaitSetAdv dialogScanning;
    private EditText editNetwork;
    private EditText editPassword;
    private String EditTextValue;
    private Button imgBtnBack = null;
    private Button btnNext = null;
    private AlertDialog alertDialog = null;
    private AlertDialog wifiAlertDialog = null;
    private ImageButton btnShowPassword = null;
    private ImageView qrCodeImageView;

    /**
     * Backs the picker's adapter; cleared in scanWifiAp before each scan and filled on the UI
     * thread from searchResult, so a list position maps directly to an SSID.
     */
    private ArrayList<String> wifiSsidArray = new ArrayList<String>();

    private Timer multicastTimer = null;

    private String onlineMessage = null;
    private String UID = "", Password = "";
    private boolean bQRCodeGenerated = false;
    private boolean bComplete = false;

    private WifiScanReceiver wifiReceiver;

    // define a wifi ssid information
    private List<SSID_Info> searchResult = Collections
            .synchronizedList(new Vector<SSID_Info>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.icv_wizard_select_ssid);
        imgBtnBack = (Button) findViewById(R.id.imgBtnBack);
        imgBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Back returns RESULT_CANCELED with an empty intent to the caller.
                Intent it = new Intent();
                setResult(RESULT_CANCELED, it);
                finish();
            }
        });

        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                Intent it = new Intent();
                // Field texts are passed as typed, including an empty password; QRCodeActivity
                // reads them as "ssid" and "password", and its result returns under
                // Constants.REQUEST_CODE_CAMERA_ADD.
                it.setClass(SelectSSIDActivity.this, QRCodeActivity.class);
                bundle.putString("ssid", editNetwork.getText().toString());
                bundle.putString("password", editPassword.getText().toString());
                it.putExtras(bundle);
                startActivityForResult(it, Constants.REQUEST_CODE_CAMERA_ADD);
            }
        });

        editNetwork = (EditText) findViewById(R.id.editNetwork);
        editNetwork.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The hint shows only while the field lacks focus, and is cleared as soon as it
                // gains focus.
                if (!hasFocus) {
                    editNetwork.setHint(R.string.sc_network_hint);
                } else {
                    editNetwork.setHint("");
                }
            }
        });
        // getConnectedSsid returns null when no network name is known; TextView.setText(null) then
        // leaves the field empty.
        editNetwork.setText(getConnectedSsid(this));

        editPassword = (EditText) findViewById(R.id.editPassword);
        editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    editPassword.setHint(R.string.sc_password_hint);

                } else {
                    editPassword.setHint("");
                }
            }
        });
        // open the system wifi settings
        Button btnSearch = (Button) findViewById(R.id.btnSearchWifi);
        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        // to show or hide the password
        btnShowPassword = (ImageButton) findViewById(R.id.btnShowPassword);
        btnShowPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The toggle keys on the exact input-type value: only the plain text-password
                // combination counts as hidden, and any other value switches the field back to
                // hidden.
                if (editPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    // to show the password
                    editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // Changing the input type can move the cursor, so it is put back at the end of
                    // the text in both branches.
                    editPassword.setSelection(editPassword.getText().length());
                    btnShowPassword.setBackgroundResource(R.drawable.icon_eye_hide_field);
                } else {
                    editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    editPassword.setSelection(editPassword.getText().length());
                    btnShowPassword.setBackgroundResource(R.drawable.icon_eye_show_field);
                }

            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * To judge the SSID if belong to the APMode camera
     *
     * @param ssid
     * @return true: if belong APMode false: otherwise
     */
    public boolean isCameraAp(String ssid) {
        // Matches by the prefix in R.string.camera_prefix, so any SSID starting with that text
        // counts as a camera access point; a null SSID gives false.
        boolean cameraAp = false;
        String apPrefix = getString(R.string.camera_prefix);
        if (ssid != null && ssid.startsWith(apPrefix)) {
            cameraAp = true;
        }
        return cameraAp;
    }

    /**
     * to get connected wifi ssid
     * @param context
     * @return
     */
    public static String getConnectedSsid(Context context) {
        String ssid = null;
        WifiManager wifiM = (WifiManager) context.getSystemService(WIFI_SERVICE);
        WifiInfo info = wifiM.getConnectionInfo();
        // not connected, or no location right: the platform's unknown-SSID text is no network name
        if (info != null && !WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            // The platform returns a UTF-8 name wrapped in double quotes; every quote character is
            // removed, including any inside the name itself.
            ssid = info.getSSID().replaceAll("\"", "");
        }
        return ssid;
    }

    /**
     * Shows a non-cancellable wait dialog, registers WifiScanReceiver for
     * SCAN_RESULTS_AVAILABLE_ACTION and only then starts the scan, so the results broadcast can't
     * arrive before the receiver is in place. The receiver later dismisses the dialog and
     * unregisters itself.
     */
    private void scanWifiAp() {
        // scanWifi needs to take several seconds
        // so have it display a progress bar while doing that work
        dialogScanning = new DlgWaitSetAdv(SelectSSIDActivity.this, 100, R.string.tips_scanning, null);
        dialogScanning.setCancelable(false);
        dialogScanning.show();

        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        wifiReceiver = new WifiScanReceiver();
        registerReceiver(wifiReceiver, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Cleared before the scan so the new results replace the previous list instead of
        // appending to it.
        wifiSsidArray.clear();
        wifiManager.startScan();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK, Constants.RESULT_ALREADY_EXIST and RESULT_CANCELED are forwarded with the
        // same data intent and this screen closes, so leaving the QR screen by its back button
        // also closes this one; any other code leaves it open.
        if(requestCode == Constants.REQUEST_CODE_CAMERA_ADD){
            if(resultCode == RESULT_OK || resultCode == Constants.RESULT_ALREADY_EXIST || resultCode == RESULT_CANCELED) {
                setResult(resultCode, data);
                finish();
            }
        }
    }

    /**
     * Handles one scan-results broadcast: copies the 2.4 GHz entries into searchResult,
     * unregisters itself so later broadcasts are ignored until scanWifiAp registers again, then on
     * the UI thread closes the wait dialog, adds the non-camera SSIDs to wifiSsidArray and opens
     * the picker.
     */
    private class WifiScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            searchResult.clear();
            List<ScanResult> scanResult = wifiManager.getScanResults();
            // add the 2.4 GHz scanning results to scan list
            for (int i = 0; i < scanResult.size(); i++) {
                int frequency = scanResult.get(i).frequency;
                // Band check in MHz with both ends inclusive: a network on 2437 is kept, one on
                // 5180 is dropped.
                if (frequency <= 2500 && frequency >= 2400) {
                    String ssid = scanResult.get(i).SSID;
                    String ssidCap = scanResult.get(i).capabilities;
                    SSID_Info ssidObject = new SSID_Info(ssid, ssidCap);
                    searchResult.add(ssidObject);
                }
            }
            // unregister the receiver
            unregisterReceiver(wifiReceiver);

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // close the scanning dialog
                    if (dialogScanning != null) {
                        dialogScanning.dismiss();
                        dialogScanning = null;
                    }
                    // add these SSID to wifiSsidArray
                    for (int i = 0; i < searchResult.size(); i++) {
                        // Names starting with the camera prefix are left out; SSIDs are not
                        // de-duplicated, so a network heard from two access points appears twice.
                        if (!isCameraAp(searchResult.get(i).SSID)) {
                            wifiSsidArray
                                    .add(searchResult.get(i).SSID);
                        }
                    }
                    showSearchResult();
                }
            });
        }
    }

    /**
     * to predefine the model of a SSID information
     */
    private class SSID_Info {
        /**
         * SSID as reported by the scan, and Capability is the ScanResult capabilities string.
         */
        public String SSID;// to record SSID
        public String Capability;// to record capability

        // construct function
        public SSID_Info(String ssid, String capability) {
            SSID = ssid;
            Capability = capability;
        }
    }
    /**
     * to show all the scanned SSID
     */
    private void showSearchResult() {
        // Builds a list dialog over wifiSsidArray: a ListView inside a themed LinearLayout, with a
        // white background and black dividers and text. Tapping a row copies that SSID into the
        // network field and closes the dialog; Cancel closes it without change.
        LinearLayout linearLayoutTopView = new LinearLayout(
                new ContextThemeWrapper(this, R.style.CustomListView));
        linearLayoutTopView.setLayoutParams(new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));

        ListView listView = new ListView(SelectSSIDActivity.this);
        listView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT));
        listView.setBackgroundColor(Color.WHITE);

        listView.setDivider(new ColorDrawable(Color.BLACK));
        listView.setDividerHeight(2);
        listView.setFadingEdgeLength(1);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, wifiSsidArray) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                final View rowView = super.getView(position, convertView,
                        parent);

                // Each row's text is set to black to match the white list background set above,
                // whether the row view is new or reused.
                final TextView textView = (TextView) rowView
                        .findViewById(android.R.id.text1);
                // Set the text color of TextView (ListView Item)
                textView.setTextColor(Color.BLACK);

                return rowView;
            }
        };

        listView.setAdapter(adapter);
        linearLayoutTopView.addView(listView);
        alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                R.style.ListDialogCustom))
                .setView(linearLayoutTopView)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }
                        }).create();

        // Touches outside don't close the list; only Cancel or a row tap do.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        // set a click listener for the list
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // The position indexes wifiSsidArray, the same list the adapter shows, so the
                // tapped text is what lands in the field.
                editNetwork.setText(wifiSsidArray.get(position));
                alertDialog.dismiss();
            }
        });
    }
}

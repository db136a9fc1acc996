/*
 * Shows details about one camera: its UID, this app's version and firmware versions read back from
 * the camera. onCreate finds the camera in MainActivity's shared lists by UUID and UID, registers
 * this activity as its IOTC listener, then sends a device-info request. The camera's replies reach
 * receiveIOCtrlData on the SDK side, which forwards them to a Handler that fills in the version
 * fields. OK, Cancel and the back key all leave through quit; the QR button opens
 * UIDQRCodeActivity; the pet-upgrade button sends an OTA request to the camera.
 */
package com.drabelix.easyicamhd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

public class SmcAboutDeviceActivity extends Activity
        implements IRegisterIOTCListener {
    private TextView textUID;
    private TextView textAppVersion;
    private TextView textCamVersion;
    private TextView textMCUVersion;
    private TextView textPetVersion;
    private LinearLayout layerPetVersion;
    private ImageView ImageView1, ImageView2;

    private Button btnPetUpgrade;
    private Button btnCamUpgrade;
    private Button btnOK;
    private Button btnCancel;
    private Button btnQRCode;

    /**
     * Stays null when no camera in MainActivity.CameraList matches the extras, so every camera
     * call below checks it first.
     */
    private MyCamera mCamera = null;
    private DeviceInfo mDevice = null;

    private static final int REQUEST_CODE_ADVANCED = 0;
    private boolean mIsModifyAdvancedSettingAndNeedReconnect = false;

    private OnClickListener btnOKOnClickListener = new OnClickListener() {
        public void onClick(View v) {
            quit(true);
        }
    };

    private OnClickListener btnCancelOnClickListener = new OnClickListener() {
        public void onClick(View v) {
            quit(false);
        }
    };

    private OnClickListener btnPetUpgradeOnClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (mCamera != null) {
                // Sends an OTA request built from a host, port 443 and a firmware path; nothing is
                // sent when no camera was matched.
                mCamera.sendIOCtrl(0, 1562,  AVIOCTRLDEFs.SMsgAVIoctrlSetOtaReq.parseContent("ota.vendor.example", 443, "https://ota.vendor.example/VMI136.fw"));
            }
        }
    };

    private OnClickListener btnCamUpgradeOnClickListener = new OnClickListener() {
        public void onClick(View v) {

        }
    };

    private OnClickListener btnQRCodeOnClickListener = new OnClickListener() {
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            // The QR screen receives the UID under the same "dev_uid" key this activity reads its
            // own extras with.
            bundle.putString("dev_uid", mDevice.UID);

            Intent intent = new Intent();
            intent.setClass(SmcAboutDeviceActivity.this, UIDQRCodeActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so handleMessage can touch views safely even though its messages come from the
     * listener callback.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            // The payload is the raw byte array that receiveIOCtrlData stored under "data";
            // msg.what holds the IO control message type.
            byte[] data = bd.getByteArray("data");
            switch (msg.what) {
                case 817: //返回版本号
                    byte[] smbVersion1 = new byte[16];
                    byte[] smbVersion2 = new byte[16];
                    byte[] smbVersion3 = new byte[16];

                    // The reply payload must be at least 64 bytes for these copies, or arraycopy
                    // throws; the three strings come from bytes 0–15, 16–31 and 48–63.
                    System.arraycopy(data, 0, smbVersion1, 0, 16);
                    System.arraycopy(data, 16, smbVersion2, 0, 16);
                    System.arraycopy(data, 48, smbVersion3, 0, 16);

                    String sVersion1 = Packet.getString(smbVersion1);
                    String sVersion2 = Packet.getString(smbVersion2);
                    String sVersion3 = Packet.getString(smbVersion3);
                    // MCU and pet versions are little-endian ints at fixed offsets
                    int mcuVersion = Packet.byteArrayToInt_Little(data, 76);
                    int petVersion = Packet.byteArrayToInt_Little(data, 80);

                    // Only the third string, from offset 48, is displayed as the camera version.
                    textCamVersion.setText(sVersion3);
                    // The MCU value is shown as a dotted quad through getVersion, while the pet
                    // value is shown as a plain decimal number.
                    textMCUVersion.setText(getVersion(mcuVersion));
                    textPetVersion.setText(String.valueOf(petVersion));
                    break;
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getText(R.string.dialog_EditCamera));
        setContentView(R.layout.smc_about_device);

        Bundle bundle = this.getIntent().getExtras();
        // The starting intent must carry both "dev_uuid" and "dev_uid"; a missing UUID would make
        // the equalsIgnoreCase calls below fail with a NullPointerException.
        String uuid = bundle.getString("dev_uuid");
        String uid = bundle.getString("dev_uid");

        // A device counts as a match only when both UUID and UID agree, ignoring case; the first
        // match wins.
        for (DeviceInfo camera : MainActivity.DeviceList) {
            if (uuid.equalsIgnoreCase(camera.UUID) && uid.equalsIgnoreCase(camera.UID)) {
                mDevice = camera;
                break;
            }
        }

        for (MyCamera camera : MainActivity.CameraList) {
            if (uuid.equalsIgnoreCase(camera.getUUID()) && uid.equalsIgnoreCase(camera.getUID())) {
                mCamera = camera;
                // This registration is undone in quit(), which the OK button, the Cancel button and
                // the back key all reach, or else in onDestroy().
                mCamera.registerIOTCListener(this);
                break;
            }
        }

        btnOK = (Button) findViewById(R.id.btnOK);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnPetUpgrade = (Button) findViewById(R.id.btnPetUpgrade);
        btnCamUpgrade = (Button) findViewById(R.id.btnCamUpgrade);
        btnQRCode = (Button) findViewById(R.id.btnQRCode);

        textUID = (TextView) findViewById(R.id.textUID);
        textAppVersion = (TextView) findViewById(R.id.textAppVersion);
        textCamVersion = (TextView) findViewById(R.id.textCamVersion);
        textMCUVersion = (TextView) findViewById(R.id.textMCUVersion);
        textPetVersion = (TextView) findViewById(R.id.textPetVersion);
        layerPetVersion = (LinearLayout) findViewById(R.id.layerPetVersion);
        ImageView1 = (ImageView) findViewById(R.id.ImageView1);
        ImageView2 = (ImageView) findViewById(R.id.ImageView2);
        // The pet version row and its two images stay at the layout's default visibility unless a
        // camera was matched and getPetSupport(0) returns true.
        if (mCamera != null && mCamera.getPetSupport(0)) {
            layerPetVersion.setVisibility(View.VISIBLE);
            ImageView1.setVisibility(View.VISIBLE);
            ImageView2.setVisibility(View.VISIBLE);
        }

        // The two upgrade buttons are revealed only once MainActivity.nShowMessageCount has
        // reached 10 or more.
        if (MainActivity.nShowMessageCount >= 10) {
            btnCamUpgrade.setVisibility(View.VISIBLE);
            btnPetUpgrade.setVisibility(View.VISIBLE);
        }

        String AppVersion = "";
        int appversionCode = 0;
        try {
            AppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            appversionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // For example, versionName "2.1" with versionCode 35 gives "2.1-35"; if the package lookup
        // fails the result is "-0".
        AppVersion = AppVersion + "-" + appversionCode;

        AppPreference.readServerListIndex(this);
        getPushTokenSent();
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("About", "get build fail");
        }

        textUID.setText(uid);
        textAppVersion.setText(AppVersion);

        btnOK.setOnClickListener(btnOKOnClickListener);
        btnCancel.setOnClickListener(btnCancelOnClickListener);
        btnPetUpgrade.setOnClickListener(btnPetUpgradeOnClickListener);
        btnCamUpgrade.setOnClickListener(btnCamUpgradeOnClickListener);
        btnQRCode.setOnClickListener(btnQRCodeOnClickListener);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The request is sent last, after the listener is registered and the text views are bound,
        // so a quick reply can always be displayed.
        if (mCamera != null) {
            mCamera.sendIOCtrl(0, 816, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters here as well, for the case where the activity ends without going through
        // quit.
        if (mCamera != null) {
            mCamera.unregisterIOTCListener(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After quit starts finishing the activity, the key event still goes on to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            quit(false);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ADVANCED) {
            Bundle bundle = data.getExtras();
        }
    }

    private String getPushTokenSent() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("push_token", Context.MODE_PRIVATE);
        return pref.getString("fcm.token", "");
    }

    /**
     * Unregisters the listener before finishing so that no further replies are posted to this
     * activity, then returns RESULT_OK with an empty intent to the caller.
     */
    private void quit(boolean saveSettings) {
        if (mCamera != null) {
            mCamera.unregisterIOTCListener(this);
        }

        Intent result = new Intent();
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void receiveSessionInfo(Camera camera, int cameraResultCode) {
    }

    @Override
    public void receiveChannelInfo(Camera camera, int channelId, int cameraResultCode) {
    }

    @Override
    public void receiveFrameInfo(Camera camera, int channelId, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int cameraResultCode) {
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int channelId, int avIOCtrlMsgType, byte[] data) {
        // Compared by reference, so only replies from the camera object matched in onCreate are
        // handled.
        if (mCamera == camera) {
            Bundle bd = new Bundle();
            bd.putInt("sessionChannel", channelId);
            bd.putByteArray("data", data);
            // The data is moved into a Message so that parsing and view updates happen on the main
            // thread instead of the SDK callback thread.
            Message msg = new Message();
            msg.what = avIOCtrlMsgType;
            msg.setData(bd);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void receiveFrameData(Camera camera, int channelId, Bitmap bmp) {
    }

    private String getVersion(int r) {
        byte[] b = new byte[4];

        StringBuffer data = new StringBuffer();
        b[3] = (byte) r;
        // The unsigned shift pulls in zeros from the left, so the sign bit is never copied into
        // the higher bytes.
        r >>>= 8;

        b[2] = (byte) r;
        r >>>= 8;

        b[1] = (byte) r;
        r >>>= 8;

        b[0] = (byte) r;
        // Masking with 0xFF makes each signed byte print as a value from 0 to 255.
        data.append((b[0] & 0xFF));
        data.append('.');
        data.append((b[1] & 0xFF));
        data.append('.');
        data.append((b[2] & 0xFF));
        data.append('.');
        data.append((b[3] & 0xFF));
        return data.toString();
    }
}

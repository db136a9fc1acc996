/*
 * Turns a Wi-Fi name and password into a QR code for a camera to scan, then waits for the camera
 * to announce itself and records it. onResume posts GENERATE_QRCODE to the handler, which encodes
 * the text on a worker thread and posts SHOW_QRCODE back. That step shows the image, starts a
 * two-minute timeout and starts the UDP listener. A received JSON message fills UID and Password
 * and posts MSG_ONLINE_RECEIVED, which after a 5 s pause calls setupComplete to store the camera
 * and return a result. View changes go through the handler, so they run on the thread that created
 * the activity.
 */
package com.drabelix.wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.selnelor.hisilink.WiFiAdmin;
import com.drabelix.easyicamhd.Constants;
import com.drabelix.easyicamhd.DatabaseManager;
import com.drabelix.easyicamhd.MainActivity;
import com.drabelix.easyicamhd.MyCamera;
import com.drabelix.easyicamhd.R;
import com.drabelix.utility.DlgWaitSetAdv;
import com.drabelix.utility.OnlineUdpReciever;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class QRCodeActivity extends AppCompatActivity{

    private static final String TAG = "QRCodeActivity";

    /**
     * Requested width and height of the QR code in pixels; TextToImageEncode also passes it as the
     * row stride when copying pixels into the bitmap.
     */
    public final static int QRcodeWidth = 500;
    private static final int GENERATE_QRCODE = 1;
    private static final int SHOW_QRCODE = 2;

    private static final int MSG_MULTICAST_TIMEOUT = 3;
    private static final int MSG_ONLINE_RECEIVED = 4;

    /**
     * 1000 * 60 * 2 = 120,000 ms, so the camera has two minutes after the code appears before the
     * failure image replaces it.
     */
    private static final int TIMER_MULTICAST_TIMEOUT = 1000 * 60 * 2;   /**< multicast timeout */

    private Bitmap bitmap;
    private Thread thread;

    private DlgWaitSetAdv dialogScanning;
    private EditText editNetwork;
    private EditText editPassword;
    private Button nextBtn;
    private String EditTextValue;
    private Button imgBtnBack = null;
    private AlertDialog alertDialog = null;
    private AlertDialog wifiAlertDialog = null;
    private ImageButton btnShowPassword = null;
    private ImageView qrCodeImageView;

    private ArrayList<String> wifiSsidArray = new ArrayList<String>();

    private Timer multicastTimer = null;
    private OnlineUdpReciever onlineUdpReceiver = null;

    /**
     * Network name and password read from the launching intent's "ssid" and "password" extras in
     * onCreate; together they form the encoded text.
     */
    private String mSSID;
    private String mPassword;

    private String onlineMessage = null;
    /**
     * Camera UID and password, empty until a received online message fills them; setupComplete
     * stores these values in the database and the result.
     */
    private String UID = "", Password = "";
    /**
     * Set once the code is on screen and the listener has started.
     */
    private boolean bQRCodeGenerated = false;
    /**
     * Set by the first MSG_ONLINE_RECEIVED, so a repeated announcement from the camera does not
     * schedule setupComplete a second time.
     */
    private boolean bComplete = false;

    // drives QR code generation, display and waiting for the camera's online message
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message message){
            switch(message.what){
                case MSG_MULTICAST_TIMEOUT:
                    // On timeout the listener is stopped and dropped, so no later message can
                    // complete the setup, and the failure image replaces the code.
                    if(onlineUdpReceiver != null){
                        onlineUdpReceiver.stop();
                    }
                    onlineUdpReceiver = null;
                    qrCodeImageView.setImageResource(R.drawable.icv_add_cam_failed);
                    Log.d(TAG, "MSG_MULTICAST_TIMEOUT");
                    break;
                case MSG_ONLINE_RECEIVED:
                    if(bComplete){
                        break;
                    }
                    bComplete = true;

                    if(onlineUdpReceiver != null){
                        onlineUdpReceiver.stop();
                    }
                    onlineUdpReceiver = null;
                    qrCodeImageView.setImageResource(R.drawable.icv_add_cam_ok);

                    // the success image shows for 5 s before the camera is stored; the wait is posted,
                    // so the screen stays live
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setupComplete();
                        }
                    }, 5000);

                    Log.d(TAG, "MSG_ONLINE_RECEIVED");
                    break;
                    case GENERATE_QRCODE:
                    // The wait dialog can't be cancelled, so the user waits until SHOW_QRCODE
                    // dismisses it.
                    dialogScanning = new DlgWaitSetAdv(QRCodeActivity.this, 100, R.string.tips_scanning, null);
                    dialogScanning.setCancelable(false);
                    dialogScanning.show();

                    // A listener from an earlier pass, for example before the screen was paused
                    // and resumed, is stopped so only one receives at a time.
                    if(onlineUdpReceiver != null){
                        onlineUdpReceiver.stop();
                    }
                    onlineUdpReceiver = null;

                    // Encoding runs off the handler's thread; the bitmap field carries the result
                    // across, and SHOW_QRCODE reads it once the posted message arrives.
                    new Thread(){
                        public void run() {
                            WiFiAdmin wifiAdmin = new WiFiAdmin(QRCodeActivity.this);
                            wifiAdmin.getWifiIPAdressString();

                            // SSID and password are joined by ";#;", e.g. HomeNet and abc123 give
                            // "HomeNet;#;abc123".
                            String textForEncoding = String.format("%s;#;%s", mSSID, mPassword);
                            try{
                                bitmap = TextToImageEncode(textForEncoding);
                            }catch (WriterException e){
                                e.printStackTrace();
                            }

                            Message message = handler.obtainMessage();
                            message.what = SHOW_QRCODE;
                            handler.sendMessage(message);
                        }
                    }.start();
                    break;
                case SHOW_QRCODE:
                    qrCodeImageView.setImageBitmap(bitmap);
                    if(dialogScanning != null){
                        dialogScanning.dismiss();
                        dialogScanning = null;
                    }

                    // Cancelling an older timer first leaves a single pending timeout when the
                    // code is shown again after a resume.
                    if (multicastTimer != null) {
                        multicastTimer.cancel();
                    }
                    multicastTimer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            Message message = handler.obtainMessage();
                            message.what = MSG_MULTICAST_TIMEOUT;
                            handler.sendMessage(message);
                        }
                    };
                    multicastTimer.schedule(timerTask, TIMER_MULTICAST_TIMEOUT);
                    if (onlineUdpReceiver != null) {
                        onlineUdpReceiver.stop();
                    }
                    onlineUdpReceiver = null;
                    recieveOnlineMessage();
                    bQRCodeGenerated = true;
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.icv_wizard_qrcode);

        Bundle bundle = this.getIntent().getExtras();
        mSSID = bundle.getString("ssid");
        mPassword = bundle.getString("password");

        imgBtnBack = (Button) findViewById(R.id.imgBtnBack);
        imgBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onlineUdpReceiver != null) {
                    onlineUdpReceiver.stop();
                }
                onlineUdpReceiver = null;
                Intent it = new Intent();
                setResult(RESULT_CANCELED, it);
                finish();
            }
        });

        qrCodeImageView = (ImageView)findViewById(R.id.qrCodeImageView);

        nextBtn = (Button) findViewById(R.id.btnNext);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        // Generate QR Code
        Message msg = handler.obtainMessage();
        // Sent on every resume, so returning to this screen regenerates the code, restarts the
        // listener and resets the timeout.
        msg.what = GENERATE_QRCODE;
        handler.sendMessage(msg);
    }

    // stops the timeout timer, the receiver and the pending steps when the screen goes
    @Override
    protected void onDestroy() {
        if (multicastTimer != null) {
            multicastTimer.cancel();
        }
        if (onlineUdpReceiver != null) {
            onlineUdpReceiver.stop();
        }
        // Drops the delayed setupComplete runnable and any queued step, so none of them touches
        // the screen after it is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Renders text as a QR code bitmap: ZXing's MultiFormatWriter builds a BitMatrix, each set
     * module becomes the black colour resource and each clear one the white, and the colours are
     * copied into an ARGB_4444 bitmap. Returns null when the writer rejects its arguments with
     * IllegalArgumentException; a WriterException goes to the caller.
     */
    Bitmap TextToImageEncode(String Value) throws WriterException {
        BitMatrix bitMatrix;
        try {
            bitMatrix = new MultiFormatWriter().encode(
                    Value,
                    BarcodeFormat.QR_CODE,
                    QRcodeWidth, QRcodeWidth, null
            );

        } catch (IllegalArgumentException illegalArgumentException) {
            return null;
        }
        int bitMatrixWidth = bitMatrix.getWidth();
        int bitMatrixHeight = bitMatrix.getHeight();
        // Row-major layout: for a 500 by 500 matrix the array holds 250,000 colours and point (x,
        // y) sits at y * 500 + x.
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];
        for (int y = 0; y < bitMatrixHeight; y++) {
            int offset = y * bitMatrixWidth;
            for (int x = 0; x < bitMatrixWidth; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? getResources().getColor(R.color.black):getResources().getColor(R.color.white);
            }
        }
        Bitmap qrBitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444);
        // The stride given is QRcodeWidth, which equals bitMatrixWidth when the matrix comes back
        // at the requested size.
        qrBitmap.setPixels(pixels, 0, QRcodeWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return qrBitmap;
    }
    /**
     * To show warning when wifi is not open
     */
    private void showNullWifiAlertDialog() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String infoText = getResources().getString(R.string.sc_null_wifi);
        SpannableString spannableString = new SpannableString(infoText);
        // change the color of the text
        spannableString
                .setSpan(new ForegroundColorSpan(Color.BLACK), 0,
                        infoText.length(),
                        0);
        ssb.append(spannableString);
        // The message is the black-coloured text; the OK button's handler is empty, so pressing it
        // only closes the dialog as AlertDialog does by default.
        alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                R.style.AlertDialogCustom))
                .setMessage(spannableString)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).create();

        // Touches outside don't close the dialog; only the OK button does.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();


        // getButton and the message view exist only after show(), so the button colour and the
        // centred text are set after it.
        int blueColor = this.getResources().getColor(R.color.light_blue);
        Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if(btn != null){

            btn.setTextColor(blueColor);

            btn.invalidate();

        }
        TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);

        messageText.setGravity(Gravity.CENTER);
    }

    /**
     * Compares the received UID case-insensitively with every camera in MainActivity.CameraList. A
     * new camera is added to the database and described in the result bundle with RESULT_OK; a
     * known one returns only its "dev_uid" with Constants.RESULT_ALREADY_EXIST. Both paths stop
     * the listener and finish.
     */
    public void setupComplete() {
        boolean found = false;
        for (MyCamera camera : MainActivity.CameraList) {
            if (UID.equalsIgnoreCase(camera.getUID())) {
                found = true;
                break;
            }
        }
        Bundle bundle = new Bundle();
        if (!found) {
            // When the list is already at Constants.DEV_MAX_LIMITS, an alert is shown and the
            // method returns before finish(), so the screen stays open and no result is set.
            if(MainActivity.CameraList.size() >= Constants.DEV_MAX_LIMITS) {
                MainActivity.showAlert(this, getText(R.string.tips_warning), getText(R.string.tips_camera_full), getText(R.string.ok));
                return;
            }

            DatabaseManager dbManager = new DatabaseManager(QRCodeActivity.this);
            // Stored with the default camera name, the received UID and password and the default
            // viewer account string; the returned row id goes back to the caller as "db_id".
            long db_id = dbManager.addDevice(QRCodeActivity.this.getString(R.string.Default_Camera_Name), UID, "", "", this.getString(R.string.app_peer_def_acc), Password, 1, 0);

            bundle.putLong("db_id", db_id);
            bundle.putString("dev_nickname", "Camera");
            bundle.putString("dev_uid", UID);
            bundle.putString("dev_name", "");
            bundle.putString("dev_pwd", "");
            bundle.putString("view_acc", this.getString(R.string.app_peer_def_acc));
            bundle.putString("view_pwd", Password);
            bundle.putInt("video_quality", 0);
            bundle.putInt("camera_channel", 0);

            Intent retIntent = new Intent();
            retIntent.putExtras(bundle);
            setResult(RESULT_OK, retIntent);
        } else {
            Intent retIntent = new Intent();
            bundle.putString("dev_uid", UID);
            retIntent.putExtras(bundle);
            setResult(Constants.RESULT_ALREADY_EXIST, retIntent);
        }
        if(onlineUdpReceiver != null){
            onlineUdpReceiver.stop();
        }
        finish();
    }

    /**
     * Starts a fresh OnlineUdpReciever whose callback parses each message as JSON with "uid" and
     * "password" keys. The fields are set before the message is posted, so the handler and
     * setupComplete see the new values.
     */
    public void recieveOnlineMessage(){
        onlineUdpReceiver = new OnlineUdpReciever(new OnlineUdpReciever.onOnlineUdpRecievedListener() {
            @Override
            public void onOnlineUdpReceived(String message) {
                // the message carries the camera password, so its content is not logged
                Log.d(TAG, "message Received");
                try {
                    JSONObject object = new JSONObject(message);
                    UID = object.getString("uid");
                    Password = object.getString("password");
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_ONLINE_RECEIVED;
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        onlineUdpReceiver.start();
    }
}

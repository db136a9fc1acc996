/*
 * Lets the user read and set one feeder's manual feed amount, which the device stores in units of
 * 5. onCreate finds the device and camera in MainActivity's shared lists by UUID and UID,
 * registers for control replies and asks for the current amount. Replies arrive through a library
 * callback and are repackaged as Messages for a handler that updates the screen. OK sends the
 * picked amount and shows a waiting dialog; the next reply of type 1553, 1581 or 1583 closes it
 * with a success toast, or a 30-second timer replaces it with a failure alert. Back or Cancel
 * unregisters and finishes.
 */
package com.drabelix.petfeeder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.drabelix.easyicamhd.DeviceInfo;
import com.drabelix.easyicamhd.MainActivity;
import com.drabelix.easyicamhd.MyCamera;
import com.drabelix.easyicamhd.R;
import com.drabelix.widget.IOSDialog;
import com.drabelix.widget.pickerview.popwindow.NumberPickerPopWin;

public class PetFeedActivity extends Activity implements IRegisterIOTCListener {
    private static final int REQUEST_CODE_ADVANCED = 0;
    /**
     * Milliseconds the waiting dialog may stay up before the failure alert replaces it; 30000 is
     * 30 seconds.
     */
    private static final int DISMISS_DIALOG_COUNTDOWN = 30000;

    private Button btnOK;
    private Button btnCancel;
    private TextView edtWeight;

    private MyCamera mCamera = null;
    private DeviceInfo mDevice = null;

    private IOSDialog waitingDialog = null;
    private CountDownTimer animationCountDownTimer;
    private AlertDialog alertDialog = null;

    /**
     * Replies still expected before the waiting dialog closes. showWaitingDialog sets it and
     * hideWaitingDialog counts it down; it can go below zero when replies come with no dialog
     * showing, and the next showWaitingDialog resets it.
     */
    private int mWaitCount = 0;

    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // OK does not finish the screen; it only sends the amount and waits for the device's
            // answer.
            quit(true);
        }
    };

    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancel reports RESULT_OK to the caller, the same result that Back produces through
            // quit(false).
            quit(false);
        }
    };

    private View.OnTouchListener edtWeightOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //判断动作
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN://按下
                    Log.v("TAG", "TextView: ACTION_DOWN" + MotionEvent.ACTION_DOWN);

                    // A new picker opens on every press, and its callback writes the chosen text
                    // straight into edtWeight, which quit(true) later parses as an integer.
                    NumberPickerPopWin pop = new NumberPickerPopWin.Builder(PetFeedActivity.this, new NumberPickerPopWin.OnNumberPickListener() {
                        @Override
                        public void onNumberPickCompleted(int position, String text) {
                            edtWeight.setText(text);
                        }
                    }, 5, 650, 5, 0, 2)
                            .textConfirm(getText(R.string.ok).toString())
                            .textCancel(getText(R.string.cancel).toString())
                            .btnTextSize(16)
                            .viewTextSize(25)
                            .colorCancel(Color.parseColor("#999999"))
                            .colorConfirm(Color.parseColor("#009900"))
                            .build();
                    pop.showPopWin(PetFeedActivity.this);

                    break;
                case MotionEvent.ACTION_UP://松开
                    Log.v("TAG", "TextView : ACTION_UP" + MotionEvent.ACTION_UP);
            }

            // Returning false leaves the event unconsumed, so the TextView's own touch handling
            // still runs after the picker opens.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getText(R.string.dialog_EditCamera));
        setContentView(R.layout.pet_feed);

        // The extras must hold dev_uuid and dev_uid, both matched case-insensitively; if no camera
        // matches, mCamera stays null and no request is sent.
        Bundle bundle = this.getIntent().getExtras();
        String uuid = bundle.getString("dev_uuid");
        String uid = bundle.getString("dev_uid");

        for (DeviceInfo device : MainActivity.DeviceList) {
            if (uuid.equalsIgnoreCase(device.UUID) && uid.equalsIgnoreCase(device.UID)) {
                mDevice = device;
                break;
            }
        }

        for (MyCamera camera : MainActivity.CameraList) {
            if (uuid.equalsIgnoreCase(camera.getUUID()) && uid.equalsIgnoreCase(camera.getUID())) {
                mCamera = camera;
                // The listener is registered here and removed in quit(false) or onDestroy.
                mCamera.registerIOTCListener(this);
                break;
            }
        }

        btnOK = (Button) findViewById(R.id.btnOK);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        edtWeight = (TextView) findViewById(R.id.edtWeight);

        btnOK.setOnClickListener(btnOKOnClickListener);
        btnCancel.setOnClickListener(btnCancelOnClickListener);
        edtWeight.setOnTouchListener(edtWeightOnTouchListener);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Asks for the current amount with a GetManualFeedAmountReq on channel 0; any later 1581
        // or 1583 reply fills edtWeight.
        if(mCamera != null) mCamera.sendIOCtrl(0, 1580, AVIOCTRLDEFs.SMsgAVIoctrlGetManualFeedAmountReq.parseContent(0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also reached without quit(false), e.g. on rotation: no reply or timeout may reach this
        // screen after it.
        if (mCamera != null) {
            mCamera.unregisterIOTCListener(this);
        }
        // Stops the countdown so that its onFinish cannot build an alert for a destroyed activity.
        if (animationCountDownTimer != null) {
            animationCountDownTimer.cancel();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through quit(false) first, so the listener is removed before the default key
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            quit(false);
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ADVANCED) {
            Bundle bundle = data.getExtras();
        }
    }

    private void quit(boolean sendAmount) {
        if(sendAmount == true) {
            // A count of 1 means the first reply that reaches hideWaitingDialog closes the dialog.
            showWaitingDialog(1);

            try {
                // the amount is sent to the device in steps of 5
                int value = Integer.parseInt(edtWeight.getText().toString());
                // Integer division drops any remainder: a picked 125 is sent as 25, and a reply of
                // 25 shows as 125 again.
                value /= 5;

                // Sent on channel 0; the dialog stays up until hideWaitingDialog or the timer
                // closes it.
                mCamera.sendIOCtrl(0, 1582, AVIOCTRLDEFs.SMsgAVIoctrlSetManualFeedAmountReq.parseContent(value));
            } catch (NumberFormatException e) {
                // When the text cannot be parsed, nothing is sent, yet the waiting dialog stays up
                // and the timer later shows the failure alert.
                System.out.println("Could not parse " + e);
            }


        }
        else {
            if (mCamera != null) {
                mCamera.unregisterIOTCListener(this);
            }

            Intent result = new Intent();
            setResult(RESULT_OK, result);
            this.finish();
        }
    }

    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        if (mCamera == camera) {
            return;
        }
    }

    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int lostingFrameCount) {

    }

    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

    }

    /**
     * Called with control data from every camera this screen is registered with. Only data from
     * mCamera is forwarded, as a Message whose what is the message type and whose Bundle holds the
     * channel and the payload.
     */
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        if (mCamera != camera) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("sessionChannel", avChannel);
        bundle.putByteArray("data", data);

        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Made with the no-argument constructor, the handler is tied to the looper of the thread that
     * built the activity, so handleMessage runs there and may update views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");

            switch (msg.what) {
                // Only closes the wait; the payload is not read.
                case 1553: {
                    hideWaitingDialog();
                }
                break;
                case 1581:
                case 1583: {
                    hideWaitingDialog();

                    // A short or missing payload still closes the wait but leaves the field
                    // unchanged.
                    if (data == null || data.length < 4) {
                        break;
                    }
                    // Reads the first four bytes as a little-endian int in units of 5, so 25 is
                    // shown as 125.
                    int value = Packet.byteArrayToInt_Little(data, 0);
                    edtWeight.setText(String.valueOf(value * 5));
                }
                break;
            }
        }
    };

    /**
     * Builds a non-cancelable alert that shows only the Fail text. The button colour and the
     * centred message are applied after show(), because the dialog's views exist only once it is
     * shown.
     */
    private void showCanNotFindCameraAlertDialog(int originMode) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        String failedStr = getResources().getString(R.string.Fail);

        ssb.append(new SpannableString(failedStr));

        alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
                .setMessage(new SpannableString(failedStr))
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();

        int buttonColor = getResources().getColor(R.color.light_blue);
        Button btn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (btn != null) {
            btn.setTextColor(buttonColor);
            btn.invalidate();
        }

        TextView messageView = ((TextView) alertDialog.findViewById(android.R.id.message));
        messageView.setGravity(Gravity.CENTER);
    }

    /**
     * Shows the spinner and starts the 30-second timer. Whichever comes first, enough replies
     * through hideWaitingDialog or the timer's onFinish, sets waitingDialog to null, so the other
     * then finds no dialog to close.
     */
    int showWaitingDialog(int count) {
        // A second quick tap on OK keeps the dialog and timer already waiting.
        if (waitingDialog != null) {
            return 0;
        }
        mWaitCount = count;
        waitingDialog = new IOSDialog.Builder(this)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                })
                .setTitleColorRes(R.color.gray)
                .setMessageContent(R.string.tips_waiting)
                .setCancelable(false)
                .setSpinnerClockwise(true)
                .setSpinnerDuration(60)
                .setMessageContentGravity(Gravity.END)
                .build();
        waitingDialog.show();

        // Ticks every 500 ms do nothing; only onFinish has an effect.
        animationCountDownTimer = new CountDownTimer(DISMISS_DIALOG_COUNTDOWN, 500) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // The null check means a dialog already closed by a reply produces no failure
                // alert.
                if (waitingDialog != null) {
                    waitingDialog.dismiss();
                    waitingDialog = null;

                    showCanNotFindCameraAlertDialog(1);
                }
            }

        }.start();

        return 0;
    }

    void hideWaitingDialog() {
        // Also reached for replies to the initial read, when no dialog is up; then neither the
        // toast nor the alert appears.
        mWaitCount--;
        // With the count of 1 set by quit(true), the first reply takes it to 0 and closes the
        // dialog with a success toast.
        if (mWaitCount <= 0) {
            if (waitingDialog != null) {
                waitingDialog.dismiss();
                waitingDialog = null;

                // Successful
                Toast.makeText(this, getText(R.string.Successful), Toast.LENGTH_SHORT).show();
            }

            if (animationCountDownTimer != null) {
                animationCountDownTimer.cancel();
                animationCountDownTimer = null;
            }
        }
    }
}

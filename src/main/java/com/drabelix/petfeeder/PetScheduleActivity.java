/*
 * Lets the user view and edit a pet feeder's feed amount and its feeding schedule entries for one
 * device. onCreate finds the device and camera by the UUID and UID extras, registers for camera
 * callbacks and asks the device for the amount and the schedule. Replies arrive in
 * receiveIOCtrlData, pass through a Handler to the main thread, and either fill the amount field
 * or rebuild the static m_timeList that the adapter shows. Row pickers write straight into
 * m_timeList entries. OK sends both values and waits for two replies, with a 30 second timeout,
 * while Cancel or Back unregisters and finishes.
 */
package com.drabelix.petfeeder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself with the camera as an IOTC listener, but only IO control replies are acted on;
 * the frame, session and channel callbacks below do nothing.
 */
public class PetScheduleActivity extends Activity implements IRegisterIOTCListener {
    private static final int REQUEST_CODE_ADVANCED = 0;
    private MyCamera mCamera = null;
    private DeviceInfo mDevice = null;
    private DeviceInfo selectedDevice = null;
    private MyCamera selectedCamera = null;

    /**
     * Milliseconds the waiting dialog stays up without enough replies before it is replaced by the
     * failure dialog.
     */
    private static final int DISMISS_DIALOG_COUNTDOWN = 30000;

    private IOSDialog waitingDialog = null;
    private AlertDialog alertDialog = null;
    private Button btnOK;
    private Button btnCancel;
    private ListView listView;
    private TextView edtFoodAmount;
    /**
     * Replies still awaited before the waiting dialog closes. showWaitingDialog sets it and every
     * reply handled by the handler lowers it by one, including replies to the get requests sent in
     * onCreate, so it can go below zero before OK is pressed.
     */
    private int mWaitCount = 0;
    /**
     * Feed amount in display units, always a multiple of 5 after a reply; the device itself holds
     * the amount divided by 5.
     */
    private int mAmount = 650;
    /**
     * Static, so every instance of this screen shares one list. onCreate clears it, the
     * get-schedule reply replaces its contents, and the row pickers change its entries in place;
     * quit(true) sends it as it stands.
     */
    public static List<AVIOCTRLDEFs.FeedSchedule> m_timeList = new ArrayList<>();
    private TimeListAdapter adapter;
    private CountDownTimer animationCountDownTimer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(getText(R.string.dialog_EditCamera));

        this.setContentView(R.layout.pet_schedule);

        // The intent must carry both dev_uuid and dev_uid, since both are dereferenced in the
        // matching loops below.
        Bundle bundle = getIntent().getExtras();
        String uuid = bundle.getString("dev_uuid");
        String uid = bundle.getString("dev_uid");

        // Takes the first device whose UUID and UID both match, ignoring case.
        for (DeviceInfo device : MainActivity.DeviceList) {
            if (uuid.equalsIgnoreCase(device.UUID) && uid.equalsIgnoreCase(device.UID)) {
                mDevice = device;
                break;
            }
        }


        // Registering before the requests at the end of onCreate lets their replies reach
        // receiveIOCtrlData. If no camera matches, mCamera stays null and nothing is requested or
        // sent.
        for (MyCamera camera : MainActivity.CameraList) {
            if (uuid.equalsIgnoreCase(camera.getUUID()) && uid.equalsIgnoreCase(camera.getUID())) {
                mCamera = camera;
                mCamera.registerIOTCListener(this);
                break;
            }
        }

        btnOK = (Button) this.findViewById(R.id.btnOK);
        btnCancel = (Button) this.findViewById(R.id.btnCancel);
        listView = (ListView) this.findViewById(R.id.lstCameraList);
        edtFoodAmount = (TextView) this.findViewById(R.id.edtFoodAmount);


        adapter = new TimeListAdapter(this);


        // Six placeholder rows numbered 0 to 5, all disabled at 0:00 with weight 0, so the list
        // has rows before the device answers; the get-schedule reply replaces them.
        m_timeList.clear();
        for (byte i = 0; i < 6; i++) {
            m_timeList.add(new AVIOCTRLDEFs.FeedSchedule(i, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 0));
        }

        listView.setAdapter(adapter);

        btnOK.setOnClickListener(btnOKOnClickListener);
        btnCancel.setOnClickListener(btnCancelOnClickListener);
        edtFoodAmount.setOnTouchListener(edtFoodAmountOnTouchListener);

        // Values are chosen from pickers rather than typed, so the soft keyboard is kept hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The replies to these two requests, 1539 and 1549, are handled in the handler, and each
        // of them also calls hideWaitingDialog.
        if(null != mCamera){
            // request the current feed amount and the feeding schedule
            mCamera.sendIOCtrl(0, 1538, AVIOCTRLDEFs.SMsgAVIoctrlGetFeedAmountReq.parseContent(0));
            mCamera.sendIOCtrl(0, 1548, AVIOCTRLDEFs.SMsgAVIoctrlGetScheduleReq.parseContent(0) );
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also reached without quit(false), e.g. on rotation: no reply or timeout may reach this
        // screen after it.
        if(null != mCamera){
            mCamera.unregisterIOTCListener(this);
        }
        // Cancelling the timer keeps its onFinish from opening the failure dialog after the
        // activity is gone.
        if(animationCountDownTimer != null) {
            animationCountDownTimer.cancel();
        }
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
        // Back behaves like Cancel: edits are dropped, the listener is removed and the screen
        // finishes with RESULT_OK.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            quit(false);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_ADVANCED:
                Bundle bundle = data.getExtras();
                break;
        }
    }

    /**
     * With fWriteData true the screen stays open: it shows a waiting dialog expecting two replies
     * and sends the amount and the schedule. With false it unregisters, sets RESULT_OK with an
     * empty intent and finishes, whatever was edited.
     */
    private void quit(boolean fWriteData){
        if(fWriteData){
            // Two replies are expected, 1557 for the amount and 1569 for the schedule. If mCamera
            // is null nothing is sent, and the dialog waits the full 30 seconds before showing the
            // failure dialog.
            showWaitingDialog(2);

            if(null != mCamera){
                int nAmount;
                try{
                    // The text normally comes from the 5 to 650 picker. Text that does not parse
                    // is replaced by 650, and the value is sent divided by 5, so 130 goes out as
                    // 26.
                    nAmount = Integer.parseInt(edtFoodAmount.getText().toString());
                }
                catch(NumberFormatException e) {
                    nAmount=650;
                }
                mAmount = nAmount;

                // send the new feed amount and the schedule list
                mCamera.sendIOCtrl(0, 1556, AVIOCTRLDEFs.SMsgAVIoctrlSetFeedAmountReq.parseContent(nAmount / 5));
                // The schedule goes out with weights already in units of 5, and with the hour and
                // minute bytes as the pickers stored them.
                mCamera.sendIOCtrl(0, 1568, AVIOCTRLDEFs.SMsgAVIoctrlSetPetScheduleReq.parseContent(m_timeList));
            }
        }else{
            if(null != mCamera){
                mCamera.unregisterIOTCListener(this);
            }
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    private static final class ViewHolder {
        public Button btnEnable;
        public Button btnSound;
        public EditText feedHour;
        public EditText feedMinute;
        public EditText feedWeight;
    }

    /**
     * Builds one row per m_timeList entry and reads the shared list on every call, so
     * notifyDataSetChanged is enough after the list is replaced.
     */
    private class TimeListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public TimeListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return m_timeList.size();
        }

        @Override
        public Object getItem(int position) {
            return m_timeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Held final so the picker callbacks below write into this same entry object, not into
            // a copy.
            final AVIOCTRLDEFs.FeedSchedule schedule = m_timeList.get(position);
            if (schedule == null) return null;

            // A new row is inflated only when no recycled view is offered; otherwise the holder
            // stored in the view's tag is reused.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.time_list, null);
                holder = new ViewHolder();
                holder.btnEnable = (Button) convertView.findViewById(R.id.btnEnable);
                holder.feedHour = (EditText) convertView.findViewById(R.id.feedHour);
                holder.feedMinute = (EditText) convertView.findViewById(R.id.feedMinute);
                holder.feedWeight = (EditText) convertView.findViewById(R.id.feedWeight);
                holder.btnSound = (Button) convertView.findViewById(R.id.btnSound);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder != null) {
                // An enable value of 1 shows pick_02, and any other value shows pick_01.
                if(schedule.enable ==1){
                    holder.btnEnable.setBackgroundResource(R.drawable.pick_02);
                }else{
                    holder.btnEnable.setBackgroundResource(R.drawable.pick_01);
                }
                // Hour and minute are shown as their signed byte values, read straight from the
                // entry.
                holder.feedHour.setText(String.valueOf(schedule.hour));
                holder.feedMinute.setText(String.valueOf(schedule.min));
                // Weight is held in units of 5 in an unsigned byte, so a stored 26 is shown as 130
                // and a stored 130 as 650.
                holder.feedWeight.setText(String.valueOf((schedule.weight & 0xFF) * 5));

                final ViewHolder finalHolder = holder;
                // Toggles enable on the entry now at this position and updates the button
                // background directly, without refreshing the list. The change reaches the device
                // only through quit(true).
                holder.btnEnable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AVIOCTRLDEFs.FeedSchedule item = m_timeList.get(position);
                        if(item.enable ==1){
                            item.enable = 0;
                            finalHolder.btnEnable.setBackgroundResource(R.drawable.pick_01);
                        }else{
                            item.enable =1;
                            finalHolder.btnEnable.setBackgroundResource(R.drawable.pick_02);
                        }
                    }
                });

                holder.feedHour.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // On ACTION_DOWN, opens an hour picker ranging 0 to 23 in steps of 1, seeded with
                // the entry's current hour. It returns false, so the EditText still gets the
                // touch.
                holder.feedHour.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {

                            new NumberPickerPopWin.Builder(PetScheduleActivity.this, new NumberPickerPopWin.OnNumberPickListener() {
                                @Override
                                public void onNumberPickCompleted(int pickedPosition, String number) {
                                    // The stored hour is pickedPosition - 1, so a position of 1 stores hour 0.
                                    // The text shown is the picker's number string, not the stored
                                    // byte.
                                    schedule.hour = (byte) (pickedPosition - 1);
                                    finalHolder.feedHour.setText(number);
                                }
                            }, 0, 23, 1, 0, schedule.hour)
                                    .textConfirm(getText(R.string.ok).toString())
                                    .textCancel(getText(R.string.cancel).toString())
                                    .btnTextSize(16) // 按钮文字大小
                                    .viewTextSize(25)
                                    .colorCancel(Color.parseColor("#999999"))
                                    .colorConfirm(Color.parseColor("#009900"))
                                    .build()
                                    .showPopWin(PetScheduleActivity.this);

                        }


                        // Runs for every touch event that reaches this listener, not only
                        // ACTION_DOWN.
                        Log.i("click text", "kakak");
                        return false;
                    }
                });

                // On ACTION_DOWN, opens a minute picker ranging 0 to 59 in steps of 1, seeded with
                // the entry's current minute; it returns false like the hour listener.
                holder.feedMinute.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            new NumberPickerPopWin.Builder(PetScheduleActivity.this, new NumberPickerPopWin.OnNumberPickListener() {
                                @Override
                                public void onNumberPickCompleted(int pickedPosition, String number) {
                                    // Same mapping as the hour picker: a position of 1 stores minute
                                    // 0.
                                    schedule.min = (byte)(pickedPosition - 1);
                                    finalHolder.feedMinute.setText(number);
                                }
                            }, 0, 59, 1, 0, schedule.min)
                                    .textConfirm(getText(R.string.ok).toString())
                                    .textCancel(getText(R.string.cancel).toString())
                                    .btnTextSize(16) // 按钮文字大小
                                    .viewTextSize(25)
                                    .colorCancel(Color.parseColor("#999999"))
                                    .colorConfirm(Color.parseColor("#009900"))
                                    .build()
                                    .showPopWin(PetScheduleActivity.this);

                        }

                        Log.i("click text", "kakak");
                        return false;
                    }
                });

                // Opens a weight picker ranging 5 to 650 in steps of 5, seeded from the stored
                // weight.
                holder.feedWeight.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The weight byte, read unsigned, is passed to the picker minus one. For
                        // example, weight 26 passes 25. Weight 0 would give -1, so it is clamped to 0.
                        int value = (schedule.weight & 0xFF) -1 ;
                        if(value < 0){
                            value =0;
                        }
                        // value is computed for every touch event but is used only when a picker
                        // opens on ACTION_DOWN.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            new NumberPickerPopWin.Builder(PetScheduleActivity.this, new NumberPickerPopWin.OnNumberPickListener() {
                                @Override
                                public void onNumberPickCompleted(int pickedPosition, String number) {
                                    // If number does not parse, units stays 0 and weight 0 is stored.
                                    // "130" stores 26, which shows again as 130 through weight *
                                    // 5.
                                    int units=0;
                                    try{
                                        units = Integer.parseInt(number) / 5;
                                    }catch(NumberFormatException e){

                                    }		                        finalHolder.feedWeight.setText(number);
                                    // The byte cast wraps values above 127. For example, 650 gives
                                    // 130 units, which is stored as -126, but reading it back with
                                    // & 0xFF gives 130 again, shown as 650.
                                    schedule.weight = (byte)units ;
                                }
                            }, 5, 650, 5, 0, value )
                                    .textConfirm(getText(R.string.ok).toString())
                                    .textCancel(getText(R.string.cancel).toString())
                                    .btnTextSize(16) // 按钮文字大小
                                    .viewTextSize(25)
                                    .colorCancel(Color.parseColor("#999999"))
                                    .colorConfirm(Color.parseColor("#009900"))
                                    .build()
                                    .showPopWin(PetScheduleActivity.this);

                        }


                        Log.i("click text", "kakak");
                        return false;
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Saves without closing. The screen stays open while the waiting dialog counts the replies.
     */
    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            quit(true);
        }
    };

    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            quit(false);
        }
    };

    /**
     * On ACTION_DOWN, opens a picker ranging 5 to 650 in steps of 5. The chosen number only
     * replaces the field's text; it is parsed and sent later by quit(true).
     */
    private View.OnTouchListener edtFoodAmountOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.v("TAG", "TextView: ACTION_DOWN0");
                    // 初始化NumberPickerView

                    NumberPickerPopWin pwNumber = new NumberPickerPopWin.Builder(PetScheduleActivity.this, new NumberPickerPopWin.OnNumberPickListener() {
                        @Override
                        public void onNumberPickCompleted(int pickedPosition, String number) {
                            edtFoodAmount.setText(number);
                        }
                    }, 5, 650, 5, 1, 0)
                            .textConfirm(getText(R.string.ok).toString())
                            .textCancel(getText(R.string.cancel).toString())
                            .btnTextSize(16) // 按钮文字大小
                            .viewTextSize(25)
                            .colorCancel(Color.parseColor("#999999"))
                            .colorConfirm(Color.parseColor("#009900"))
                            .build();
                    pwNumber.showPopWin(PetScheduleActivity.this);

                    break;
                case MotionEvent.ACTION_UP:
                    Log.v("TAG", "TextView : ACTION_UP1");
                    break;
            }
            // Returning false lets the TextView go on handling the touch as usual.
            return false;
        }
    };

    /**
     * Video frames are not used by this screen, so this callback is empty.
     */
    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onLineNm, int frameCount, int incompleteFrameCount, int reSend) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {

        // Replies from any camera other than the one this screen edits are dropped.
        if (mCamera != camera) return;

        // The channel and payload are packed into a Message whose what is the reply type. The
        // handler then processes it on the main thread, where it was created, so it can touch the
        // views.
        Bundle bundle = new Bundle();

        bundle.putInt("sessionChannel", avChannel);
        bundle.putByteArray("data", data);

        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    /**
     * Created during construction on the main thread, so messages sent from any thread are handled
     * there. Every branch except the default one counts one reply toward closing the waiting
     * dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            byte[] data = bundle.getByteArray("data");
            byte status;
            switch (msg.what) {
                // The set-schedule reply carries nothing this screen reads. It only counts toward
                // closing the waiting dialog.
                case 1569: // set schedule response
                    hideWaitingDialog();
                    break;
                case 1539: // get feed amount response
                case 1557: // set feed amount response
                    hideWaitingDialog();
                    // The first four bytes are a little-endian amount in units of 5, so 130 is
                    // shown as 650. Data shorter than four bytes leaves the field and mAmount
                    // unchanged.
                    if (data != null && data.length >= 4) {
                        mAmount =Packet.byteArrayToInt_Little(data, 0);
                        mAmount *= 5;
                        edtFoodAmount.setText(String.valueOf(mAmount));
                    }
                    break;
                case 1549: // get schedule response
                    hideWaitingDialog();
                    // Entries are read at fixed offsets: four single bytes at 0 to 4 and a
                    // little-endian int at 8, so each entry needs 12 bytes inside the data. The
                    // stride between entries is the size FeedSchedule reports.
                    int entrySize = AVIOCTRLDEFs.FeedSchedule.getTotalSize();

                    // The list is cleared before the data is checked, so null or short data leaves
                    // an empty list and no rows.
                    m_timeList.clear();
                    // The header is a status byte at offset 0 and an entry count at offset 4, with
                    // entries from offset 8. Twenty bytes is the header plus one full entry.
                    if(data != null && data.length >= 20) {
                        status = data[0];
                        int nCount = Packet.byteArrayToInt_Little(data , 4);
                        for (int i = 0; i < nCount; i++) {
                            // schedule entries start at data[8]
                            int base = 8 + entrySize * i;
                            // The count comes from the device, so stop at the first entry that
                            // would run past the data. The base < 0 test catches int overflow of
                            // entrySize * i. A negative count gives no iterations.
                            if (base < 0 || base + 12 > data.length) {
                                break;
                            }
                            byte sn     =data[0 + base];
                            byte enable =data[1 + base];
                            byte hour   =data[2 + base];
                            byte min    =data[3 + base];
                            byte weight =data[4 + base];
                            int method=Packet.byteArrayToInt_Little(data, 8 + base);
                            m_timeList.add(new AVIOCTRLDEFs.FeedSchedule(sn, enable, hour, min, weight, method));
                        }
                    }
                    // Redraws the rows from the rebuilt shared list, whether it was filled or left
                    // empty.
                    adapter.notifyDataSetChanged();

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows the text of R.string.Fail in a dialog that is not cancelable and ignores touches
     * outside, so only its OK button closes it. The status argument does not change the message.
     */
    private void showCanNotFindCameraAlertDialog(int status) {

        int color = getResources().getColor(R.color.light_blue);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String failedStr = getResources().getString(R.string.Fail);
        SpannableString ssFailed = new SpannableString(failedStr);

        ssb.append(ssFailed);

        alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                R.style.AlertDialogCustom))
                .setMessage(ssFailed)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                alertDialog.dismiss();
                            }
                        }).create();

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
        // The positive button exists only once the dialog has been shown, so it is colored after
        // show(), and the null check covers the case where it is still missing.
        Button btnPositive = alertDialog.getButton(Dialog.BUTTON_POSITIVE);

        if (btnPositive != null) {
            btnPositive.setTextColor(color);
            btnPositive.invalidate();
        }

        ((TextView) alertDialog.findViewById(android.R.id.message))
                .setGravity(Gravity.CENTER);
    }


    /**
     * count is how many replies must arrive before the dialog closes. The return value is always
     * 0.
     */
    int showWaitingDialog(int count){
        // A second quick tap on OK keeps the dialog and timer already waiting.
        if(waitingDialog != null) {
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
                .setSpinnerDuration(60 )
                .setMessageContentGravity(Gravity.END)
                .build();

        waitingDialog.show();

        // The tick is every 500 ms and does nothing. onFinish acts only if the dialog is still up,
        // swapping it for the failure dialog; hideWaitingDialog sets waitingDialog to null first
        // whenever enough replies came.
        animationCountDownTimer = new CountDownTimer(DISMISS_DIALOG_COUNTDOWN , 500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if(waitingDialog != null) {
                    waitingDialog.dismiss();
                    waitingDialog = null;
                    showCanNotFindCameraAlertDialog(1);
                }
            }
        }.start();

        return 0;
    }

    /**
     * Lowers mWaitCount by one per reply. For example, after OK sets 2, reply 1557 leaves 1 and
     * the dialog stays; reply 1569 leaves 0, so the dialog closes, a success toast shows and the
     * timeout is cancelled. Below zero with no dialog up, only the timer check runs.
     */
    void hideWaitingDialog(){
        if(--mWaitCount <= 0){
            if(waitingDialog != null) {
                waitingDialog.dismiss();
                waitingDialog = null;
                Toast.makeText(this, getText(R.string.Successful), Toast.LENGTH_SHORT).show();
            }
            if(animationCountDownTimer != null) {
                animationCountDownTimer.cancel();
                animationCountDownTimer = null;
            }
        }
    }
}

/*
 * Shows one feeder's feed history and the amount eaten today, both scaled from device units of 5.
 * onCreate looks up the device and camera by UUID and UID in MainActivity's shared lists,
 * registers for control replies, and sends a history request and a today-total request on channel
 * 0. Replies reach a handler on the activity's thread. The handler turns history records into list
 * rows plus a static record list, and writes today's total into a text view. OK, Cancel and Back
 * all unregister and finish through quit.
 */
package com.drabelix.petfeeder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.drabelix.easyicamhd.DeviceInfo;
import com.drabelix.easyicamhd.MainActivity;
import com.drabelix.easyicamhd.MyCamera;
import com.drabelix.easyicamhd.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PetFeedDetailActivity extends Activity implements IRegisterIOTCListener {
    private static final int REQUEST_CODE_ADVANCED = 0;

    private ListView listView;
    private Button btnOK;
    private Button btnCancel;

    private MyCamera mCamera = null;
    private DeviceInfo mDevice = null;
    private DeviceInfo selectedDevice = null;
    private MyCamera selectedCamera = null;

    /**
     * Backing list of the adapter set in onCreate. The handler clears and refills it and then
     * redraws the list, so each string is one history row.
     */
    ArrayList<String> hisStr = new ArrayList<>();

    private ListView.OnItemClickListener listViewOnItemClickListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setTitle(getText(R.string.dialog_EditCamera));
        setContentView(R.layout.pet_feed_detail);

        // Both dev_uuid and dev_uid must be present; with no matching camera, no request is sent
        // and no replies arrive.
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
                mCamera.registerIOTCListener(this);
                break;
            }
        }

        // m_FeedHisList is static and shared by every instance, so it is emptied on each create.
        m_FeedHisList.clear();

        btnOK = (Button) findViewById(R.id.btnOK);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        listView = (ListView) findViewById(R.id.lstCameraList);
        txtPetAteTotal = (TextView) findViewById(R.id.txtPetAteTotal);

        // The adapter keeps a reference to hisStr, not a copy, so the handler can edit hisStr
        // directly and then only invalidate the views.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, hisStr);

        listView.setAdapter(arrayAdapter);

        listView.setOnItemClickListener(listViewOnItemClickListener);

        btnOK.setOnClickListener(btnOKOnClickListener);
        btnCancel.setOnClickListener(btnCancelOnClickListener);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (mCamera != null) {
            // Asks for the feed history; the handler reads messages of type 1541 as history.
            mCamera.sendIOCtrl(0, 1540, AVIOCTRLDEFs.SMsgAVIoctrlGetHistoryReq.parseContent(0));

            mCamera.sendIOCtrl(0, 1578, AVIOCTRLDEFs.SMsgAVIoctrlGetTodayFeedReq.parseContent(0));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also reached without quit, e.g. on rotation: no reply may reach this screen after it.
        if (mCamera != null) {
            mCamera.unregisterIOTCListener(this);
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
        // Back goes through quit(false), which finishes with RESULT_CANCELED before the default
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
    /**
     * The listener is removed and the screen finishes on both paths: OK with RESULT_OK, cancel
     * with RESULT_CANCELED.
     */
    private void quit(boolean isResult_OK) {
        if (mCamera != null) {
            mCamera.unregisterIOTCListener(this);
        }

        Intent result = new Intent();
        setResult(isResult_OK ? RESULT_OK : RESULT_CANCELED, result);
        this.finish();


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
     * Forwards only mCamera's data, as a Message whose what is the message type and whose Bundle
     * holds the channel and the payload.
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
     * Made with the no-argument constructor, the handler runs on the looper of the thread that
     * built the activity, so it may touch the list and the text view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");

            switch (msg.what) {
                case 1541: // feed history
                {
                    // The 16-byte header must be complete; a shorter payload leaves the list as it
                    // was.
                    if (data == null || data.length < 16) {
                        break;
                    }
                    byte subCmd = data[0];
                    int timeStamp = Packet.byteArrayToInt_Little(data, 4);
                    // totalSize is used as a record count, not a byte length; the loop below runs
                    // at most that many times.
                    int totalSize = Packet.byteArrayToInt_Little(data, 8);
                    int result = Packet.byteArrayToInt_Little(data, 12);
                    // Both lists are cleared together so that hisStr row i and m_FeedHisList entry
                    // i describe the same record.
                    hisStr.clear();
                    m_FeedHisList.clear();

                    // records follow a 16-byte header
                    int structSize = AVIOCTRLDEFs.FeedHis.getTotalSize();
                    if (totalSize > 0) {
                        for (int i = 0; i < totalSize; i++) {
                            int offset = 16 + structSize * i;
                            // Stops at the first record that would run past the payload, so only
                            // the records actually present are read. offset below 16 catches int
                            // overflow of structSize * i, and at least 8 bytes are required
                            // because two ints are read. With an 8-byte record and a 40-byte
                            // payload, records at 16, 24 and 32 are read, and the fourth at 40
                            // ends the loop.
                            if (offset < 16 || offset + Math.max(structSize, 8) > data.length) {
                                break;
                            }
                            // ts is seconds since the epoch; amount is in units of 5.
                            int ts = Packet.byteArrayToInt_Little(data, offset);
                            int amount = Packet.byteArrayToInt_Little(data, offset + 4);
                            byte extra1 = data[offset + 5];
                            byte extra2 = data[offset + 6];

                            // The 1000L makes the multiplication long, so timestamps above about
                            // 2.1 million seconds do not overflow int.
                            Date date = new Date(ts * 1000L);
                            Calendar timeClnr = Calendar.getInstance();
                            // Fields are read in GMT, so the hour and minute shown are UTC, not
                            // the phone's local time.
                            timeClnr.setTimeZone(TimeZone.getTimeZone("GMT+00"));
                            timeClnr.setTimeInMillis(date.getTime());
                            int hour = timeClnr.get(Calendar.HOUR_OF_DAY);
                            int min = timeClnr.get(Calendar.MINUTE);
                            int yearV = timeClnr.get(Calendar.YEAR);
                            int monthV = timeClnr.get(Calendar.MONTH);
                            int dayV = timeClnr.get(Calendar.DAY_OF_MONTH);

                            Calendar calend = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
                            calend.setTimeInMillis(ts * 1000);

                            int weight = amount * 5;

                            String weightStr = yearV + "/" + monthV + "/" + dayV + " " + hour + ":" + min + " " + weight + " g";

                            // Calendar.MONTH is zero-based, hence monthV + 1. A record with ts 0
                            // and amount 4 passes month 1, day 1, 0, 0 and weight 20.
                            String feedStr = String.format(getText(R.string.FeedDateTime).toString(), monthV + 1, dayV, hour, min, weight);

                            hisStr.add(feedStr);

                            m_FeedHisList.add(new AVIOCTRLDEFs.FeedHis(ts, amount, extra1, extra2));
                        }
                    }

                    // Needed because hisStr was changed directly rather than through the adapter.
                    listView.invalidateViews();
                }
                break;
                case 1579: // amount fed today
                {
                    if (data == null || data.length < 4) {
                        break;
                    }
                    // Little-endian int at offset 0 in units of 5, so 12 is shown as 60.
                    int value = Packet.byteArrayToInt_Little(data, 0);

                    txtPetAteTotal.setText(String.format(getText(R.string.petAteTotal).toString(), value * 5));
                }
                break;
            }
        }
    };


    /**
     * Set in onCreate before any request is sent, so it is ready when a 1579 reply arrives.
     */
    private TextView txtPetAteTotal;



    /**
     * Holds the parsed records in the same order as hisStr; being static, it outlives the
     * activity.
     */
    private static List<AVIOCTRLDEFs.FeedHis> m_FeedHisList = new ArrayList<AVIOCTRLDEFs.FeedHis>();
}

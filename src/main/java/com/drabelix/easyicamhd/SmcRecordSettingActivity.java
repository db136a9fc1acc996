/*
 * Displays and edits one camera's recording settings: a quality level, a record mode, and two
 * interval values for 24-hour and motion recording. onCreate finds the device and camera whose
 * UUID and UID match the intent extras, registers this activity as the camera's listener and sends
 * a type 900 request built by SMsgAVIoctrlGetRecModeReq. Replies reach receiveIOCtrlData and are
 * forwarded to handler, which decodes them into the four int fields and calls UpdateUI. Each
 * option button changes one of those fields, sends all four in a type 898 request and repaints at
 * once. The fields are the only state shared between the click listeners, the handler and
 * UpdateUI.
 */
package com.drabelix.easyicamhd;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.LinearLayout;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

public class SmcRecordSettingActivity extends Activity implements IRegisterIOTCListener {
	/**
	 * Request code that onActivityResult checks before reading the returned extras.
	 */
	private static final int REQUEST_CODE_ADVANCED = 0;
	
	/**
	 * Camera found in MainActivity.CameraList by matching UUID and UID; it stays null when nothing
	 * matches, and the null checks in onCreate, onDestroy, quit and the Auto listener depend on
	 * that.
	 */
	private MyCamera mCamera = null;
	/**
	 * Entry from MainActivity.DeviceList with the same UUID and UID; only its ChannelIndex is
	 * read, for the first request in onCreate.
	 */
	private DeviceInfo mDevice = null;
	
	private Button btnOK;
	private Button btnCancel;
	
	private Button btnRQAuto, btnRQFullHD, btnRQHD, btnRQVGA;
	private Button btnRMOff, btnRM24hours, btnRMMotion;
	
	/**
	 * Option groups for the 24-hour and motion intervals; UpdateUI shows at most one of them,
	 * chosen by recordMode.
	 */
	private LinearLayout layer24Record, layerMotionRecord;
	
	private Button btnRI1min, btnRI3min, btnRI5min, btnRI10min;
	private Button btnMRI1min, btnMRI3min, btnMRI5min, btnMRI10min;
	
	/**
	 * Quality code: 0, 6, 5 or 3 selects Auto, FullHD, HD or VGA in UpdateUI.
	 */
	private int recordQuality;
	/**
	 * Mode 0, 1 or 2 means off, 24-hour or motion. generalRecordTime takes 1, 3, 5 or 10 and
	 * motionRecordTime 30, 45, 60 or 90. All three start at 0 until the camera answers.
	 */
	private int recordMode, motionRecordTime, generalRecordTime;
	
	//************************
    //**** create view ****
    //**********************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle(getText(R.string.dialog_EditCamera));
        setContentView(R.layout.smc_record_setting);
        
		// Both extras must be present, since each is dereferenced in the matching loops below.
		Bundle bundle = this.getIntent().getExtras();
		String uuid = bundle.getString("dev_uuid");		
		String uid = bundle.getString("dev_uid");
			
		// Case-insensitive match on both identifiers; the first match wins and the loop stops.
		for(int i = 0; i < MainActivity.DeviceList.size(); i++)
		{
			DeviceInfo device = MainActivity.DeviceList.get(i);
			
			if(uuid.equalsIgnoreCase(device.UUID) && uid.equalsIgnoreCase(device.UID))
			{
				mDevice = device;
				break;
			}
		}
		
		for(MyCamera camera : MainActivity.CameraList)
		{
			// Registering here is what routes IO control replies to receiveIOCtrlData. The
			// listener stays attached until quit or onDestroy removes it.
			if(uuid.equalsIgnoreCase(camera.getUUID()) && uid.equalsIgnoreCase(camera.getUID()))
			{
				mCamera = camera;
				mCamera.registerIOTCListener(this);
				break;
			}
		}
		
		btnOK = (Button) this.findViewById(R.id.btnOK);
		btnCancel = (Button) this.findViewById(R.id.btnCancel);
		
		btnRQAuto = (Button) this.findViewById(R.id.btnRQAuto);
		btnRQFullHD = (Button) this.findViewById(R.id.btnRQFullHD);
		btnRQHD = (Button) this.findViewById(R.id.btnRQHD);
		btnRQVGA = (Button) this.findViewById(R.id.btnRQVGA);		
		
		btnRMOff = (Button) this.findViewById(R.id.btnRMOff);
		btnRM24hours = (Button) this.findViewById(R.id.btnRM24hours);
		btnRMMotion = (Button) this.findViewById(R.id.btnRMMotion);
		
		btnRI1min = (Button) this.findViewById(R.id.btnRI1min);
		btnRI3min = (Button) this.findViewById(R.id.btnRI3min);
		btnRI5min = (Button) this.findViewById(R.id.btnRI5min);
		btnRI10min = (Button) this.findViewById(R.id.btnRI10min);
		
		btnMRI1min = (Button) this.findViewById(R.id.btnMRI1min);
		btnMRI3min = (Button) this.findViewById(R.id.btnMRI3min);
		btnMRI5min = (Button) this.findViewById(R.id.btnMRI5min);
		btnMRI10min = (Button) this.findViewById(R.id.btnMRI10min);
		
		layer24Record = (LinearLayout) this.findViewById(R.id.layer24Record);
		layerMotionRecord = (LinearLayout) this.findViewById(R.id.layerMotionRecord);
		
		// Both interval groups start hidden, so the screen shows no interval options until a reply
		// or a mode click sets recordMode.
		layer24Record.setVisibility(View.GONE);
		layerMotionRecord.setVisibility(View.GONE);
		
		btnOK.setOnClickListener(btnOKOnClickListener);
		btnCancel.setOnClickListener(btnCancelOnClickListener);
		
		btnRQAuto.setOnClickListener(btnRQAutoOnClickListener);
		btnRQFullHD.setOnClickListener(btnRQFullHDOnClickListener);
		btnRQHD.setOnClickListener(btnRQHDOnClickListener);
		btnRQVGA.setOnClickListener(btnRQVGAOnClickListener);
		
		btnRMOff.setOnClickListener(btnRMOffOnClickListener);
		btnRM24hours.setOnClickListener(btnRM24hoursOnClickListener);
		btnRMMotion.setOnClickListener(btnRMMotionOnClickListener);
		
		btnRI1min.setOnClickListener(btnRI1minOnClickListener);
		btnRI3min.setOnClickListener(btnRI3minOnClickListener);
		btnRI5min.setOnClickListener(btnRI5minOnClickListener);
		btnRI10min.setOnClickListener(btnRI10minOnClickListener);
		
		btnMRI1min.setOnClickListener(btnMRI1minOnClickListener);
		btnMRI3min.setOnClickListener(btnMRI3minOnClickListener);
		btnMRI5min.setOnClickListener(btnMRI5minOnClickListener);
		btnMRI10min.setOnClickListener(btnMRI10minOnClickListener);
		
		// Keeps the soft keyboard hidden when the window opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
		// ask the camera for its current record settings
		if(mCamera != null)
        	mCamera.sendIOCtrl(0, 900, AVIOCTRLDEFs.SMsgAVIoctrlGetRecModeReq.parseContent(mDevice.ChannelIndex));
    }    
    //************************
    //**** OnDestroy    ****
    //**********************
    @Override
    protected void onDestroy() {
        // Removes the listener on exits that do not go through quit, so no IO control reply
        // reaches a destroyed activity.
        if (mCamera != null)
            mCamera.unregisterIOTCListener(this);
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
	    // Back goes through quit first so the listener is removed and the result is set before the
	    // default handling runs.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        quit(false);
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		// Reads the extras of a returned intent only for this request code, and only when an
		// intent came back.
		if(requestCode == REQUEST_CODE_ADVANCED)
		{
			if(data != null){
				data.getExtras();
			}			
		}
	}
	
	//**************************
	//**** ON CLICKS				 ****
	//**************************
	private OnClickListener btnOKOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// OK and Cancel differ only in the flag passed to quit.
			quit(true);
		}
	};
	
	private OnClickListener btnCancelOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			quit(false);
		}
	};
	
	private OnClickListener btnRQAutoOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mCamera != null){
				// Each option click writes one field and then sends all four current values. For
				// example, with quality 6, mode 1, motion 45 and general 3, clicking Auto sends
				// (0, 0, 1, 45, 3).
				recordQuality = 0;
				mCamera.sendIOCtrl(0, 898, 
					AVIOCTRLDEFs.SMsgAVIoctrlSetRecordModeReq.parseContent(0, recordQuality, 
						recordMode, motionRecordTime, generalRecordTime));
				UpdateUI();
			}
		}
	};
	
	private OnClickListener btnRQFullHDOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same pattern without the null guard; 6 is the code UpdateUI draws as FullHD.
			recordQuality = 6;
			mCamera.sendIOCtrl(0, 898, 
				AVIOCTRLDEFs.SMsgAVIoctrlSetRecordModeReq.parseContent(0, recordQuality, 
					recordMode, motionRecordTime, generalRecordTime));
			UpdateUI();
		}
	};
	
	private OnClickListener btnRQHDOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			recordQuality = 5;
			mCamera.sendIOCtrl(0, 898, 
				AVIOCTRLDEFs.SMsgAVIoctrlSetRecordModeReq.parseContent(0, recordQuality, 
					recordMode, motionRecordTime, generalRecordTime));
			UpdateUI();
		}
	};
	
	private OnClickListener btnRQVGAOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			recordQuality = 3;
			mCamera.sendIOCtrl(0, 898, 
				AVIOCTRLDEFs.SMsgAVIoctrlSetRecordModeReq.parseContent(0, recordQuality, 
					recordMode, motionRecordTime, generalRecordTime));
			UpdateUI();
		}
	};
	
	private OnClickListener btnRMOffOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Mode changes also switch which interval group UpdateUI shows: 0 hides both, 1 shows
			// the 24-hour group and 2 shows the motion group.
			recordMode = 0;
			mCamera.sendIOCtrl(0, 898, 
				AVIOCTRLDEFs.SMsgAVIoctrlSetRecordModeReq.parseContent(0, recordQuality, 
					recordMode, motionRecordTime, generalRecordTime));
			UpdateUI();
		}
	};
	
	private OnClickListener btnRM24hoursOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			recordMode = 1;
			mCamera.sendIOCtrl(0, 898, 
				AVIOCTRLDEFs.SMsgAVIoctrlSetRecordModeReq.parseContent(0, recordQuality, 
					recordMode, motionRecordTime, generalRecordTime));
			UpdateUI();
		}
	};
	
	private OnClickListener btnRMMotionOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			recordMode = 2;
			mCamera.sendIOCtrl(0, 898, 
				AVIOCTRLDEFs.SMsgAVIoctrlSetRecordModeReq.parseContent(0, recordQuality, 
					recordMode, motionRecordTime, generalRecordTime));
			UpdateUI();
		}
	};
	
	private OnClickListener btnRI1minOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The general interval value equals the minutes in the button's name: 1, 3, 5 or 10.
			generalRecordTime = 1;
			mCamera.sendIOCtrl(0, 898, 
				AVIOCTRLDEFs.SMsgAVIoctrlSetRecordModeReq.parseContent(0, recordQuality, 
					recordMode, motionRecordTime, generalRecordTime));
			UpdateUI();
		}
	};
	
	private OnClickListener btnRI3minOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			generalRecordTime = 3;
			mCamera.sendIOCtrl(0, 898, 
				AVIOCTRLDEFs.SMsgAVIoctrlSetRecordModeReq.parseContent(0, recordQuality, 
					recordMode, motionRecordTime, generalRecordTime));
			UpdateUI();
		}
	};
	
	private OnClickListener btnRI5minOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			generalRecordTime = 5;
			mCamera.sendIOCtrl(0, 898, 
				AVIOCTRLDEFs.SMsgAVIoctrlSetRecordModeReq.parseContent(0, recordQuality, 
					recordMode, motionRecordTime, generalRecordTime));
			UpdateUI();
		}
	};
	
	private OnClickListener btnRI10minOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			generalRecordTime = 10;
			mCamera.sendIOCtrl(0, 898, 
				AVIOCTRLDEFs.SMsgAVIoctrlSetRecordModeReq.parseContent(0, recordQuality, 
					recordMode, motionRecordTime, generalRecordTime));
			UpdateUI();
		}
	};
	
	private OnClickListener btnMRI1minOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The motion interval buttons map to 30, 45, 60 and 90 in order, so btnMRI1min sends
			// 30, not 1.
			motionRecordTime = 30;
			mCamera.sendIOCtrl(0, 898, 
				AVIOCTRLDEFs.SMsgAVIoctrlSetRecordModeReq.parseContent(0, recordQuality, 
					recordMode, motionRecordTime, generalRecordTime));
			UpdateUI();
		}
	};
	
	private OnClickListener btnMRI3minOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			motionRecordTime = 45;
			mCamera.sendIOCtrl(0, 898, 
				AVIOCTRLDEFs.SMsgAVIoctrlSetRecordModeReq.parseContent(0, recordQuality, 
					recordMode, motionRecordTime, generalRecordTime));
			UpdateUI();
		}
	};
	
	private OnClickListener btnMRI5minOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			motionRecordTime = 60;
			mCamera.sendIOCtrl(0, 898, 
				AVIOCTRLDEFs.SMsgAVIoctrlSetRecordModeReq.parseContent(0, recordQuality, 
					recordMode, motionRecordTime, generalRecordTime));
			UpdateUI();
		}
	};
	
	private OnClickListener btnMRI10minOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			motionRecordTime = 90;
			mCamera.sendIOCtrl(0, 898, 
				AVIOCTRLDEFs.SMsgAVIoctrlSetRecordModeReq.parseContent(0, recordQuality, 
					recordMode, motionRecordTime, generalRecordTime));
			UpdateUI();
		}
	};
	
	//*******************************
	//**** using Handler to update UI ****
	//*****************************
	private Handler handler = new Handler(){
		// Created on the thread that builds the activity, so handleMessage runs on that thread's
		// looper and can change views directly. msg.what holds the IO control type set in
		// receiveIOCtrlData.
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();	
			byte[] data = bd.getByteArray("data");
			
			switch(msg.what)
			{
				case 899:
				case 901:
					// Replies of type 899 and 901 carry four little-endian ints at offsets 4, 8,
					// 12 and 16, in the same order as the fields. For example, bytes 4 to 7 of 05
					// 00 00 00 give recordQuality 5, and UpdateUI then fills the HD button.
					recordQuality = Packet.byteArrayToInt_Little(data, 4);
					recordMode = Packet.byteArrayToInt_Little(data, 8);
					motionRecordTime = Packet.byteArrayToInt_Little(data, 12);
					generalRecordTime = Packet.byteArrayToInt_Little(data, 16);
					UpdateUI();
					break;
				case 805:
				case 807:
					// Only logs the value at offset 4, once as a little-endian int and once as the
					// single signed byte data[4], for comparison.
					int sensitivity = Packet.byteArrayToInt_Little(data, 4);
					int sensitivity2 = data[4];
					Log.i("SmcSdSettingActivity", "sensitivity = " + sensitivity + ", sensitivity2 = " + sensitivity2);
					break;
				case 903:
				case 905:
					// Types 903 and 905 are only logged; they change no field.
					Log.i("SmcSdSettingActivity", "IOTYPE_USER_IPCAM_GET_SDOVERWRITE_RESP");
					break;
			}
		}
	};

	private void UpdateUI()
	{
		// Each of the four groups is painted independently. The matching button gets the filled or
		// _02 drawable and the rest get the outline or _01 variant. A value outside a group's
		// known set leaves that group as it was drawn.
		if(recordQuality == 0)
		{
			btnRQAuto.setBackgroundResource(R.drawable.smc_button_fill_bolder);
			btnRQFullHD.setBackgroundResource(R.drawable.smc_button_bolder);
			btnRQHD.setBackgroundResource(R.drawable.smc_button_bolder);
			btnRQVGA.setBackgroundResource(R.drawable.smc_button_bolder);
		}
		else if(recordQuality == 6)
		{
			btnRQAuto.setBackgroundResource(R.drawable.smc_button_bolder);
			btnRQFullHD.setBackgroundResource(R.drawable.smc_button_fill_bolder);
			btnRQHD.setBackgroundResource(R.drawable.smc_button_bolder);
			btnRQVGA.setBackgroundResource(R.drawable.smc_button_bolder);
		}
		else if(recordQuality == 5)
		{
			btnRQAuto.setBackgroundResource(R.drawable.smc_button_bolder);
			btnRQFullHD.setBackgroundResource(R.drawable.smc_button_bolder);
			btnRQHD.setBackgroundResource(R.drawable.smc_button_fill_bolder);
			btnRQVGA.setBackgroundResource(R.drawable.smc_button_bolder);
		}		
		else if(recordQuality == 3)
		{
			btnRQAuto.setBackgroundResource(R.drawable.smc_button_bolder);
			btnRQFullHD.setBackgroundResource(R.drawable.smc_button_bolder);
			btnRQHD.setBackgroundResource(R.drawable.smc_button_bolder);
			btnRQVGA.setBackgroundResource(R.drawable.smc_button_fill_bolder);
		}
		
		
		// Besides restyling the mode buttons, this decides whether layer24Record or
		// layerMotionRecord is visible.
		if(recordMode == 0)
		{
			btnRMOff.setBackgroundResource(R.drawable.smc_button_fill_bolder);
			btnRM24hours.setBackgroundResource(R.drawable.re24hr01_01);
			btnRMMotion.setBackgroundResource(R.drawable.remove01_01);
			
			layer24Record.setVisibility(View.GONE);
			layerMotionRecord.setVisibility(View.GONE);
		}
		else if(recordMode == 1)
		{
			btnRMOff.setBackgroundResource(R.drawable.smc_button_bolder);
			btnRM24hours.setBackgroundResource(R.drawable.re24hr01_02);
			btnRMMotion.setBackgroundResource(R.drawable.remove01_01);
			
			layer24Record.setVisibility(View.VISIBLE);
			layerMotionRecord.setVisibility(View.GONE);
		}
		else if(recordMode == 2)
		{
			btnRMOff.setBackgroundResource(R.drawable.smc_button_bolder);
			btnRM24hours.setBackgroundResource(R.drawable.re24hr01_01);
			btnRMMotion.setBackgroundResource(R.drawable.remove01_02);
			
			layer24Record.setVisibility(View.GONE);
			layerMotionRecord.setVisibility(View.VISIBLE);
		}
		
		// For example, generalRecordTime 5 gives min5_02 on btnRI5min and the _01 images on the
		// other three.
		if(generalRecordTime == 1)
		{
			btnRI1min.setBackgroundResource(R.drawable.min1_02);
			btnRI3min.setBackgroundResource(R.drawable.min3_01);
			btnRI5min.setBackgroundResource(R.drawable.min5_01);
			btnRI10min.setBackgroundResource(R.drawable.min10_01);
		}
		else if(generalRecordTime == 3)
		{
			btnRI1min.setBackgroundResource(R.drawable.min1_01);
			btnRI3min.setBackgroundResource(R.drawable.min3_02);
			btnRI5min.setBackgroundResource(R.drawable.min5_01);
			btnRI10min.setBackgroundResource(R.drawable.min10_01);
		}
		else if(generalRecordTime == 5)
		{
			btnRI1min.setBackgroundResource(R.drawable.min1_01);
			btnRI3min.setBackgroundResource(R.drawable.min3_01);
			btnRI5min.setBackgroundResource(R.drawable.min5_02);
			btnRI10min.setBackgroundResource(R.drawable.min10_01);
		}
		else if(generalRecordTime == 10)
		{
			btnRI1min.setBackgroundResource(R.drawable.min1_01);
			btnRI3min.setBackgroundResource(R.drawable.min3_01);
			btnRI5min.setBackgroundResource(R.drawable.min5_01);
			btnRI10min.setBackgroundResource(R.drawable.min10_02);
		}
		
		// Compares against the seconds-style values 30, 45, 60 and 90 that the motion listeners
		// store.
		if(motionRecordTime == 30)
		{
			btnMRI1min.setBackgroundResource(R.drawable.sec30_02);
			btnMRI3min.setBackgroundResource(R.drawable.sec45_01);
			btnMRI5min.setBackgroundResource(R.drawable.sec60_01);
			btnMRI10min.setBackgroundResource(R.drawable.sec90_01);
		}
		else if(motionRecordTime == 45)
		{
			btnMRI1min.setBackgroundResource(R.drawable.sec30_01);
			btnMRI3min.setBackgroundResource(R.drawable.sec45_02);
			btnMRI5min.setBackgroundResource(R.drawable.sec60_01);
			btnMRI10min.setBackgroundResource(R.drawable.sec90_01);
		}
		else if(motionRecordTime == 60)
		{
			btnMRI1min.setBackgroundResource(R.drawable.sec30_01);
			btnMRI3min.setBackgroundResource(R.drawable.sec45_01);
			btnMRI5min.setBackgroundResource(R.drawable.sec60_02);
			btnMRI10min.setBackgroundResource(R.drawable.sec90_01);
		}
		else if(motionRecordTime == 90)
		{
			btnMRI1min.setBackgroundResource(R.drawable.sec30_01);
			btnMRI3min.setBackgroundResource(R.drawable.sec45_01);
			btnMRI5min.setBackgroundResource(R.drawable.sec60_01);
			btnMRI10min.setBackgroundResource(R.drawable.sec90_02);
		}
	}
	
	private void quit(boolean success){
		// Unregisters first so no reply is queued to handler while the activity finishes.
		if(mCamera != null)
		{
			mCamera.unregisterIOTCListener(this);
		}
		// Both OK and Cancel reach this point with RESULT_OK and an empty Intent; the success
		// argument does not change the result.
		Intent intent = new Intent();
		this.setResult(RESULT_OK, intent);
		finish();
	}	

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {		
		// Ignores callbacks from any other camera that this activity is also registered with.
		if(mCamera == camera){
			Bundle bd = new Bundle();
			// The channel is stored in the bundle, but handleMessage reads only the "data" bytes.
			bd.putInt("sessionChannel", avChannel);
			bd.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bd);
			// Hands the reply to handler so the field updates and repainting happen on the
			// handler's looper thread, not on the thread that called this method.
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int extraInfo) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}
}

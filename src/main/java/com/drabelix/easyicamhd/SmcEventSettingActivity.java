/*
 * Shows and edits one camera's alert settings (motion detection on or off, motion duration,
 * sensitivity, low-battery alert and its threshold, SD-full alert) and mirrors them in six int
 * fields. onCreate finds the device and camera in MainActivity's shared lists by matching UUID and
 * UID without regard to case, registers as the camera's IOTC listener and sends a type 908 request
 * for the current settings. Replies reach receiveIOCtrlData, are posted to the handler, and for
 * types 909 and 911 the handler refills the fields and redraws through UpdateUI. Each control
 * changes one field and sends all six in a type 910 request. quit and onDestroy unregister the
 * listener.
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
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

public class SmcEventSettingActivity extends Activity implements
		IRegisterIOTCListener {
	
	/**
	 * Only matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_ADVANCED 		= 0;

	/**
	 * Stays null when no camera in MainActivity.CameraList matches, and then every send and toggle
	 * below is skipped.
	 */
	private MyCamera mCamera = null;
	/**
	 * Stays null when no entry in MainActivity.DeviceList matches.
	 */
	private DeviceInfo mDevice = null;
	
	private Button btnOK;
	private Button btnCancel;

	private Button btnMotionDetection;
	private Button btnMDSec10;
	private Button btnMDSec20;
	private Button btnMDSec30;
	private Button btnMDSec60;
	private SeekBar seekBarMotionDetectionLevel;
	private Button btnLowBatteryAlert;
	private Button btnLBAPercent10;
	private Button btnLBAPercent20;
	private Button btnLBAPercent30;
	private Button btnSDCardFull;
	
	/**
	 * Hold the camera's alert settings. Each starts at 0 until a 909 or 911 reply fills it. Every
	 * set request sends all six, so a control used before the reply arrives also sends 0 for the
	 * other five.
	 */
	private int motionDetect;
	private int motionDuration;
	private int sensitivity;
	private int lowBattery;
	private int lowBatteryPercent;
	private int sdFull;

/********************************** Button Function *********************************************/
	
	private OnClickListener btnOKOnClickListener = new Button.OnClickListener() {
		public void onClick(View v) {
			quit(true);
		}
	};
	
	private OnClickListener btnCancelOnClickListener = new Button.OnClickListener() {
        public void onClick(View v) {
        	quit(false);
        }
    };
    
    /**
     * Toggles the flag: 0 becomes 1, and any other value becomes 0.
     */
    private OnClickListener btnMotionDetectionOnClickListener = new Button.OnClickListener() {
    	public void onClick(View v) {
    		
    		if (mCamera != null) {
    			if(motionDetect == 0) {
    				motionDetect = 1;
    			} else {
    				motionDetect = 0;
    			}
    			
    			// Sends the whole set, not only the changed flag. The button image is redrawn only
    			// by UpdateUI, so it changes only when a 909 or 911 reply arrives.
    			mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 910, AVIOCTRLDEFs.SMsgAVIoctrlSetAlertReq.parseContent(0, motionDetect, motionDuration, sensitivity, lowBattery, lowBatteryPercent, sdFull));
    		}
    	}
	};
	
	/**
	 * The four duration buttons differ only in the fixed value they store (10, 20, 30 or 60).
	 * UpdateUI highlights only these four values.
	 */
	private OnClickListener btnMDSec10OnClickListener = new Button.OnClickListener() {
		public void onClick(View v) {
			if (mCamera != null) {
				motionDuration = 10;
				mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 910, AVIOCTRLDEFs.SMsgAVIoctrlSetAlertReq.parseContent(0, motionDetect, motionDuration, sensitivity, lowBattery, lowBatteryPercent, sdFull));
			}
		}
	};
	
	private OnClickListener btnMDSec20OnClickListener = new Button.OnClickListener() {
		public void onClick(View v) {
			if (mCamera != null) {
				motionDuration = 20;
				mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 910, AVIOCTRLDEFs.SMsgAVIoctrlSetAlertReq.parseContent(0, motionDetect, motionDuration, sensitivity, lowBattery, lowBatteryPercent, sdFull));
			}
		}
	};
	
	private OnClickListener btnMDSec30OnClickListener = new Button.OnClickListener() {
		public void onClick(View v) {
			if (mCamera != null) {
				motionDuration = 30;
				mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 910, AVIOCTRLDEFs.SMsgAVIoctrlSetAlertReq.parseContent(0, motionDetect, motionDuration, sensitivity, lowBattery, lowBatteryPercent, sdFull));
			}
		}
	};
	
	private OnClickListener btnMDSec60OnClickListener = new Button.OnClickListener() {
		public void onClick(View v) {
			if (mCamera != null) {
				motionDuration = 60;
				mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 910, AVIOCTRLDEFs.SMsgAVIoctrlSetAlertReq.parseContent(0, motionDetect, motionDuration, sensitivity, lowBattery, lowBatteryPercent, sdFull));
			}
		}
	};
	
	/**
	 * Sends only when the finger lifts, so one drag produces one request instead of one per
	 * progress step.
	 */
	private OnSeekBarChangeListener seekBarMotionDetectionLevelOnChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Lies in 0..100, because onCreate sets the maximum to 100.
			int progress = seekBar.getProgress();
			
			if (mCamera != null) {
				sensitivity = progress;
				mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 910, AVIOCTRLDEFs.SMsgAVIoctrlSetAlertReq.parseContent(0, motionDetect, motionDuration, sensitivity, lowBattery, lowBatteryPercent, sdFull));
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (mCamera != null) {
			}
		}
	};
	
	/**
	 * Toggles the same way as motion detection: 0 becomes 1, and anything else becomes 0.
	 */
	private OnClickListener btnLowBatteryAlertOnClickListener = new Button.OnClickListener() {
    	public void onClick(View v) {
    		
    		if (mCamera != null) {
    			if (lowBattery == 0) {
    				lowBattery = 1;
    			} else {
    				lowBattery = 0;
    			}
    			
    			mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 910, AVIOCTRLDEFs.SMsgAVIoctrlSetAlertReq.parseContent(0, motionDetect, motionDuration, sensitivity, lowBattery, lowBatteryPercent, sdFull));
    		}
    	}
	};
	
	/**
	 * The three threshold buttons store 10, 20 or 30. These are the only values UpdateUI
	 * highlights.
	 */
	private OnClickListener btnLBAPercent10OnClickListener = new Button.OnClickListener() {
		public void onClick(View v) {
			if (mCamera != null) {
				lowBatteryPercent = 10;
				mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 910, AVIOCTRLDEFs.SMsgAVIoctrlSetAlertReq.parseContent(0, motionDetect, motionDuration, sensitivity, lowBattery, lowBatteryPercent, sdFull));
			}
		}
	};
	
	private OnClickListener btnLBAPercent20OnClickListener = new Button.OnClickListener() {
		public void onClick(View v) {
			if (mCamera != null) {
				lowBatteryPercent = 20;
				mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 910, AVIOCTRLDEFs.SMsgAVIoctrlSetAlertReq.parseContent(0, motionDetect, motionDuration, sensitivity, lowBattery, lowBatteryPercent, sdFull));
			}
		}
	};
	
	private OnClickListener btnLBAPercent30OnClickListener = new Button.OnClickListener() {
		public void onClick(View v) {
			if (mCamera != null) {
				lowBatteryPercent = 30;
				mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 910, AVIOCTRLDEFs.SMsgAVIoctrlSetAlertReq.parseContent(0, motionDetect, motionDuration, sensitivity, lowBattery, lowBatteryPercent, sdFull));
			}
		}
	};
	
	private OnClickListener btnSDCardFullOnClickListener = new Button.OnClickListener() {
        public void onClick(View v) {
			if (mCamera != null) {
				
				// Same 0-or-other toggle as the other two switches.
				if (sdFull == 0) {
					sdFull = 1;
				} else {
					sdFull = 0;
				}
				mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 910, AVIOCTRLDEFs.SMsgAVIoctrlSetAlertReq.parseContent(0, motionDetect, motionDuration, sensitivity, lowBattery, lowBatteryPercent, sdFull));
			}
        }
    };
/********************************** End Button Function *****************************************/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(getText(R.string.dialog_EditCamera));
		setContentView(R.layout.smc_event_setting);
		// The extras must carry both dev_uuid and dev_uid, because both strings are dereferenced
		// in the loops below.
		Bundle bundle = this.getIntent().getExtras();
		String uuid = bundle.getString("dev_uuid");
		String uid = bundle.getString("dev_uid");
		// The device and the camera are looked up separately, so either may be found without the
		// other.
		for (DeviceInfo device : MainActivity.DeviceList) {
			if (uuid.equalsIgnoreCase(device.UUID)
					&& uid.equalsIgnoreCase(device.UID)) {
				mDevice = device;
				break;
			}
		}

		// Registering here is what routes this camera's IO control replies into receiveIOCtrlData.
		for (MyCamera camera : MainActivity.CameraList) {
			if (uuid.equalsIgnoreCase(camera.getUUID())
					&& uid.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				// Registered here and unregistered in quit, or in onDestroy when the activity ends
				// another way.
				mCamera.registerIOTCListener(this);
				break;
			}
		}
		
		/**************************find view by id ******************************/
		btnOK = (Button)findViewById(R.id.btnOK);
        btnCancel = (Button)findViewById(R.id.btnCancel);
        btnMotionDetection = (Button)findViewById(R.id.btnMotionDetection);
        btnMDSec10 = (Button)findViewById(R.id.btnMDSec10);
        btnMDSec20 = (Button)findViewById(R.id.btnMDSec20);
        btnMDSec30 = (Button)findViewById(R.id.btnMDSec30);
        btnMDSec60 = (Button)findViewById(R.id.btnMDSec60);
        seekBarMotionDetectionLevel = (SeekBar)findViewById(R.id.seekBarMotionDetectionLevel);
        btnLowBatteryAlert = (Button)findViewById(R.id.btnLowBatteryAlert);
        btnLBAPercent10 = (Button)findViewById(R.id.btnLBAPercent10);
        btnLBAPercent20 = (Button)findViewById(R.id.btnLBAPercent20);
        btnLBAPercent30 = (Button)findViewById(R.id.btnLBAPercent30);
        btnSDCardFull = (Button)findViewById(R.id.btnSDCardFull);
        
        btnOK.setOnClickListener(btnOKOnClickListener);
        btnCancel.setOnClickListener(btnCancelOnClickListener);
        btnMotionDetection.setOnClickListener(btnMotionDetectionOnClickListener);
        btnMDSec10.setOnClickListener(btnMDSec10OnClickListener);
        btnMDSec20.setOnClickListener(btnMDSec20OnClickListener);
        btnMDSec30.setOnClickListener(btnMDSec30OnClickListener);
        btnMDSec60.setOnClickListener(btnMDSec60OnClickListener);
        seekBarMotionDetectionLevel.setOnSeekBarChangeListener(seekBarMotionDetectionLevelOnChangeListener);
        btnLowBatteryAlert.setOnClickListener(btnLowBatteryAlertOnClickListener);
        btnLBAPercent10.setOnClickListener(btnLBAPercent10OnClickListener);
        btnLBAPercent20.setOnClickListener(btnLBAPercent20OnClickListener);
        btnLBAPercent30.setOnClickListener(btnLBAPercent30OnClickListener);
        btnSDCardFull.setOnClickListener(btnSDCardFullOnClickListener);
        
        // Fixes the sensitivity range at 0..100. SeekBar.setProgress in UpdateUI clamps any
        // received value to this range.
        seekBarMotionDetectionLevel.setMax(100);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
        // ask the camera for its current alert settings
        if (mCamera != null) {
        	// Asks for the current values. Until the 909 or 911 reply is handled, the fields hold
        	// 0 and the buttons show their layout defaults.
        	mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 908, AVIOCTRLDEFs.SMsgAVIoctrlGetAlertReq.parseContent(0));
        }
	}
	
	@Override
	protected void onDestroy() {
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
	
	/**
	 * Back goes through quit so the listener is removed and a result is set before the key reaches
	 * the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	quit(false);
            break;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch(requestCode) {
		
		case REQUEST_CODE_ADVANCED:
			intent.getExtras();
			break;
		}
	}
	
	/**
	 * Unregisters before finish so the camera stops delivering IO control data to this activity.
	 * saveSettings does not affect the result, which is RESULT_OK in both cases.
	 */
	private void quit(boolean saveSettings) {
		if (mCamera != null) {
			mCamera.unregisterIOTCListener(this);
		}
		
		Intent resultIntent = new Intent();
		setResult(RESULT_OK, resultIntent);
		finish();
	}
		
	/**
	 * Touches views, so it must run on the UI thread. It is called only from the handler.
	 */
	private void UpdateUI() {

		if(motionDetect == 0) {
			btnMotionDetection.setBackgroundResource(R.drawable.off_01);
		} else {
			btnMotionDetection.setBackgroundResource(R.drawable.on_01);
		}
		
		if(lowBattery == 0) {
			btnLowBatteryAlert.setBackgroundResource(R.drawable.off_01);
		} else {
			btnLowBatteryAlert.setBackgroundResource(R.drawable.on_01);
		}
		
		if(sdFull == 0) {
			btnSDCardFull.setBackgroundResource(R.drawable.off_01);
		} else {
			btnSDCardFull.setBackgroundResource(R.drawable.on_01);
		}
		
		// A duration other than 10, 20, 30 or 60 matches no branch and leaves all four buttons as
		// they were.
		if (motionDuration == 10) {
			btnMDSec10.setBackgroundResource(R.drawable.sec10_01_02);
			btnMDSec20.setBackgroundResource(R.drawable.sec20_01_01);
			btnMDSec30.setBackgroundResource(R.drawable.sec30_01_01);
			btnMDSec60.setBackgroundResource(R.drawable.sec60_01_01);
		} else if (motionDuration == 20) {
			btnMDSec10.setBackgroundResource(R.drawable.sec10_01_01);
			btnMDSec20.setBackgroundResource(R.drawable.sec20_01_02);
			btnMDSec30.setBackgroundResource(R.drawable.sec30_01_01);
			btnMDSec60.setBackgroundResource(R.drawable.sec60_01_01);
		} else if (motionDuration == 30) {
			btnMDSec10.setBackgroundResource(R.drawable.sec10_01_01);
			btnMDSec20.setBackgroundResource(R.drawable.sec20_01_01);
			btnMDSec30.setBackgroundResource(R.drawable.sec30_01_02);
			btnMDSec60.setBackgroundResource(R.drawable.sec60_01_01);
		} else if (motionDuration == 60) {
			btnMDSec10.setBackgroundResource(R.drawable.sec10_01_01);
			btnMDSec20.setBackgroundResource(R.drawable.sec20_01_01);
			btnMDSec30.setBackgroundResource(R.drawable.sec30_01_01);
			btnMDSec60.setBackgroundResource(R.drawable.sec60_01_02);
		}
		
		// A threshold other than 10, 20 or 30 leaves the three buttons as they were.
		if (lowBatteryPercent == 10) {
			btnLBAPercent10.setBackgroundResource(R.drawable.percentage10_02);
			btnLBAPercent20.setBackgroundResource(R.drawable.percentage20_01);
			btnLBAPercent30.setBackgroundResource(R.drawable.percentage30_01);
		} else if (lowBatteryPercent == 20) {
			btnLBAPercent10.setBackgroundResource(R.drawable.percentage10_01);
			btnLBAPercent20.setBackgroundResource(R.drawable.percentage20_02);
			btnLBAPercent30.setBackgroundResource(R.drawable.percentage30_01);
		} else if (lowBatteryPercent == 30) {
			btnLBAPercent10.setBackgroundResource(R.drawable.percentage10_01);
			btnLBAPercent20.setBackgroundResource(R.drawable.percentage20_01);
			btnLBAPercent30.setBackgroundResource(R.drawable.percentage30_02);
		}
		
		seekBarMotionDetectionLevel.setProgress(sensitivity);
	}

	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int extraInfo) {
	}
	
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		if (mCamera != null) {
		}
	}

	/**
	 * The reference check drops data from any camera object other than the one matched in
	 * onCreate. The message type goes in msg.what and the payload in the bundle, so that
	 * handleMessage can branch on the type and read the bytes.
	 */
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte [] data) {

		if (mCamera == camera) {
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", avChannel);
			bundle.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			// Hands the data to the handler. That handler was created as a field while the
			// activity was built, so the fields and views are changed on the UI thread.
			SmcEventSettingActivity.this.handler.sendMessage(msg);
		}
	}
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");
			
			// Message types other than the four listed are ignored.
			switch (msg.what) {
			
			case 903:
			// Types 903 and 905 are only logged and change no field.
			case 905:
				Log.i("SmcSdSettingActivity","IOTYPE_USER_IPCAM_GET_SDOVERWRITE_RESP");
				break;
				
			case 909:
			// Types 909 and 911 carry the same layout and are parsed the same way.
			case 911:
				Log.i("SmcSdSettingActivity","IOTYPE_USER_IPCAM_GET_ALERT_RESP");
				// The payload is read as little-endian 32-bit ints at offsets 4 through 24, so it
				// must be at least 28 bytes long. The first four bytes are not read. For example,
				// bytes 8..11 = 1E 00 00 00 give motionDuration 30, and UpdateUI then highlights
				// the 30-second button.
				motionDetect = Packet.byteArrayToInt_Little(data, 4);
				motionDuration = Packet.byteArrayToInt_Little(data, 8);
				sensitivity = Packet.byteArrayToInt_Little(data, 12);
				
				lowBattery = Packet.byteArrayToInt_Little(data, 16);
				lowBatteryPercent = Packet.byteArrayToInt_Little(data, 20);
				
				sdFull = Packet.byteArrayToInt_Little(data, 24);
				
				// Redraws only after all six fields are set, so the screen never shows a mix of
				// old and new values.
				UpdateUI();
				
				break;
			}
		}
	};
}

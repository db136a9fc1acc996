/*
 * Lets the user pick one camera's image orientation (four choices) and night-vision mode (three
 * choices), and mirrors the camera's current values on the buttons. onCreate finds the matching
 * DeviceInfo and MyCamera in the shared MainActivity lists, registers this activity as the
 * camera's listener and asks the camera for both current settings. Camera replies come in through
 * receiveIOCtrlData, are handed to the Handler as Messages, and are decoded there into videoFlip
 * and nightVision before UpdateUI repaints the buttons. Clicks write the same two fields, send the
 * new value to the camera and repaint at once. quit and onDestroy detach the listener.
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
import android.view.WindowManager;
import android.widget.Button;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

public class SmcVideoSettingActivity extends Activity implements IRegisterIOTCListener {
	
	private static final int REQUEST_CODE_ADVANCED = 0;
	private Button btnOK;
	private Button btnCancel;
	private Button btnNormal;
	private Button btnMirror;
	private Button btnFlip;
	private Button btnBoth;
	private Button btnAlways;
	private Button btnAuto;
	private Button btnOff;
	
	/**
	 * Both stay null when no list entry matches the extras; with mCamera null every setting click
	 * does nothing and no requests are sent.
	 */
	private MyCamera mCamera = null;
	private DeviceInfo mDevice = null;
	
	/**
	 * Selected orientation: 0 btnNormal, 1 btnMirror, 2 btnFlip, 3 btnBoth. It is written by a
	 * click or by byte 4 of a camera reply, and read by UpdateUI to pick backgrounds.
	 */
	private byte videoFlip = 0;
	/**
	 * Night-vision choice: 0 btnAlways, 1 btnAuto, 2 btnOff. It has the same writers and reader as
	 * videoFlip.
	 */
	private byte nightVision = 0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.dialog_EditCamera));
		setContentView(R.layout.smc_video_setting);
		
		// Requires the dev_uuid and dev_uid extras. Both keys must match, ignoring case, and the
		// first match ends the search.
		Bundle bundle = this.getIntent().getExtras();
		String uuid = bundle.getString("dev_uuid");
		String uid = bundle.getString("dev_uid");
		for (DeviceInfo device : MainActivity.DeviceList)
		{
			if(uuid.equalsIgnoreCase(device.UUID) && uid.equalsIgnoreCase(device.UID))
			{
				mDevice = device;
				break;
			}
		}
		
		// The camera is looked up separately with the same keys, and later code reads
		// mDevice.ChannelIndex whenever mCamera is set, so both lists are expected to hold a
		// matching entry.
		for (MyCamera camera : MainActivity.CameraList)
		{
			if(uuid.equalsIgnoreCase(camera.getUUID()) && uid.equalsIgnoreCase(camera.getUID()))
			{
				mCamera = camera;
				// This listener is removed again in quit, or in onDestroy.
				mCamera.registerIOTCListener(this);
				break;
			}
		}
		
		btnOK = (Button)findViewById(R.id.btnOK);
		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnNormal = (Button) findViewById(R.id.btnNormal);
		btnMirror = (Button) findViewById(R.id.btnMirror);
		btnFlip = (Button) findViewById(R.id.btnFlip);
		btnBoth = (Button) findViewById(R.id.btnBoth);
		btnAlways = (Button) findViewById(R.id.btnAlways);
		btnAuto = (Button) findViewById(R.id.btnAuto);
		btnOff = (Button) findViewById(R.id.btnOff);

		btnOK.setOnClickListener(btnOKOnClickListener);
		btnCancel.setOnClickListener(btnCancelOnClickListener);
		btnNormal.setOnClickListener(btnNormalOnClickListener);
		btnMirror.setOnClickListener(btnMirrorOnClickListener);
		btnFlip.setOnClickListener(btnFlipOnClickListener);
		btnBoth.setOnClickListener(btnBothOnClickListener);
		btnAlways.setOnClickListener(btnAlwaysOnClickListener);
		btnAuto.setOnClickListener(btnAutoOnClickListener);
		btnOff.setOnClickListener(btnOffOnClickListener);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Replies arrive later through receiveIOCtrlData. UpdateUI is not called here, so the
		// buttons keep their layout backgrounds until the first reply.
		if(mCamera != null) {
			// request current video mode and night vision settings
			mCamera.sendIOCtrl(0, 882, AVIOCTRLDEFs.SMsgAVIoctrlGetVideoModeReq.parseContent(mDevice.ChannelIndex));
			mCamera.sendIOCtrl(0, 886, AVIOCTRLDEFs.SMsgAVIoctrlGetNightVisionReq.parseContent(mDevice.ChannelIndex));
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters again here so that the listener is removed even when the activity ends
		// without going through quit.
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
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back runs quit, which finishes the activity, and the key is then still passed to the
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			quit(false);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	

	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			quit(true);
		}
	};
	
	private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			quit(false);
		}
	};
	
	/**
	 * Each orientation handler stores its value, sends it to the camera as command 880 with a
	 * set-video-mode payload for the device channel, and repaints at once instead of waiting for
	 * the camera to confirm. For example, Mirror sends 1 and highlights btnMirror.
	 */
	private View.OnClickListener btnNormalOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(mCamera != null)
			{
				videoFlip = 0;
				mCamera.sendIOCtrl(0, 880, 
						AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent(mDevice.ChannelIndex, videoFlip));
				UpdateUI();
			}
		}
	};
	
	private View.OnClickListener btnMirrorOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(mCamera != null)
			{
				videoFlip = 1;
				mCamera.sendIOCtrl(0, 880,
						AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent(mDevice.ChannelIndex, videoFlip));
				UpdateUI();
			}
		}
	};
	
	private View.OnClickListener btnFlipOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(mCamera != null)
			{
				videoFlip = 2;
				mCamera.sendIOCtrl(0, 880,
						AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent(mDevice.ChannelIndex, videoFlip));
				UpdateUI();
			}
		}
	};
	
	private View.OnClickListener btnBothOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(mCamera != null)
			{
				videoFlip = 3;
				mCamera.sendIOCtrl(0, 880,
						AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent(mDevice.ChannelIndex, videoFlip));
				UpdateUI();
			}
		}
	};
	
	/**
	 * The night-vision handlers follow the same pattern with command 884 and the values 0, 1 and
	 * 2.
	 */
	private View.OnClickListener btnAlwaysOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(mCamera != null)
			{
				nightVision = 0;
				mCamera.sendIOCtrl(0, 884,
						AVIOCTRLDEFs.SMsgAVIoctrlSetNightVisionReq.parseContent(mDevice.ChannelIndex, nightVision));
				UpdateUI();
			}
		}
	};
	
	private View.OnClickListener btnAutoOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(mCamera != null)
			{
				nightVision = 1;
				mCamera.sendIOCtrl(0, 884,
						AVIOCTRLDEFs.SMsgAVIoctrlSetNightVisionReq.parseContent(mDevice.ChannelIndex, nightVision));
				UpdateUI();
			}
		}
	};
	
	private View.OnClickListener btnOffOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(mCamera != null)
			{
				nightVision = 2;
				mCamera.sendIOCtrl(0, 884,
						AVIOCTRLDEFs.SMsgAVIoctrlSetNightVisionReq.parseContent(mDevice.ChannelIndex, nightVision));
				UpdateUI();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_CODE_ADVANCED)
		{
			data.getExtras();
		}
	}
	
	/**
	 * Every change has already been sent on click, so quitting only detaches the listener and
	 * returns RESULT_OK with an empty intent, for OK, Cancel and Back alike.
	 */
	private void quit(boolean bSave) {
		if(mCamera != null)
			mCamera.unregisterIOTCListener(this);
		Intent intent = new Intent();
		this.setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The frame, session and channel callbacks are required by IRegisterIOTCListener, but this
	 * screen has nothing to do with them.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel,
			Bitmap bmp) {
		
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int extraInfo) {
		
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int type,
			byte[] data) {
		// Compares references, so replies from any other registered camera are dropped. The reply
		// type becomes msg.what, and the payload travels in the bundle for handleMessage to
		// decode.
		if(mCamera == camera)
		{
			Bundle bundle = new Bundle();
	        bundle.putInt("sessionChannel", avChannel);
	        bundle.putByteArray("data", data);
	        Message msg = new Message();
	        msg.what = type;
	        msg.setData(bundle);
	        handler.sendMessage(msg);
		}
	}
	
	/**
	 * Created during construction, so it is bound to the main thread's looper and handleMessage
	 * may touch views even when the camera calls back from another thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");
			switch(msg.what){
			// Types 881 and 883 are both treated as video-mode replies, and byte 4 of the payload
			// holds the mode. For example, a payload with data[4] = 2 sets videoFlip to 2, and
			// UpdateUI then gives btnFlip its rotate01_02 background.
			case 881:
			case 883:
				videoFlip = data[4];
				
				Log.i("SmcVideoSettingActivity","mVideoMode = "+videoFlip);
				UpdateUI();
				break;
			// These two types are only logged and change nothing on screen.
			case 903:
			case 905:
				Log.i("SmcSdSettingActivity","IOTYPE_USER_IPCAM_GET_SDOVERWRITE_RESP");
				break;
			// Types 885 and 887 carry the night-vision mode, also at byte 4.
			case 885:
			case 887:
				nightVision = data[4];
				Log.i("SmcVideoSettingActivity","nightVision = "+nightVision);
				UpdateUI();
				break;
			}
		}
	};
	
	private void setVideoMode(int avChannel, int mode) {
		if(mCamera != null)
			mCamera.sendIOCtrl(0, 880, 
					AVIOCTRLDEFs.SMsgAVIoctrlGetVideoModeReq.parseContent(mDevice.ChannelIndex));
	}
	
	/**
	 * Gives the selected button its _02 drawable and every other orientation button its _01
	 * drawable. A value outside 0 to 3, such as a negative byte from a reply, matches no branch
	 * and leaves the current backgrounds unchanged.
	 */
	private void UpdateUI() {
		if(videoFlip == 0)
		{
			btnNormal.setBackgroundResource(R.drawable.normal01_02);
			btnMirror.setBackgroundResource(R.drawable.mirror01_01);
			btnFlip.setBackgroundResource(R.drawable.rotate01_01);
			btnBoth.setBackgroundResource(R.drawable.both01_01);
		}
		else if(videoFlip == 1)
		{
			btnNormal.setBackgroundResource(R.drawable.normal01_01);
			btnMirror.setBackgroundResource(R.drawable.mirror01_02);
			btnFlip.setBackgroundResource(R.drawable.rotate01_01);
			btnBoth.setBackgroundResource(R.drawable.both01_01);
		}
		else if(videoFlip == 2)
		{
			btnNormal.setBackgroundResource(R.drawable.normal01_01);
			btnMirror.setBackgroundResource(R.drawable.mirror01_01);
			btnFlip.setBackgroundResource(R.drawable.rotate01_02);
			btnBoth.setBackgroundResource(R.drawable.both01_01);
		}
		else if(videoFlip == 3)
		{
			btnNormal.setBackgroundResource(R.drawable.normal01_01);
			btnMirror.setBackgroundResource(R.drawable.mirror01_01);
			btnFlip.setBackgroundResource(R.drawable.rotate01_01);
			btnBoth.setBackgroundResource(R.drawable.both01_02);
		}
		
		// The same selection rule applies here, with the filled border marking the chosen mode and
		// values outside 0 to 2 leaving the buttons untouched.
		if(nightVision == 0) {
			btnAlways.setBackgroundResource(R.drawable.smc_button_fill_bolder);
			btnAuto.setBackgroundResource(R.drawable.smc_button_bolder);
			btnOff.setBackgroundResource(R.drawable.smc_button_bolder);
		}
		else if(nightVision == 1) {
			btnAlways.setBackgroundResource(R.drawable.smc_button_bolder);
			btnAuto.setBackgroundResource(R.drawable.smc_button_fill_bolder);
			btnOff.setBackgroundResource(R.drawable.smc_button_bolder);
		}
		else if(nightVision == 2) {
			btnAlways.setBackgroundResource(R.drawable.smc_button_bolder);
			btnAuto.setBackgroundResource(R.drawable.smc_button_bolder);
			btnOff.setBackgroundResource(R.drawable.smc_button_fill_bolder);
		}
	}
	
	private void setupView() {

		
	}


}

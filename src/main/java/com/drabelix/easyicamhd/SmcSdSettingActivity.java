/*
 * Shows and changes a camera's SD card settings: an overwrite on/off toggle, a format command and
 * a total/free capacity line. onCreate finds the camera in MainActivity.CameraList by UUID and
 * UID, registers this activity as its IOTC listener and sends request 902. Replies arrive in
 * receiveIOCtrlData and are forwarded to the handler, which decodes 903 or 905 into bOverwrite,
 * mTotalSpace and mFreeSpace before setStatus redraws them. The overwrite button flips the flag
 * locally and sends 904 at once, while the format button sends 896 only after the user confirms a
 * dialog. OK, Cancel and Back all unregister the listener and finish.
 */
package com.drabelix.easyicamhd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

public class SmcSdSettingActivity extends Activity implements IRegisterIOTCListener {

	private final static int REQUEST_CODE_ADVANCED = 0;

	private MyCamera mCamera = null;
	private DeviceInfo mDevice = null;
	private Button btnOK, btnCancel, btnOverwrite, btnFormatSDCard;
	/**
	 * Local copy of the overwrite state, set from the 903/905 reply and flipped by the button, so
	 * the button image can show a new value before the camera answers.
	 */
	private boolean bOverwrite = false;

	private TextView textTotalAvailable;
	/**
	 * Capacity figures taken from the reply; they stay 0 until the first reply arrives, and
	 * setStatus shows them divided by 1000 with rounding.
	 */
	private int mTotalSpace = 0;
	private int mFreeSpace = 0;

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

	private OnClickListener btnOverwriteOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			// The flag is flipped and redrawn first, then its new value is sent as 1 or 0; no
			// reply is waited for before the image changes.
			bOverwrite = !bOverwrite;

			setStatus();

			int SDOverwrite = 0;

			if (bOverwrite) {
				SDOverwrite = 1;
			}
			// 904: set SD overwrite request
			if (mCamera != null)
				mCamera.sendIOCtrl(
						0,
						904,
						AVIOCTRLDEFs.SMsgAVIoctrlSetSdOverwriteReq
								.parseContent(SDOverwrite));
		}
	};

	private OnClickListener btnFormatSDCardOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Formatting is sent only from the positive button; the negative button's listener is
			// empty, so dismissing the dialog sends nothing.
			new AlertDialog.Builder(SmcSdSettingActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getText(R.string.tips_warning))
					.setMessage(getText(R.string.FormateSD))
					.setPositiveButton(getText(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// 896: format SD card request
									if (mCamera != null) {
										mCamera.sendIOCtrl(
												0,
												896,
												AVIOCTRLDEFs.SMsgAVIoctrlFormatSDReq
														.parseContent(0));
									}
								}
							})
					.setNegativeButton(getText(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(getText(R.string.dialog_EditCamera));

		setContentView(R.layout.smc_sd_setting);

		Intent myIntent = getIntent();
		Bundle myBundle = myIntent.getExtras();

		String UUID = myBundle.getString("dev_uuid");
		String UID = myBundle.getString("dev_uid");
		// Matching ignores case on both UUID and UID; if no camera matches, mCamera stays null and
		// every request in this class is skipped by its null check.
		for (DeviceInfo device : MainActivity.DeviceList) {
			if (UUID.equalsIgnoreCase(device.UUID)
					&& UID.equalsIgnoreCase(device.UID)) {
				mDevice = device;
				break;
			}
		}

		for (MyCamera camera : MainActivity.CameraList) {
			if (UUID.equalsIgnoreCase(camera.getUUID())
					&& UID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				// Registering is what routes this camera's IOCtrl replies into receiveIOCtrlData;
				// quit and onDestroy undo it.
				mCamera.registerIOTCListener(this);
				break;
			}
		}

		btnOK = (Button) findViewById(R.id.btnOK);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnOverwrite = (Button) findViewById(R.id.btnOverwrite);
		btnFormatSDCard = (Button) findViewById(R.id.btnFormatSDCard);
		textTotalAvailable = (TextView) findViewById(R.id.textTotalAvailable);

		btnOK.setOnClickListener(btnOKOnClickListener);
		btnCancel.setOnClickListener(btnCancelOnClickListener);
		btnOverwrite.setOnClickListener(btnOverwriteOnClickListener);
		btnFormatSDCard.setOnClickListener(btnFormatSDCardOnClickListener);

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// 902: get SD overwrite state and capacity
		if (mCamera != null)
			mCamera.sendIOCtrl(0, 902,
					AVIOCTRLDEFs.SMsgAVIoctrlSetSdOverwriteReq.parseContent(bOverwrite ? 1
							: 0));
	}

	@Override
	protected void onDestroy() {
		// quit already unregisters; this call also covers exits that do not pass through quit,
		// such as the system destroying the activity.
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
	 * OK, Cancel and Back all end here with RESULT_OK and an empty Intent; the listener is removed
	 * before finish so no further replies are delivered to this activity.
	 */
	private void quit(boolean isSave) {
		if (mCamera != null) {
			mCamera.unregisterIOTCListener(this);
		}

		Intent result = new Intent();

		setResult(RESULT_OK, result);

		finish();
	}

	private void setStatus() {
		if (!bOverwrite) {
			btnOverwrite.setBackgroundResource(R.drawable.off_01);
		} else {
			btnOverwrite.setBackgroundResource(R.drawable.on_01);
		}

		String total = getText(R.string.TotalAvailable).toString();

		// Each value is rounded to the nearest thousand before it fills the TotalAvailable format
		// string: a total of 15500 gives (15500 + 500) / 1000 = 16, while 15499 gives 15.
		total = String.format(total, (mTotalSpace + 500) / 1000,
				(mFreeSpace + 500) / 1000);
		textTotalAvailable.setText(total);
	}

	/**
	 * The handler is created with the activity on the main thread, so handleMessage runs there and
	 * may update views even when the camera callback arrives on another thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			byte[] byData = bundle.getByteArray("data");

			switch (msg.what) {
			case 903:
			case 905:
				Log.i("SmcSdSettingActivity",
						"IOTYPE_USER_IPCAM_GET_SDOVERWRITE_RESP");

				// The payload is read as three little-endian ints: offset 0 is the overwrite flag
				// (any nonzero value means on, so bytes 01 00 00 00 give 1 and true), offset 4 the
				// total space and offset 8 the free space.
				if (Packet.byteArrayToInt_Little(byData, 0) == 0) {
					bOverwrite = false;
				} else {
					bOverwrite = true;
				}
				mTotalSpace = Packet.byteArrayToInt_Little(byData, 4);
				mFreeSpace = Packet.byteArrayToInt_Little(byData, 8);

				setStatus();

				break;

			default:
				break;
			}
		}
	};

	@Override
	public void receiveFrameData(final Camera camera, int sessionChannel,
			Bitmap bmp) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int sessionChannel,
			long bitRate, int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount, int extraInfo) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int sessionChannel,
			int resultCode) {
		if (mCamera == camera) {
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,
			int avIOCtrlMsgType, byte[] data) {

		// Only replies from this screen's camera are passed on; the type code becomes msg.what,
		// which the handler switches on, and the payload goes under "data", the key the handler
		// reads.
		if (mCamera == camera) {

			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", sessionChannel);
			bundle.putByteArray("data", data);

			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
}

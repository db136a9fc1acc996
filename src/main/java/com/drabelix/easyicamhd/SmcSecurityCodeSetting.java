/*
 * Edits a camera's nickname and view password. onCreate finds the device record and camera in
 * MainActivity's lists by UUID and UID, registers for IOTC callbacks and fills the nickname and
 * old-password fields from the stored record. On OK, quit validates the fields, then either sends
 * request 818 with the old and new passwords or, when the new password is empty, writes the record
 * to the database straight away. The 819 reply travels through receiveIOCtrlData to the handler,
 * which stores the new password, saves it and reconnects the camera with it. Cancel and Back
 * unregister the listener and finish with RESULT_CANCELED.
 */
package com.drabelix.easyicamhd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.St_SInfo;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

public class SmcSecurityCodeSetting extends Activity implements
		IRegisterIOTCListener {

	private final static int REQUEST_CODE_ADVANCED = 0;

	private MyCamera mCamera = null;
	/**
	 * The stored device record; quit and the 819 handler change its fields in place and then write
	 * it with DatabaseManager.
	 */
	private DeviceInfo mDevice = null;
	private EditText edtNickName, edtOldPassword, edtNewPassword,
			edtConfirmPassword;
	private Button btnOK, btnCancel;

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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(getText(R.string.dialog_EditCamera));

		setContentView(R.layout.smc_security_code_setting);

		Intent myIntent = getIntent();
		Bundle myBundle = myIntent.getExtras();

		String UUID = myBundle.getString("dev_uuid");
		String UID = myBundle.getString("dev_uid");
		// Matching ignores case on UUID and UID; mDevice is read right after the views are found,
		// so a matching device is expected to exist.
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
				mCamera.registerIOTCListener(this);
				break;
			}
		}

		edtNickName = (EditText) findViewById(R.id.edtNickName);
		edtOldPassword = (EditText) findViewById(R.id.edtOldPassword);
		edtNewPassword = (EditText) findViewById(R.id.edtNewPassword);
		edtConfirmPassword = (EditText) findViewById(R.id.edtConfirmPassword);
		btnOK = (Button) findViewById(R.id.btnOK);
		btnCancel = (Button) findViewById(R.id.btnCancel);

		edtNickName.setText(mDevice.NickName);
		// The old-password field starts with the stored password, so the check against
		// View_Password passes unless the user edits this field.
		edtOldPassword.setText(mDevice.View_Password);

		btnOK.setOnClickListener(btnOKOnClickListener);
		btnCancel.setOnClickListener(btnCancelOnClickListener);

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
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

	private void quit(boolean isSave) {
		// Cancelling saves nothing: the listener is removed and the activity finishes with
		// RESULT_CANCELED.
		if (!isSave) {
			if (mCamera != null) {
				mCamera.unregisterIOTCListener(this);
			}

			Intent result = new Intent();
			setResult(RESULT_CANCELED, result);

			finish();
		} else {

			String NickName = edtNickName.getText().toString();
			String OldPassword = edtOldPassword.getText().toString();
			String NewPassword = edtNewPassword.getText().toString();
			String ConfirmPassword = edtConfirmPassword.getText().toString();

			// Checks run in this order and each failure shows a message and returns without
			// saving: empty nickname, old password unlike the stored one, new and confirm
			// differing, new equal to old. Every comparison ignores case, so "Abc" and "abc" count
			// as the same password.
			if (NickName.length() == 0) {
				MainActivity.showAlert(SmcSecurityCodeSetting.this,
						getText(R.string.tips_warning),
						getText(R.string.tips_camera_name), getText(R.string.ok));
				return;
			}
			if (!OldPassword.equalsIgnoreCase(mDevice.View_Password)) {
				Toast.makeText(
						SmcSecurityCodeSetting.this,
						getText(R.string.tips_old_password_is_wrong).toString(),
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (!NewPassword.equalsIgnoreCase(ConfirmPassword)) {
				Toast.makeText(
						SmcSecurityCodeSetting.this,
						getText(R.string.tips_new_passwords_do_not_match)
								.toString(), Toast.LENGTH_SHORT).show();
				return;
			}
			
			// With empty new and confirm fields and a non-empty old password this check passes, no
			// 818 is sent, and only the nickname is saved below.
			if(OldPassword.equalsIgnoreCase(NewPassword)){
				Toast.makeText(
						SmcSecurityCodeSetting.this,
						getText(R.string.OldNewPasswordSame)
								.toString(), Toast.LENGTH_SHORT).show();
				return;				
			}

			// 818: set password request
			if (!OldPassword.equalsIgnoreCase(NewPassword)
					&& !NewPassword.equalsIgnoreCase("")
					&& mCamera != null)
				mCamera.sendIOCtrl(
						0,
						818,
						AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(
								OldPassword, NewPassword));


			if (!OldPassword.equalsIgnoreCase(mDevice.View_Password)
					&& NewPassword.equalsIgnoreCase("")) {
				mDevice.View_Password = OldPassword;
			}
			// With a new password the nickname reaches the database when 819 arrives; without one
			// no 818 is sent, so it is stored here.
			if (!NickName.equalsIgnoreCase(mDevice.NickName))
				mDevice.NickName = NickName;
			if (NewPassword.equalsIgnoreCase("")) {
				DatabaseManager databaseManager = new DatabaseManager(SmcSecurityCodeSetting.this);
				databaseManager.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.NickName,
						"", "", mDevice.View_Account, mDevice.View_Password,
						mDevice.EventNotification, mDevice.ChannelIndex);
			}

		}
	}

	/**
	 * Created with the activity on the main thread, so the toast and view reads inside
	 * handleMessage run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int avChannel = bundle.getInt("avChannel");

			byte[] byData = bundle.getByteArray("data");

			St_SInfo Sinfo = new St_SInfo();
			PPPP_APIs.IOTC_Session_Check(mCamera.getMSID(), Sinfo);

			switch (msg.what) {
			// 819: set password response; store the new password and reconnect
			case 819:
				// The password is read again from the edit field rather than kept from the 818
				// request, so it is whatever the field holds when the reply arrives.
				mDevice.View_Password = edtNewPassword.getText().toString();

				DatabaseManager databaseManager = new DatabaseManager(
						SmcSecurityCodeSetting.this);

				databaseManager.updateDeviceInfoByDBID(mDevice.DBID,
						mDevice.UID, mDevice.NickName, "", "",
						mDevice.View_Account, mDevice.View_Password,
						mDevice.EventNotification, mDevice.ChannelIndex);

				// The camera object gets the new password, then the session is stopped,
				// disconnected, reconnected by UID and started with the stored account and the new
				// password, in that order, so the restarted session uses the new value.
				mCamera.setPassword(mDevice.View_Password);
				mCamera.stop(0);
				mCamera.disconnect();
				mCamera.connect(mDevice.UID);
				mCamera.start(0, mDevice.View_Account, mDevice.View_Password);

				// Over the restarted session, requests built from the device-info,
				// supported-stream, audio-output-format and time-zone request types are sent on
				// channel 0 before the success toast.
				mCamera.sendIOCtrl(0,
						816,
						AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq
								.parseContent());

				mCamera.sendIOCtrl(0,
						808,
						AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq
								.parseContent());

				mCamera.sendIOCtrl(0,
						810,
						AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq
								.parseContent());

				mCamera.sendIOCtrl(
						0,
						928,
						AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
				Toast.makeText(
						SmcSecurityCodeSetting.this,
						getText(R.string.tips_edit_camera_ok)
								.toString(), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

			super.handleMessage(msg);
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

		// Only replies from this screen's camera are passed on; the channel is stored under
		// "avChannel" and the payload under "data", the keys the handler reads, and msg.what
		// carries the type code that selects case 819.
		if (mCamera == camera) {

			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", sessionChannel);
			bundle.putByteArray("data", data);

			Message msg = handler.obtainMessage();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
}

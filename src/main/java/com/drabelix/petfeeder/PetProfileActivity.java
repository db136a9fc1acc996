/*
 * Shows and edits a pet profile stored on a camera, using control messages sent through the camera
 * object. On creation it finds the device and camera that match the uuid and uid extras in
 * MainActivity's shared lists. It registers as the camera's listener and asks for the current
 * profile. Replies reach receiveIOCtrlData and are passed through a Handler to the main thread.
 * There they are decoded from a fixed byte layout into fields that UpdateUI shows. The pickers and
 * gender button edit those same fields; OK packs them into a set request and shows a waiting
 * dialog, which a reply or a 30-second timer ends.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.drabelix.widget.pickerview.popwindow.DatePickerPopWin;
import com.drabelix.widget.pickerview.popwindow.NumberPickerPopWin;

/**
 * Only receiveIOCtrlData does work among the listener callbacks; the frame, session and channel
 * ones are empty. The fields from mName to mDay hold the profile values that UpdateUI shows and
 * the pickers write.
 */
public class PetProfileActivity extends Activity implements IRegisterIOTCListener {
	private static final int DISMISS_DIALOG_COUNTDOWN = 30 * 1000; // 30s
	private static final int REQUEST_CODE_ADVANCED = 0;
	private CountDownTimer animationCountDownTimer;
	private MyCamera mCamera = null;
	private DeviceInfo mDevice = null;
	private String mName;
	private int mWeight;
	/**
	 * Birthday packed as year * 10000 + month * 100 + day, as received; mYear, mMonth and mDay
	 * hold its unpacked parts.
	 */
	private int mBirthday;
	private String mBreed;
	private byte mSex;
	private byte mIndex;
	private byte mResult;
	private int mYear = 0;
	private int mMonth = 0;
	private int mDay = 0;
	private Button btnOK;
	private Button btnCancel;
	private Button btnGender;
	private EditText edtPetName;
	private EditText edtPetBreed;
	private TextView edtPetAge;
	private TextView edtPetWight;
	private ImageView imgPhoto;

	private IOSDialog waitingDialog = null;
	private AlertDialog alertDialog = null;
	/**
	 * Number of hideWaitingDialog calls needed before the waiting dialog closes; set by
	 * showWaitingDialog.
	 */
	private int mWaitCount = 0;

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

	private OnClickListener btnGenderOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Any non-zero value toggles to 0, so this button only ever produces 0 or 1.
			if (mSex == 0) {
				mSex = 1;
			} else {
				mSex = 0;
			}
			UpdateUI();
		}
	};

	private OnTouchListener edtPetAgeOnTouchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				// The picker opens on touch-down; returning false below leaves the event
				// unconsumed, so the view's own handling still runs.
				case MotionEvent.ACTION_DOWN:
					Log.v("TAG","TextView: ACTION_DOWN" + "0");
					// Seeds the picker with the stored parts, unpadded, so 12, 3 and 4 give
					// "12-3-4"; before any reply all three are 0.
					String yymmdd =  mYear + "-" + mMonth + "-" + mDay;
					DatePickerPopWin pickerPopWin = new DatePickerPopWin.Builder(PetProfileActivity.this, new DatePickerPopWin.OnDatePickedListener() {
						@Override
						public void onDatePickCompleted(int year, int month, int day, String dateDesc) {
							// Only the fields and the label change here; nothing is sent to the
							// camera until OK.
							mYear = year;
							mMonth = month;
							mDay = day;
							edtPetAge.setText(dateDesc);
						}
					}).textConfirm(getText(R.string.ok).toString()) //text of confirm button
							.textCancel(getText(R.string.cancel).toString()) //text of cancel button
							.btnTextSize(16) // button text size
							.viewTextSize(25) // pick view text size
							.colorCancel(Color.parseColor("#999999")) //color of cancel button
							.colorConfirm(Color.parseColor("#009900"))//color of confirm button
							.minYear(1990) //min year in loop
							.maxYear(2550) // max year in loop
							.dateChose(yymmdd) // date chose when init popwindow
							.build();
					pickerPopWin.showPopWin(PetProfileActivity.this);
					break;

				case MotionEvent.ACTION_UP:
					Log.v("TAG","TextView : ACTION_UP" + "1");
					break;
				default:
					break;
			}
			return false;
		}
	};

	private OnTouchListener edtPetWeightOnTouchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.v("TAG","TextView: ACTION_DOWN" + "0");
					int defaultValue = 0;
					// Weights run from 1 to 100 in steps of 1. The stored weight minus one is
					// passed last, so weight 5 gives 4, and an unset weight of 0 gives -1, raised
					// to 0.
					int defaultWeight = mWeight - 1;
					if (defaultWeight < 0) {
						defaultWeight = 0;
					}
					NumberPickerPopWin pickerPopWin = new NumberPickerPopWin.Builder(PetProfileActivity.this, new NumberPickerPopWin.OnNumberPickListener() {
						@Override
						public void onNumberPickCompleted(int number, String numberDesc) {
							try {
								// If the description does not parse, mWeight keeps its old value
								// while the label still shows the description.
								mWeight = Integer.parseInt(numberDesc);
							} catch (NumberFormatException nfe) {
							}

							edtPetWight.setText(numberDesc);
						}
					},1,100,1, defaultValue, defaultWeight).textConfirm(getText(R.string.ok).toString()) //text of confirm button
							.textCancel(getText(R.string.cancel).toString()) //text of cancel button
							.btnTextSize(16) // button text size
							.viewTextSize(25) // pick view text size
							.colorCancel(Color.parseColor("#999999")) //color of cancel button
							.colorConfirm(Color.parseColor("#009900"))//color of confirm button
							.build();
					pickerPopWin.showPopWin(PetProfileActivity.this);
					break;

				case MotionEvent.ACTION_UP:
					Log.v("TAG","TextView : ACTION_UP" + "1");
					break;
				default:
					break;
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.dialog_EditCamera));
		setContentView(R.layout.pet_profile);
		// Both extras must match a list entry case-insensitively. If no camera matches, mCamera
		// stays null, so no listener is registered and no request is sent.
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

		btnOK = ((Button) findViewById(R.id.btnOK));
		btnCancel = ((Button) findViewById(R.id.btnCancel));
		imgPhoto = ((ImageView) findViewById(R.id.imgPhoto));
		btnGender = ((Button) findViewById(R.id.btnGender));
		edtPetName = ((EditText) findViewById(R.id.edtPetName));
		edtPetAge = ((TextView) findViewById(R.id.edtPetAge));
		edtPetWight = ((TextView) findViewById(R.id.edtPetWight));
		edtPetBreed = ((EditText) findViewById(R.id.edtPetBreed));

		btnOK.setOnClickListener(btnOKOnClickListener);
		btnCancel.setOnClickListener(btnCancelOnClickListener);
		btnGender.setOnClickListener(btnGenderOnClickListener);
		edtPetAge.setOnTouchListener(edtPetAgeOnTouchListener);
		edtPetWight.setOnTouchListener(edtPetWeightOnTouchListener);
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The reply comes back through receiveIOCtrlData and the handler, which fill the form.
		if (mCamera != null) {
			// 先获取一次最新的状态
			mCamera.sendIOCtrl(0,
					1546,
					AVIOCTRLDEFs.SMsgAVIoctrlGetProfileReq.parseContent(0));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also reached without quit(false), e.g. on rotation: no reply or timeout may reach this
		// screen after it.
		if (mCamera != null)
			mCamera.unregisterIOTCListener(this);
		if (animationCountDownTimer != null)
			animationCountDownTimer.cancel();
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
		// Back ends the screen through quit(false) without sending the form, and then the default
		// key handling still runs.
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

	/**
	 * Saving does not close the screen: it only sends the set request and waits, until a reply or
	 * the 30-second timer ends the wait. Discarding unregisters first, so no later reply reaches a
	 * finished screen, then returns RESULT_OK with an empty intent.
	 */
	private void quit(boolean save) {
		if (save) {
			showWaitingDialog(1);
			String name = edtPetName.getText().toString();
			String weight = edtPetWight.getText().toString();
			String breed = edtPetBreed.getText().toString();
			// Same packing the reply uses: year 12, month 3 and day 4 give 120304.
			int birthday = mYear * 10000 + mMonth * 100 + mDay;
			int intWeight = 0;
			try {
				// An empty or non-numeric weight label is sent as 0.
				intWeight = Integer.parseInt(weight);
			} catch (NumberFormatException nfe) {
				System.out.println("Could not parse " + nfe);
			}

			// With no camera nothing is sent, and the waiting dialog stays until the timer
			// replaces it with the failure alert.
			if (mCamera != null) {
				// Name and breed are encoded by getBytes with the platform default charset.
				mCamera.sendIOCtrl(
						0,
						1566,
						AVIOCTRLDEFs.SMsgAVIoctrlSetPetProfileReq.parseContent(
								name.getBytes(),
								breed.getBytes(),
								intWeight,
								birthday,
								mSex
						)
				);
			}
		} else {
			if (mCamera != null)
				mCamera.unregisterIOTCListener(this);

			Intent result = new Intent();
			setResult(RESULT_OK, result);
			finish();
		}
	}

	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int timeStamp) {
	}

	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Drops callbacks from any camera object other than the one matched in onCreate. The
		// payload goes into a Message so it is handled on the handler's thread, where views may be
		// touched.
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

	private void UpdateUI() {
		// Sex 0 shows the girl drawable and any other value the boy drawable. The age label uses
		// the same unpadded year-month-day form as the picker seed.
		if (mSex == 0) {
			btnGender.setBackgroundResource(R.drawable.pet_girl_01);
		} else {
			btnGender.setBackgroundResource(R.drawable.pet_boy_01);
		}
		edtPetName.setText(mName);
		edtPetAge.setText(mYear + "-" + mMonth + "-" + mDay);
		edtPetWight.setText(String.valueOf(mWeight));
		edtPetBreed.setText(mBreed);
	}

	/**
	 * Built with no Looper argument while the activity is constructed, so its messages run on the
	 * main thread. The data field is overwritten by each message.
	 */
	private Handler handler = new Handler() {
		byte[] data;

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			data = bundle.getByteArray("data");

			switch (msg.what) {
				// Type 817 is accepted and ignored.
				case 817: {
					break;
				}
				// get and set responses carry the same profile layout
				case 1547:
				case 1567: {
					// A reply must reach byte 138. Name is in bytes 0 to 63 and breed in 64 to
					// 127, weight is a little-endian int at 128 and birthday one at 132, then sex,
					// index and result bytes sit at 136 to 138. Shorter or missing data is
					// ignored, which leaves any waiting dialog to its timer.
					if (data == null || data.length < 139) {
						break;
					}
					// A set reply with a non-zero result byte means the device did not save: the failure
					// alert replaces the waiting dialog at once and the form keeps its entries.
					if (msg.what == 1567 && data[138] != 0) {
						if (animationCountDownTimer != null) {
							animationCountDownTimer.cancel();
							// cancel alone never runs onFinish, so it is called directly here.
							// Clearing the timer keeps hideWaitingDialog from touching it later.
							animationCountDownTimer.onFinish();
							animationCountDownTimer = null;
						}
						break;
					}
					// Reached for get replies and successful set replies; with a save pending,
					// this closes the dialog and shows the success toast.
					hideWaitingDialog();
					byte[] bytename = new byte[64];
					byte[] bytebreed = new byte[64];
					System.arraycopy(data, 0, bytename, 0, 64);
					System.arraycopy(data, 64, bytebreed, 0, 64);
					mName = Packet.getString(bytename);
					mBreed = Packet.getString(bytebreed);
					mWeight = Packet.byteArrayToInt_Little(data, 128);
					mBirthday = Packet.byteArrayToInt_Little(data, 132);
					// Unpacks the birthday: 120304 gives year 12, month (120304 % 10000) / 100 = 3
					// and day 120304 % 100 = 4.
					mYear = mBirthday / (10000);
					mMonth = (mBirthday % (10000)) / 100;
					mDay = mBirthday % 100;
					mSex = data[136];
					mIndex = data[137];
					mResult = data[138];
					UpdateUI();
					break;
				}
			}

		}
	};

	/**
	 * Shows the failure text, centred, in a dialog that neither touches outside nor back can
	 * close; only its OK button dismisses it.
	 */
	private void showCanNotFindCameraAlertDialog(int msgId) {
		SpannableStringBuilder sp = new SpannableStringBuilder();
		String failedStr = getResources().getString(R.string.Fail);
		SpannableString ssFailed = new SpannableString(failedStr);
		sp.append(ssFailed);
		alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
				.setMessage(ssFailed)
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
		int light_blue = getResources().getColor(R.color.light_blue);
		// Dialog buttons exist only after show, so the colour is applied afterwards, with a null
		// check.
		Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (positiveButton != null) {
			positiveButton.setTextColor(light_blue);
			positiveButton.invalidate();
		}

		TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
		tv.setGravity(Gravity.CENTER);
	}

	int showWaitingDialog(int count) {
		// A second quick tap on OK keeps the dialog and timer already waiting.
		if (waitingDialog != null) {
			return 0;
		}
		// count is how many hideWaitingDialog calls close the dialog. The 30-second timer ticks
		// every 500 ms with no effect; if the dialog is still showing when it ends, the failure
		// alert replaces it. Always returns 0.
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
		animationCountDownTimer = new CountDownTimer(DISMISS_DIALOG_COUNTDOWN, 500) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// The null check keeps the alert away when a reply already closed the dialog.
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

		// With count 1, the first call closes the dialog. Calls made while no dialog is showing,
		// such as for the first get reply, push the counter below zero and show no toast; the next
		// showWaitingDialog resets it.
		if (--mWaitCount <= 0) {
			if (waitingDialog != null) {
				waitingDialog.dismiss();
				waitingDialog = null;
				Toast.makeText(PetProfileActivity.this,getText(R.string.Successful),Toast.LENGTH_SHORT).show();
			}
			if (animationCountDownTimer != null) {
				animationCountDownTimer.cancel();
				animationCountDownTimer = null;
			}
		}
	}
}

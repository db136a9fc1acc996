/*
 * Runs a camera onboarding wizard as a chain of Handler messages on the main thread. It checks
 * that Wi-Fi is on, reads the phone's current SSID and asks for the home network name and
 * password. It then hands these to HisiLibApi and multicasts through MessageSend while
 * OnlineReciever waits for the camera to announce itself. A reply within 60 seconds leads to the
 * success image and, 2 s later, a stored device and an OK result; if the timer fires first, the
 * sender and receiver stop and the failure image shows. mCurrentState, the scan lists and the
 * timer and receiver fields are shared across steps, and most steps cancel the running animation
 * timer before acting.
 */
package com.drabelix.wizard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnelor.hisilink.MessageSend;
import com.selnelor.hisilink.OnlineReciever;
import com.selnelor.hisilink.WiFiAdmin;
import com.selnelor.hisilinkapi.HisiLibApi;
import com.p2p.pppp_api.st_LanSearchInfo;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.drabelix.easyicamhd.Constants;
import com.drabelix.easyicamhd.DatabaseManager;
import com.drabelix.easyicamhd.MainActivity;
import com.drabelix.easyicamhd.MyCamera;
import com.drabelix.easyicamhd.R;
import com.drabelix.utility.DisplayInformation;
import com.drabelix.widget.BubbleButton;
import com.drabelix.utility.DlgWaitSetAdv;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class HiConnectSetupCameraActivity extends Activity {
	/**
	 * Step codes used as Message.what values for handler; handleMessage stores each one in
	 * mCurrentState before acting on it.
	 */
	private static final int SETUP_CHECK_WIFI_ENABLE = 1;
	private static final int SETUP_CONNECT_CAMERA_SSID = 2;
	private static final int SETUP_ENTER_WIFI_SSID_PASSWORD = 3;
	private static final int SETUP_SEND_HTTP_COMMAND = 4;
	private static final int SETUP_CONNECT_SPECIFIED_WIFI = 5;
	private static final int SCAN_CAMERA_TRYING = 6;
	/**
	 * SCAN_CAMERA_TRYING and this name both equal 6, so any message with what 6 takes the
	 * SETUP_P2P_CONNECT branch of the switch.
	 */
	private static final int SETUP_P2P_CONNECT = 6;
	private static final int SETUP_SUCCESS = 7;
	private static final int SETUP_FAIL = 8;
	private static final int MSG_MULTICAST_TIMEOUT = 9;
	private static final int MSG_ONLINE_RECEIVED = 10;
	/**
	 * The TCP port and TCP message type are the pair handed to HisiLibApi.setNetworkInfo in the
	 * send step.
	 */
	private static final int ONLINE_PORT_BY_TCP = 13590;
	private static final int ONLINE_PORT_BY_UDP = 1131;
	private static final int ONLINE_MSG_BY_UDP = 0;
	private static final int ONLINE_MSG_BY_TCP = 1;
	/**
	 * Milliseconds the multicast step waits for the camera's online reply before
	 * MSG_MULTICAST_TIMEOUT fails the attempt.
	 */
	private static final int TIMER_MULTICAST_TIMEOUT = 60000;

	private static final String DEFAULT_PWD = "123456";
	private WifiScanReceiver wifiReceiver;
	private CountDownTimer animationCountDownTimer;
	private ImageView statusView;
	private boolean isConnectSuccess = false;
	private boolean isAuthFail = false;
	private EditText editNetwork;
	private EditText editPassword;
	private DlgWaitSetAdv dialogScanning;
	/**
	 * SSIDs shown in the pick list; refilled from searchResult by the network dialog and by each
	 * scan result, so its content depends on which of them filled it last.
	 */
	private ArrayList<String> wifiSsidArray = new ArrayList<String>();
	private ImageButton btnOk = null;
	private BubbleButton imgBtnBack = null;
	private TextView textNext;

	private ImageButton btnShowPassword = null;

	private AlertDialog alertDialog = null;
	private AlertDialog wifiAlertDialog = null;
	private String newPassword = null;
	/**
	 * Camera identifier read by setupComplete; set from the second string of an online reply or
	 * from the first LAN search result.
	 */
	private String UID = "";
	private String homeWifiSSID = null;
	private String cameraWifiSSID = null;
	private String homeWifiPassword = null;
	private String cameraUID = null;
	/**
	 * Last step code the handler ran; WifiScanReceiver reads it to decide whether a scan was
	 * looking for the camera or for a home network.
	 */
	private int mCurrentState = SETUP_CHECK_WIFI_ENABLE;

	/**
	 * Pairs a scanned network name with the capabilities text reported for it by ScanResult.
	 */
	private class SSID_Info {
		public String SSID;
		public String Capability;

		public SSID_Info(String ssid, String capability) {
			SSID = ssid;
			Capability = capability;
		}
	};

	/**
	 * Latest 2.4 GHz scan results behind a synchronized wrapper; WifiScanReceiver replaces its
	 * contents and the dialog builders read it. It stays empty until the first scan completes.
	 */
	private List<SSID_Info> searchResult = Collections
			.synchronizedList(new Vector<SSID_Info>());

	/**
	 * Frames cycled by the animation timers every 500 ms; statusIndex wraps to 0 at the array
	 * length, so with three frames it runs 0, 1, 2, 0.
	 */
	private int[] imgStatusConnectToCamera = { R.drawable.icv_connect_to_camera_01,
			R.drawable.icv_connect_to_camera_02,
			R.drawable.icv_connect_to_camera_03 };

    private int[] imgStatusConnectToRouter = {
			R.drawable.icv_connect_cam_to_router_01,
			R.drawable.icv_connect_cam_to_router_02,
			R.drawable.icv_connect_cam_to_router_03 };

	/**
	 * Index 0 is the success image and index 1 the failure image.
	 */
	private int[] imgFinalStatus = { R.drawable.icv_add_cam_ok,
			R.drawable.icv_add_cam_failed };

 
	private int statusIndex = 0;
	/**
	 * Count of empty camera scans already retried; startRunSetup resets it to 0.
	 */
	private int mTrying = 0;
	private boolean alcStyle = false;
	/**
	 * True when the next tap on the search button should start a new scan rather than show the
	 * cached list.
	 */
	private boolean searchWIFI = false;
	/**
	 * True while the pick list is choosing a camera access point; an item tap then sets the camera
	 * SSID instead of filling the network field.
	 */
	private boolean showDuplicated = false;

	/**
	 * Holds the 60 s timeout task; the timeout and online branches and onDestroy cancel it.
	 */
	private Timer multicastTimer = null;
	private WiFiAdmin mWiFiAdmin = null;
	private OnlineReciever onlineReceiver = null;
	private MessageSend mMessageSend = null;
	private String onlineMessage = null;

	/**
	 * Lays out the screen, wires the buttons and queues the first step; findView must run first
	 * because startRunSetup writes to statusView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.icv_wizard_connect_camera);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		findView();
		startRunSetup();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		this.setResult(RESULT_CANCELED, intent);
		this.finish();
	}

	/**
	 * Binds the next and back buttons; the next button starts hidden, and the back button plays
	 * its bounce animation before cancelling the wizard.
	 */
	private void findView() {
		
		btnOk = (ImageButton) this.findViewById(R.id.imgBtnNext);
		
		btnOk.setVisibility(View.GONE);		
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToNextActivity();
			}
		});	
		
		statusView = (ImageView) findViewById(R.id.statusView);

		imgBtnBack = (BubbleButton) this.findViewById(R.id.imgBtnBack);		
		imgBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				imgBtnBack.setAnimationAttribute(1.0, 0.2, 5.0);
				imgBtnBack.doAnimation(v);
				Intent intent = new Intent();
				HiConnectSetupCameraActivity.this.setResult(RESULT_CANCELED, intent);
				HiConnectSetupCameraActivity.this.finish();
			}
		});			
	}	

	/**
	 * Saves a device row for cameraUID with a fixed nickname and viewer password, then returns the
	 * same values in a bundle with RESULT_OK. The row id goes back as db_id so the caller can
	 * address the stored row.
	 */
	private void goToNextActivity() {
		
		DatabaseManager deviceDB = new DatabaseManager(this);
		long id = deviceDB.addDevice("New Camera",getCameraUID(),"","",getString(R.string.app_peer_def_acc),"12345678",1,0);			
		Toast.makeText(this, getText(R.string.tips_add_camera_ok).toString(), Toast.LENGTH_SHORT).show();							
		Bundle bundle = new Bundle();
		
		bundle.putLong("db_id",id);
		bundle.putString("dev_nickname", "New Camera");
		bundle.putString("dev_uid", getCameraUID());
		bundle.putString("dev_name", "");
		bundle.putString("dev_pwd", "");
		bundle.putString("view_acc", getString(R.string.app_peer_def_acc));
		bundle.putString("view_pwd", "12345678");
		bundle.putInt("video_quality", 0);
		bundle.putInt("camera_channel", 0);		
		Intent intent = new Intent();
		intent.putExtras(bundle);
		this.setResult(RESULT_OK, intent);		
		this.finish();
	}	

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		super.onPause();
	}

	/**
	 * Stops what an attempt left running when the screen goes: the timers, the online receiver,
	 * the multicast sender, the Wi-Fi state receiver and the pending steps.
	 */
	@Override
	protected void onDestroy() {
		if (animationCountDownTimer != null) {
			animationCountDownTimer.cancel();
		}
		if (multicastTimer != null) {
			multicastTimer.cancel();
		}
		if (onlineReceiver != null) {
			onlineReceiver.stop();
		}
		if (mMessageSend != null) {
			mMessageSend.stopMultiCast();
		}
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// which is the case unless the turn-on-Wi-Fi dialog registered it and Wi-Fi has not yet
		// reported enabled.
		try {
			unregisterReceiver(wifiStateChangedReceiver);
		} catch (IllegalArgumentException e) {
		}
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	public String getCameraSsid() {
		return cameraWifiSSID;
	}

	public void setCameraSsid(String s) {
		cameraWifiSSID = s;
	}

	public String getStrHomeWifi() {
		return homeWifiSSID;
	}

	public void setStrHomeWifi(String homeSsid) {
		homeWifiSSID = homeSsid;
	}

	public String getStrWifiPassword() {
		return homeWifiPassword;
	}

	public void setStrWifiPassword(String password) {
		homeWifiPassword = password;
	}

	/**
	 * The camera's Wi-Fi password comes from a string resource, not from user input.
	 */
	public String getCameraWifiPassword() {
		return getString(R.string.camera_password);
	}

	public String getCameraUID() {
		return cameraUID;
	}

	public void setCameraUID(String uid) {
		cameraUID = uid;
	}

	/**
	 * True for a non-null SSID that begins with the resource prefix or with the fixed second
	 * prefix; a null SSID gives false.
	 */
	public boolean isCameraAp(String ssid) {
		String cameraPrefix = getString(R.string.camera_prefix);
		if (ssid != null && ssid.startsWith(cameraPrefix))
			return true;

		if (ssid != null && ssid.startsWith("iCareView"))
			return true;

		return false;
	}

	/**
	 * Builds the 13-byte text "online:" followed by six bytes, each made from a pair of hex
	 * characters of the home SSID starting at index 12; for example the characters '1' and 'A'
	 * give 1*16+10 = 26. The SSID needs at least 24 characters, or the array read throws. The
	 * result is stored in onlineMessage.
	 */
	public void constructOnlineMessage() {
		byte[] pl = new byte[13];
		pl[0] = 'o';
		pl[1] = 'n';
		pl[2] = 'l';
		pl[3] = 'i';
		pl[4] = 'n';
		pl[5] = 'e';
		pl[6] = ':';
		int[] ar = new int[6];
		String ssid = getStrHomeWifi();
		char[] mac = ssid.toCharArray();

		for (int i = 0; i < 6; ++i) {
			ar[i] = charToInt(mac[12 + 2 * i]) * 16
					+ charToInt(mac[13 + 2 * i]);
		}

		for (int i = 0; i < 6; ++i) {
			pl[7 + i] = (byte) ar[i];
		}
		onlineMessage = new String(pl, 0, 13);
	}

	/**
	 * Resets the retry count and animation frame, shows the first frame, then queues
	 * SETUP_CHECK_WIFI_ENABLE; onActivityResult calls this again on a retry result.
	 */
	private void startRunSetup() {
		mTrying = 0;
		statusIndex = 0;
		statusView.setImageResource(imgStatusConnectToCamera[statusIndex]);
		Message msg = handler.obtainMessage();
		msg.what = SETUP_CHECK_WIFI_ENABLE;
		handler.sendMessage(msg);
	}

	/**
	 * Starts an OnlineReciever whose callback passes replies to the handler, so the follow-up runs
	 * on the handler's looper. Only replies whose first string equals "online" count; the second
	 * string becomes UID before MSG_ONLINE_RECEIVED is queued.
	 */
	public void receiveOnlineMessage() {
		onlineReceiver = new OnlineReciever(
				new OnlineReciever.onOnlineRecievedListener() {

					@Override
					public void onOnlineReceived(String uid, String type) {
						if (uid.equals("online")) {
							UID = type;
							Message msg = handler.obtainMessage();
							msg.what = MSG_ONLINE_RECEIVED;
							handler.sendMessage(msg);
						}

					}
				});
		onlineReceiver.start();
	}

	/**
	 * Created as a field of the activity, so it binds to the looper of the thread constructing the
	 * activity, the main thread; messages from the Timer thread and the receiver callback are all
	 * handled there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mCurrentState = msg.what;
			switch (msg.what) {
			case SETUP_CHECK_WIFI_ENABLE:
				// A 20 s animation at 500 ms per frame, about 40 ticks; if nothing cancels it,
				// onFinish shows the failure image and the can-not-find dialog. Both branches
				// below cancel it: the Wi-Fi-off branch at once, the other through the enter step
				// 500 ms later.
				animationCountDownTimer = new CountDownTimer(20000, 500) {

					@Override
					public void onTick(long millisUntilFinished) {

						statusIndex += 1;
						if (statusIndex >= imgStatusConnectToCamera.length) {
							statusIndex = 0;
						}
						statusView
								.setImageResource(imgStatusConnectToCamera[statusIndex]);
					}

					@Override
					public void onFinish() {
						statusView.setImageResource(imgFinalStatus[1]);
						showCanNotFindCameraAlertDialog(SETUP_CHECK_WIFI_ENABLE);
					}

				}.start();

				if (checkWifiEnabled()) {
					Message message = handler.obtainMessage();
					message.what = SETUP_ENTER_WIFI_SSID_PASSWORD;
					handler.sendMessageDelayed(message, 500);
					WifiManager wifiManager = (WifiManager) getApplicationContext()
							.getSystemService(Context.WIFI_SERVICE);
					// getSSID wraps a UTF-8 name in double quotes; the check strips one pair so
					// the plain name is stored.
					String ssid = wifiManager.getConnectionInfo().getSSID();

					if (ssid.charAt(0) == '"'
							&& ssid.charAt(ssid.length() - 1) == '"') {
						ssid = ssid.substring(1, ssid.length() - 1);

					}
					// The unknown-SSID text of a phone off Wi-Fi or without the location right names no network.
					setStrHomeWifi(WifiManager.UNKNOWN_SSID.equals(ssid) ? "" : ssid);
					// A second copy of the same message: both reach showEnterWifiAlertDialog, and
					// the later call dismisses the dialog the first built, leaving one on screen.
					Message message1 = handler.obtainMessage();
					message1.what = SETUP_ENTER_WIFI_SSID_PASSWORD;
					handler.sendMessageDelayed(message1, 500);

				} else {

					if (animationCountDownTimer != null) {
						animationCountDownTimer.cancel();
						animationCountDownTimer = null;
					}
					// With Wi-Fi off the flow waits on this dialog: its OK button turns Wi-Fi on,
					// and wifiStateChangedReceiver resumes at the enter step.
					showCheckWifiEnableAlertDialog();
				}

				break;

			case SETUP_ENTER_WIFI_SSID_PASSWORD:
				if (animationCountDownTimer != null) {
					animationCountDownTimer.cancel();
					animationCountDownTimer = null;
				}
				showEnterWifiAlertDialog();

				break;

			case SETUP_SEND_HTTP_COMMAND:
				if (animationCountDownTimer != null) {
					animationCountDownTimer.cancel();
					animationCountDownTimer = null;
				}

				// The 30 s router animation has no end action; once it stops, the last frame stays
				// until the 60 s timer or an online reply decides the outcome.
				animationCountDownTimer = new CountDownTimer(30000, 500) {

					@Override
					public void onTick(long millisUntilFinished) {

						statusIndex += 1;
						if (statusIndex >= imgStatusConnectToRouter.length) {
							statusIndex = 0;
						}
						statusView
								.setImageResource(imgStatusConnectToRouter[statusIndex]);
					}

					@Override
					public void onFinish() {

					}

				}.start();
				
				// The TimerTask runs on the Timer's own thread, so it only posts
				// MSG_MULTICAST_TIMEOUT and leaves the UI work to the handler.
				multicastTimer = new Timer();
				TimerTask task = new TimerTask() {

					@Override
					public void run() {
						Message message = handler.obtainMessage();
						message.what = MSG_MULTICAST_TIMEOUT;
						handler.sendMessage(message);
					}
				};
				multicastTimer.schedule(task, TIMER_MULTICAST_TIMEOUT);
				mWiFiAdmin = new WiFiAdmin(HiConnectSetupCameraActivity.this);
				// Passes the phone's security type and IP address, the TCP port and message type,
				// and the entered SSID and password to the native side before any sending starts.
				HisiLibApi.setNetworkInfo(mWiFiAdmin.getSecurity(),
						ONLINE_PORT_BY_TCP, ONLINE_MSG_BY_TCP,
						mWiFiAdmin.getWifiIPAdress(), getStrHomeWifi(),
						getStrWifiPassword(), "0135");				
				// The receiver starts before the multicast, so a listener is already running when
				// the first packet goes out.
				receiveOnlineMessage();
				sendHiMessage();

				break;
			case SETUP_P2P_CONNECT: {

				if (animationCountDownTimer != null) {
					animationCountDownTimer.cancel();
					animationCountDownTimer = null;
				}
				// Moves on to success after 500 ms without any check of its own.
				Message message = handler.obtainMessage();
				message.what = SETUP_SUCCESS;
	            handler.sendMessageDelayed(message, 500);
				break;
			}

			case SETUP_SUCCESS:

				if (animationCountDownTimer != null) {
					animationCountDownTimer.cancel();
					animationCountDownTimer = null;
				}
				statusView.setImageResource(imgFinalStatus[0]);
				// The success image shows for 2 s before the camera is stored; the wait is posted, so
				// the screen stays live.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						setupComplete();
					}

				}, 2000);
				break;

			// A failure only sets the failure image; the screen stays until the user leaves
			// through back.
			case SETUP_FAIL:
				if (animationCountDownTimer != null) {
					animationCountDownTimer.cancel();
					animationCountDownTimer = null;
				}

				statusView.setImageResource(imgFinalStatus[1]);

				break;
				
				case MSG_MULTICAST_TIMEOUT:
					if (animationCountDownTimer != null) {
						animationCountDownTimer.cancel();
						animationCountDownTimer = null;
					}
					statusView.setImageResource(imgFinalStatus[1]);

					// The timer has already fired; cancelling it ends its thread. The receiver and the
					// multicast sender are stopped too.
					multicastTimer.cancel();
					onlineReceiver.stop();
					mMessageSend.stopMultiCast();		
					Message message = handler.obtainMessage();
					message.what = SETUP_FAIL;
					handler.sendMessageDelayed(message, 0);
					
					break;
					
				// Stops the receiver and sender, and cancelling the timer keeps the 60 s task from
				// firing later; then SETUP_SUCCESS is queued at once.
				case MSG_ONLINE_RECEIVED:
					if (animationCountDownTimer != null) {
						animationCountDownTimer.cancel();
						animationCountDownTimer = null;
					}
					statusView.setImageResource(imgFinalStatus[0]);

					onlineReceiver.stop();
					mMessageSend.stopMultiCast();
					multicastTimer.cancel();

					Message successMessage = handler.obtainMessage();
					successMessage.what = SETUP_SUCCESS;
					handler.sendMessageDelayed(successMessage, 0);
					
					break;					
					
			}
		}
	};

	/**
	 * Creates a MessageSend on this activity and starts its multicast thread; the return value is
	 * always 0.
	 */
	public int sendHiMessage() {
		mMessageSend = new MessageSend(this);
		mMessageSend.multiCastThread();
		return 0;
	}
	
	/**
	 * One-shot listener registered by the turn-on-Wi-Fi dialog. On the enabled state it
	 * unregisters itself and jumps to the enter step, which skips the read of the connected SSID
	 * done in SETUP_CHECK_WIFI_ENABLE. Other states, such as enabling, are ignored.
	 */
	private BroadcastReceiver wifiStateChangedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN);

			if (state == WifiManager.WIFI_STATE_ENABLED) {
				unregisterReceiver(wifiStateChangedReceiver);
				Message message = handler.obtainMessage();
				message.what = SETUP_ENTER_WIFI_SSID_PASSWORD;
				handler.sendMessage(message);
			}

		}
	};

	/**
	 * Returns false when the Wi-Fi service is missing as well as when Wi-Fi is off.
	 */
	private boolean checkWifiEnabled() {
		boolean ret = false;
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null && wifiManager.isWifiEnabled()) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Non-cancelable dialog with black, centred text; OK registers the state receiver before
	 * calling setWifiEnabled, so the enabled broadcast cannot arrive before anything listens for
	 * it.
	 */
	private void showCheckWifiEnableAlertDialog() {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		String msg = this.getResources().getString(R.string.sc_turn_on_wifi);
		SpannableString spannableStr = new SpannableString(msg);
		spannableStr.setSpan(new ForegroundColorSpan(Color.BLACK), 0, msg.length(), 0);
		ssb.append(spannableStr);
		ContextThemeWrapper ctw = new ContextThemeWrapper(this,R.style.AlertDialogCustom);
		alertDialog = new AlertDialog.Builder(ctw)
				.setMessage(spannableStr)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						WifiManager wifiManager = (WifiManager) getApplicationContext()
								.getSystemService(Context.WIFI_SERVICE);
						registerReceiver(wifiStateChangedReceiver,
								new IntentFilter(
										WifiManager.WIFI_STATE_CHANGED_ACTION));
						wifiManager.setWifiEnabled(true);
						dialog.cancel();
					}
				}).create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
		alertDialog.show();
		int color = this.getResources().getColor(R.color.light_blue);
		Button btn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if(btn !=null) {
			btn.setTextColor(color);
			btn.invalidate();
		}
		TextView msgView = (TextView) alertDialog.findViewById(android.R.id.message);
		msgView.setGravity(Gravity.CENTER);
}

	private String quotes(String s) {
		return "\"" + s + "\"";
	}

	/**
	 * Shown when the 20 s search animation ends or when scans keep finding no camera; its only
	 * button ends the wizard with RESULT_CANCELED, and neither back nor an outside tap can close
	 * it.
	 */
	private void showCanNotFindCameraAlertDialog(int state) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		int textId = R.string.sc_can_not_find_camera;
		String ssid = getConnectedSsid(this);

		String msg = this.getResources().getString(textId);
		SpannableString spannableStr = new SpannableString(msg);
		spannableStr.setSpan(new ForegroundColorSpan(Color.BLACK), 0, msg.length(), 0);
		ssb.append(spannableStr);
		ContextThemeWrapper ctw = new ContextThemeWrapper(this,R.style.AlertDialogCustom);
		alertDialog = new AlertDialog.Builder(ctw)
				.setMessage(spannableStr)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						HiConnectSetupCameraActivity.this.setResult(RESULT_CANCELED, intent);
						HiConnectSetupCameraActivity.this.finish();
					}
				}).create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
		alertDialog.show();
		int color = this.getResources().getColor(R.color.light_blue);
		Button btn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if(btn !=null) {
			btn.setTextColor(color);
			btn.invalidate();
		}
		TextView msgView = (TextView) alertDialog.findViewById(android.R.id.message);
		msgView.setGravity(Gravity.CENTER);
	}

	/**
	 * Rebuilds the network dialog from scratch, dismissing any earlier one, then sets its height
	 * after show. The height is 19/24 of the screen: 1920 px gives 1920*19/24 = 1520 px;
	 * multiplying first keeps integer division from truncating 19/24 to 0.
	 */
	private void showEnterWifiAlertDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.activity_sc_select_wifi_network, null);

		if (wifiAlertDialog != null) {
			wifiAlertDialog.dismiss();
			wifiAlertDialog = null;
		}
		ContextThemeWrapper ctw = new ContextThemeWrapper(this,R.style.AlertDialogCustom);
		wifiAlertDialog = new AlertDialog.Builder(ctw).setView(layout).create();		

		findEnterWifiAlertDialogView(layout);		
		wifiAlertDialog.setCanceledOnTouchOutside(false);
		wifiAlertDialog.setCancelable(false);
		wifiAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		wifiAlertDialog.show();
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(); 
		params.copyFrom(wifiAlertDialog.getWindow().getAttributes());
		params.height = (DisplayInformation.getHeightPixels(this) * 19/24 );
		wifiAlertDialog.getWindow().setAttributes(params);
	}

	/**
	 * Wires the network dialog and decides its prefill from the last scan.
	 */
	private void findEnterWifiAlertDialogView(View view) {
		editNetwork = (EditText) view.findViewById(R.id.editNetwork);
		editNetwork.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					editNetwork.setHint(R.string.sc_network_hint);
				} else {
					editNetwork.setHint("");
				}
			}
		});

		// Collects only non-camera networks for the home list and notes whether the current home
		// SSID is among them.
		wifiSsidArray.clear();
		boolean foundSetupSSID = false;
		for (int i = 0; i < searchResult.size(); i++) {

			if (!isCameraAp(searchResult.get(i).SSID)) {
				if (searchResult.get(i).SSID
						.equalsIgnoreCase(getStrHomeWifi())) {
					foundSetupSSID = true;

				}
				wifiSsidArray.add(searchResult.get(i).SSID);
			}
		}
		// The home SSID is kept and shown only when the last scan saw it or there was no scan;
		// otherwise it is cleared and the field starts empty.
		if ((foundSetupSSID == true) || searchResult.size() == 0)
			editNetwork.setText(getStrHomeWifi());
		else
			setStrHomeWifi("");
		// With no scan yet, the first tap on the search button scans; with results, the first tap
		// shows them and later taps rescan.
		if (searchResult.size() == 0)
			searchWIFI = true;
		else
			searchWIFI = false;

		editPassword = (EditText) view.findViewById(R.id.editPassword);
		editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					editPassword.setHint(R.string.sc_password_hint);
				} else {
					editPassword.setHint("");
				}

			}
		});

		Button btnNext = (Button) view.findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty network name keeps the dialog open behind an alert. Otherwise the
				// entered name and password, which may be empty, are stored before the dialog
				// closes and the send step is queued 500 ms later.
				if (editNetwork.getText().toString().length() == 0) {
					showNullWifiAlertDialog();
				} else {
					setStrHomeWifi(editNetwork.getText().toString());
					setStrWifiPassword(editPassword.getText().toString());					
					wifiAlertDialog.dismiss();
					wifiAlertDialog = null;
					Message message = handler.obtainMessage();
					message.what = SETUP_SEND_HTTP_COMMAND;					
	                handler.sendMessageDelayed(message, 500);					

				}
			}
		});	

		ImageButton btnSearchWifi = (ImageButton) view.findViewById(R.id.btnSearchWifi);
		btnSearchWifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (searchWIFI == false) {
					showSearchResult();
					searchWIFI = true;
				} else {
					scanWifiAp();
				}
			}
		});
	
		btnShowPassword = (ImageButton) view.findViewById(R.id.btnShowPassword);
		btnShowPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the password field between its two input types, keeping the cursor at
				// the end, and swaps the eye icon to match.
				if (editPassword.getInputType() == 129) {
					editPassword.setInputType(145);
					editPassword.setSelection(editPassword.getText().length());
					btnShowPassword.setImageResource(R.drawable.icon_eye_hide_field);
				} else {
					editPassword.setInputType(129);
					editPassword.setSelection(editPassword.getText().length());
					btnShowPassword.setImageResource(R.drawable.icon_eye_show_field);
				}
			}
		});
	}

	/**
	 * Alert for an empty network name; its OK button only closes it, returning the user to the
	 * network dialog. Unlike the other alerts, back can close it.
	 */
	private void showNullWifiAlertDialog() {
		int textId = R.string.sc_null_wifi;
		SpannableStringBuilder ssb = new SpannableStringBuilder();

		String msg = this.getResources().getString(textId);
		SpannableString spannableStr = new SpannableString(msg);
		spannableStr.setSpan(new ForegroundColorSpan(Color.BLACK), 0, msg.length(), 0);
		ssb.append(spannableStr);
		ContextThemeWrapper ctw = new ContextThemeWrapper(this,R.style.AlertDialogCustom);
		alertDialog = new AlertDialog.Builder(ctw)
				.setMessage(spannableStr)
				.setPositiveButton(R.string.ok,	new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
		int color = this.getResources().getColor(R.color.light_blue);
		Button btn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if(btn !=null) {
			btn.setTextColor(color);
			btn.invalidate();
		}
		TextView msgView = (TextView) alertDialog.findViewById(android.R.id.message);
		msgView.setGravity(Gravity.CENTER);
	}

	/**
	 * Shows a waiting dialog, registers WifiScanReceiver for the results broadcast and clears the
	 * pick list before asking for a scan; the receiver fills the list and closes the waiting
	 * dialog.
	 */
	private void scanWifiAp() {
		dialogScanning = new DlgWaitSetAdv(this, 100, Integer.valueOf(R.string.tips_scanning), null);
		dialogScanning.setCancelable(false);
		dialogScanning.show();
		
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiReceiver = new WifiScanReceiver();
		registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		wifiSsidArray.clear();
		wifiManager.startScan();
		
	}

	/**
	 * Shows wifiSsidArray in a list dialog held in alertDialog; the list must be filled before
	 * this call because the adapter is built on it.
	 */
	private void showSearchResult() {
		LinearLayout layout = new LinearLayout(new ContextThemeWrapper(this, R.style.CustomListView));
		ActionBar.LayoutParams listLayoutParams = new ActionBar.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(listLayoutParams);
		ListView listview = new ListView(this);  
		listview.setLayoutParams(new ActionBar.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		listview.setBackgroundColor(Color.WHITE);
		ColorDrawable black = new ColorDrawable(Color.BLACK);  
		listview.setDivider(black);        // 设置分隔条  
		listview.setDividerHeight(2);    // 设置分隔条的高度  
		listview.setFadingEdgeLength(1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, wifiSsidArray) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view.findViewById(android.R.id.text1);
				tv.setTextColor(Color.BLACK);
				return view;
			}
		};
		listview.setAdapter(adapter);
		layout.addView(listview);
		
		ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.ListDialogCustom);
		alertDialog = new AlertDialog.Builder(ctw).setView(layout).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		}).create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The tapped position indexes wifiSsidArray directly, so the list must not change
			// while the dialog is open.
			String ssid = wifiSsidArray.get(position);
			if (showDuplicated == true) {
				showDuplicated = false;
				setCameraSsid(ssid);
				Message message = handler.obtainMessage();
				message.what = SETUP_CONNECT_CAMERA_SSID;
				handler.sendMessage(message);
				} else {
					// Picking the name already in the field keeps the typed password; a different
					// name clears it.
					if (!ssid.equals(editNetwork.getText().toString())) {
						editNetwork.setText(ssid);
						editPassword.setText("");
					}					
				}
				alertDialog.dismiss();
			}
		});
	}

	/**
	 * Searches the LAN at most four times, once and then up to three retries each followed by 1 s
	 * of sleep, stopping at the first non-null result; this blocks, so it must run off the main
	 * thread. With a result, the first entry's UID bytes are decoded as UTF-8 into UID and
	 * cameraUID, and the SSID and password bytes go to parseContent.
	 */
	private boolean sendHttpCmd() {
		String ssid = getStrHomeWifi();
		String pwd = getStrWifiPassword();

		st_LanSearchInfo[] info = null;
		info = Camera.SearchLAN();

		for (int i = 0; i < 3 && info == null; i++) {
			info = Camera.SearchLAN();			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		int ret = -1;
		if (info != null && info.length > 0) {
			try {
				UID = new String(info[0].UID, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			setCameraUID(UID);
			AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), pwd.getBytes(), (byte) 0, (byte)0);
		}

		Log.i("NewSetupCameraActivity", "sendHttpCmd = "+ret);
		if (ret < 0)
			return false;
		else
			return true;
	}


	/**
	 * Worker thread that runs the blocking LAN search, cancels the animation and queues
	 * SETUP_SUCCESS or SETUP_FAIL after 500 ms, depending on the result.
	 */
	class threadCheckSetupCamera extends Thread {
		public threadCheckSetupCamera() {

		}

		public void run() {
			boolean isConnectOk = sendHttpCmd();
			
			if (!isConnectOk) {
				if (animationCountDownTimer != null) {
					animationCountDownTimer.cancel();
					animationCountDownTimer = null;
				}

				Message message = handler.obtainMessage();
				message.what = SETUP_FAIL;
                handler.sendMessageDelayed(message, 500);				
			} else {
				if (animationCountDownTimer != null) {
					animationCountDownTimer.cancel();
					animationCountDownTimer = null;
				}
				Message message = handler.obtainMessage();
				message.what = SETUP_SUCCESS;
                handler.sendMessageDelayed(message, 500);						
			}

		}
	}

	/**
	 * Logs, then starts the failure screen with the error code on the UI thread; this activity
	 * stays open underneath it.
	 */
	public void setupFail(final int errorCode) {
		synchronized (this) {			
			Log.i("NewSetupCameraActivity", "setupFail");
		}
		runOnUiThread(new Runnable() {
			public void run() {							
				Intent intent = new Intent();
				intent.setClass(HiConnectSetupCameraActivity.this, SetupCameraFailActivity.class);
				intent.putExtra("errorCode", errorCode);
				startActivity(intent);
			}
		});		

	}

	/**
	 * Adds the camera in UID unless MainActivity.CameraList already holds it, compared without
	 * case. A new camera needs room: at DEV_MAX_LIMITS an alert shows and the method returns
	 * without setting a result or finishing. Otherwise the device row is stored and RESULT_OK
	 * carries its fields; an existing camera returns RESULT_ALREADY_EXIST with only its UID.
	 */
	public void setupComplete() {
		boolean bExist = false;
		isConnectSuccess = true;
		for (Iterator<MyCamera> it = MainActivity.CameraList.iterator(); it.hasNext();) {
			MyCamera camera = it.next();
			if (UID.equalsIgnoreCase(camera.getUID())) {
				bExist = true;
				break;
			}
		}

		Bundle bundle = new Bundle();
		if (!bExist) {
			if (MainActivity.CameraList.size() >= Constants.DEV_MAX_LIMITS) {
				MainActivity.showAlert(this,getText(R.string.tips_warning),getText(R.string.tips_camera_full),getText(R.string.ok));
				return;
			}

			DatabaseManager deviceDB = new DatabaseManager(this);
			long id = deviceDB.addDevice(getString(R.string.Default_Camera_Name),UID,"","",getString(R.string.app_peer_def_acc),getString(R.string.app_peer_def_pwd),1,0);						
			bundle.putLong("db_id",id);
			bundle.putString("dev_nickname", "Camera");
			bundle.putString("dev_uid", UID);
			bundle.putString("dev_name", "");
			bundle.putString("dev_pwd", "");
			bundle.putString("view_acc", getString(R.string.app_peer_def_acc));
			bundle.putString("view_pwd", getString(R.string.app_peer_def_pwd));
			bundle.putInt("video_quality", 0);
			bundle.putInt("camera_channel", 0);		
			Intent intent = new Intent();
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
		} else {
			Intent intent = new Intent();
			bundle.putString("dev_uid", UID);
			intent.putExtras(bundle);
			setResult(Constants.RESULT_ALREADY_EXIST, intent);
		}
		finish();
	}

	/**
	 * One-shot listener: scanWifiAp registers it, and it unregisters itself after the first
	 * results.
	 */
	private class WifiScanReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			searchResult.clear();
			
			if (animationCountDownTimer != null) {
				animationCountDownTimer.cancel();
				animationCountDownTimer = null;
			}

			List<ScanResult> scanResults = wifiManager.getScanResults();
			for (int i = 0; i < scanResults.size(); i++) {
				int frequency = scanResults.get(i).frequency;
				// Keeps only 2.4 GHz results (2400..2500 MHz). Networks on other bands never reach
				// searchResult or the pick lists.
				if (frequency >= 2400 && frequency <= 2500) {
					String ssidName = scanResults.get(i).SSID;
					String capability = scanResults.get(i).capabilities;
					SSID_Info ssidInfo = new SSID_Info(ssidName, capability);
					searchResult.add(ssidInfo);
				}
			}
			unregisterReceiver(wifiReceiver);
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (dialogScanning != null) {
						dialogScanning.dismiss();
						dialogScanning = null;
					}
					// If the wizard is still on the first step, the scan was looking for the
					// camera's own access point.
					if (mCurrentState == SETUP_CHECK_WIFI_ENABLE) {
						for (int i = 0; i < searchResult.size(); i++) {
							if (isCameraAp(searchResult.get(i).SSID))
								wifiSsidArray.add(searchResult.get(i).SSID);
						}

						// A single camera access point is taken at once; several open the pick
						// list in camera mode.
						if (wifiSsidArray.size() == 1) {
							setCameraSsid(wifiSsidArray.get(0));
							Message message = handler.obtainMessage();
							message.what = SETUP_CONNECT_CAMERA_SSID;
							handler.sendMessage(message);
							
						} else if (wifiSsidArray.size() > 1) {
							showDuplicated = true;
							showSearchResult();							
						} else {
							// Each empty result with mTrying below 6 adds one and reruns the first
							// step; from 0 that allows six retries. Once a result arrives with
							// mTrying at 6, every scanned network is offered in camera mode if
							// MainActivity.nShowMessageCount is at least 10; otherwise the
							// can-not-find dialog shows.
							if (mTrying >= 6) {
								if (MainActivity.nShowMessageCount >=10) {
									wifiSsidArray.clear();
									for (int i = 0; i < searchResult.size(); i++) {
										{
											wifiSsidArray.add(searchResult.get(i).SSID);
										}
									}
									
									showDuplicated = true;
									showSearchResult();
								}
								else
									showCanNotFindCameraAlertDialog(SCAN_CAMERA_TRYING);
							} else {

								if (animationCountDownTimer != null) {
									animationCountDownTimer.cancel();
									animationCountDownTimer = null;
								}
								mTrying++;
								Message message = handler.obtainMessage();
								message.what = SETUP_CHECK_WIFI_ENABLE;
								handler.sendMessage(message);

								
							}
						}
					} else {

						// Any later step scanned for home networks, so camera access points are
						// left out.
						for (int i = 0; i < searchResult.size(); i++) {
							if (!isCameraAp(searchResult.get(i).SSID))
								wifiSsidArray.add(searchResult.get(i).SSID);
						}
						showSearchResult();						
					}
				}				
			});
			
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 10 is handled: a cancel is passed back to this activity's caller, a
		// retry restarts the wizard, and other result codes are ignored.
		if (requestCode == 10) {

			if (resultCode == RESULT_CANCELED) {
				this.setResult(resultCode, data);
				this.finish();
			} else if (resultCode == Constants.RESULT_RETRY) {
				startRunSetup();
				return;
			}
		}
	}

	/**
	 * Returns the connected SSID with every double quote removed, or null when the manager has no
	 * connection info.
	 */
	public static String getConnectedSsid(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null) {
			return wifiInfo.getSSID().replaceAll("\"", "");
		} 
		else {
			return null;
		}
	}

	/**
	 * Digits map to 0..9 and 'A'..'F' to 10..15; any character at or above 'A' takes the letter
	 * branch, so input is expected as digits and uppercase letters.
	 */
	public int charToInt(char a) {
		if ('A' <= a) {
			return 10 + (a - 'A');
		} else {
			return a - '0';
		}
	}

}

/*
 * Adds a camera by sending the home Wi-Fi name and password through a native smart-connection
 * library, then searching the local network for the camera. The `handler` works as a state
 * machine. Each SETUP_* message runs one step and posts the next: check that Wi-Fi is on, ask for
 * the network and password, join that network, then broadcast the credentials and search.
 * Countdown timers cycle the status images, and when one runs out a dialog ends the screen with
 * RESULT_CANCELED. Scan results stored in `searchResult` feed both the network pick-list and the
 * join. A camera that is found is stored in the database and returned to the caller.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

import com.mediatek.demo.smartconnection.JniLoader;
import com.p2p.pppp_api.st_LanSearchInfo;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.drabelix.easyicamhd.Constants;
import com.drabelix.easyicamhd.DatabaseManager;
import com.drabelix.easyicamhd.MainActivity;
import com.drabelix.easyicamhd.MyCamera;
import com.drabelix.easyicamhd.R;
import com.drabelix.utility.DisplayInformation;
import com.drabelix.utility.WiFiCapability;
import com.drabelix.utility.WifiInformation;
import com.drabelix.widget.BubbleButton;
import com.drabelix.utility.DlgWaitSetAdv;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class SetupSmartConnectionActivity extends Activity {

	/**
	 * Scan results in the 2.4 GHz band, written only by WifiScanReceiver. connectToWifi2 looks up
	 * the chosen SSID's capability string here, and the network dialog lists its non-camera
	 * entries. It stays empty until a scan completes.
	 */
	private List<SSID_Info> searchResult = Collections.synchronizedList(new Vector<SSID_Info>());
	private boolean isConnectSuccess = false;
	private boolean isAuthFail = false;
	
	/**
	 * Message codes for `handler`; the code being handled is also copied into mCurrentState.
	 */
	private static final int SETUP_CHECK_WIFI_ENABLE = 1;
	private static final int SETUP_ENTER_WIFI_SSID_PASSWORD = 2;
	private static final int SETUP_CONNECT_WIFI_SSID = 3;
	private static final int SETUP_SEND_SMART_CONNECTION_COMMAND = 4;
	private static final int SETUP_SUCCESS = 5;
	private static final int SETUP_FAIL = 6;
	private static final int SCAN_CAMERA_TRYING = 6;
	private static final String DEFAULT_PWD = "123456";
	
	private ImageButton btnOk = null;
	private BubbleButton imgBtnBack = null;
	private ImageButton btnShowPassword = null;
	private ImageView statusView;
	private TextView textNext;
	private AlertDialog alertDialog = null;
	private AlertDialog wifiAlertDialog = null;
	
	private String newPassword = null;
	
	/**
	 * Backing list for the SSID pick-list adapter. findEnterWifiAlertDialogView and
	 * WifiScanReceiver both clear and rebuild it, and both leave out camera access points.
	 */
	private ArrayList<String> wifiSsidArray = new ArrayList<String>(); 
	private EditText editNetwork;
	private EditText editPassword;
	/**
	 * Set by SearchCamera from the first camera the LAN search returns; setupComplete uses this
	 * field to match and store the camera.
	 */
	private String UID = "";

	/**
	 * Home network name without surrounding quotes, taken first from the phone's current
	 * connection and then from the dialog's network field.
	 */
	private String homeWifiSSID = null;
	private String cameraWifiSSID = null;
	private String homeWifiPassword = null;

	private String cameraUID = null;

	private int mCurrentState = SETUP_CHECK_WIFI_ENABLE;
	
	/**
	 * Frames that the timers cycle through every 500 ms. In imgFinalStatus, index 0 is the success
	 * image and index 1 the failure image.
	 */
	private int[] imgStatusConnectToCamera = new int[] {
				R.drawable.icv_connect_to_camera_01,
				R.drawable.icv_connect_to_camera_02,
				R.drawable.icv_connect_to_camera_03};
	private int[] imgStatusConnectToRouter = new int[] {
			R.drawable.icv_connect_cam_to_router_01,
			R.drawable.icv_connect_cam_to_router_02,
			R.drawable.icv_connect_cam_to_router_03};
	private int[] imgFinalStatus = new int[] {
			R.drawable.icv_add_cam_ok,
			R.drawable.icv_add_cam_failed};
	
	/**
	 * Frame index shared by all three animation timers. Each tick wraps it to 0 when it reaches
	 * the array length, so with three frames it goes 1, 2, 0, 1.
	 */
	private int statusIndex = 0;
	private int mTrying = 0;

	
	/**
	 * At most one animation timer is meant to be live; every step cancels and nulls it before
	 * starting another, so an old timer's onFinish cannot fire a stale dialog.
	 */
	private CountDownTimer animationCountDownTimer;
	/**
	 * Kept in a field only so onDestroy can cancel the join-polling timer that is handed to
	 * connectToWifi2.
	 */
	private CountDownTimer pollCountDownTimer;
	private boolean alcStyle = false;
	private WifiScanReceiver wifiReceiver;
	private boolean searchWIFI = false;
	private DlgWaitSetAdv dialogScanning;
	private JniLoader loader;
	private boolean showDuplicated = false;
	
	/**
	 * Shows the layout full screen, wires the buttons, then starts the state machine at
	 * SETUP_CHECK_WIFI_ENABLE.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.icv_wizard_connect_camera);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		findView();
		startRunSetup();
	}

	/**
	 * Back always ends the wizard with RESULT_CANCELED and an empty intent.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	/**
	 * The next button starts hidden. The back bubble plays its animation and then cancels the
	 * wizard at once, without waiting for the animation to end.
	 */
	private void findView() {
		
		btnOk = (ImageButton) findViewById(R.id.imgBtnNext);
		btnOk.setVisibility(View.GONE);
		btnOk.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToNextActivity();
				
			}
		});
		
		statusView = (ImageView) findViewById(R.id.statusView);
		
		imgBtnBack = (BubbleButton) findViewById(R.id.imgBtnBack);
		imgBtnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				imgBtnBack.setAnimationAttribute(1, .2, 5.0);
				imgBtnBack.doAnimation(v);

				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
	}
	
	/**
	 * Reached only from the next button. It stores a device row under getCameraUID with a fixed
	 * nickname and view password, returns the same fields in the result bundle with RESULT_OK, and
	 * closes the screen.
	 */
	private void goToNextActivity() {
		
		DatabaseManager dbManager = new DatabaseManager(this);
		long db_id = dbManager.addDevice("New Camera", getCameraUID(), "", "", getString(R.string.app_peer_def_acc), "12345678",1, 0);
		
		Toast.makeText(this, getText(R.string.tips_add_camera_ok).toString(), Toast.LENGTH_SHORT).show();
		
		Bundle bundle = new Bundle();
		bundle.putLong("db_id", db_id);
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
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();	
	}
	

	/**
	 * Dismisses only the dialog last stored in alertDialog; the network-entry dialog in
	 * wifiAlertDialog is left as it is.
	 */
	@Override
	protected void onPause() {
		if(alertDialog != null) {
			alertDialog.dismiss();
		}
		super.onPause();
	}

	/**
	 * Stops the animation and poll timers, the Wi-Fi state receiver and the pending steps when the
	 * screen goes.
	 */
	@Override
	protected void onDestroy() {
		// Both timers are cancelled so that their onFinish cannot show a dialog on a finished
		// activity.
		if(animationCountDownTimer != null) {
			animationCountDownTimer.cancel();
		}
		if(pollCountDownTimer != null) {
			pollCountDownTimer.cancel();
		}
		// The state receiver is registered only after the user taps OK on the turn-on-Wi-Fi
		// dialog, and it unregisters itself on the first ENABLED broadcast. In every other case
		// unregisterReceiver throws IllegalArgumentException, which is swallowed here.
		try {
			unregisterReceiver(wifiStateChangedReceiver);
		} catch (IllegalArgumentException e) {
		}
		// Drops queued state messages and the delayed setupComplete runnable, so none of them runs
		// after destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public String getCameraSsid() {
		return cameraWifiSSID;
	}
	
	public void setCameraSsid(String cameraWifiSSID) {
		this.cameraWifiSSID = cameraWifiSSID;
	}
	
	public String getStrHomeWifi() {
		return homeWifiSSID;
	}
	
	public void setStrHomeWifi(String homeWifiSSID) {
		this.homeWifiSSID = homeWifiSSID;
	}

	public String getStrWifiPassword() {
		return homeWifiPassword;
	}
	
	public void setStrWifiPassword(String homeWifiPassword) {
		this.homeWifiPassword = homeWifiPassword;
	}
	
	public String getCameraWifiPassword() {
		return getString(R.string.camera_password);
	}
	
	public String getCameraUID() {
		return cameraUID;
	}
	
	public void setCameraUID(String cameraUID) {
		this.cameraUID = cameraUID;
	}
	
	/**
	 * True when the name starts with the resource prefix or with a second fixed prefix; null gives
	 * false. Used to keep camera access points out of the home-network list.
	 */
	public boolean isCameraAp(String ssid) {
		String cameraPrefix = this.getString(R.string.camera_prefix);
		if(ssid != null && ssid.startsWith(cameraPrefix)) {
			return true;
		} else if( ssid != null && ssid.startsWith("iCareView")) {
			return true;
		}
		return false;
	}
	
	/** Drives the setup steps; msg.what is one of the SETUP_* states. */
	private Handler handler = new Handler() {
		// The state is recorded before the switch, so mCurrentState always names the step now
		// running.
		@Override
		public void handleMessage(Message msg) {
			mCurrentState = msg.what;
			switch(msg.what) {
			case SETUP_CHECK_WIFI_ENABLE:
			{		
				String ssid;
				String unquotedSsid;

				// Runs 20 s with a 500 ms tick, about 40 frame changes. If the state has not moved
				// on by then, it shows the failure image and the cannot-find dialog. On the
				// Wi-Fi-on path the next message cancels it almost at once.
				animationCountDownTimer = new CountDownTimer(20000, 500) {
				
					@Override
					public void onTick(long millisUntilFinished) {
						
						statusIndex = (statusIndex + 1);
						if(statusIndex >= imgStatusConnectToCamera.length)
							statusIndex = 0;
						statusView.setImageResource(imgStatusConnectToCamera[statusIndex]);
					
					}
					
					@Override
					public void onFinish() {
						statusView.setImageResource(imgFinalStatus[1]);
						showCanNotFindCameraAlertDialog(SETUP_CHECK_WIFI_ENABLE);
				
					}
				}.start();
			
				
				// With Wi-Fi on, the network the phone is currently using becomes the default home
				// network in the next dialog.
				if(checkWifiEnabled()) {
					
					WifiManager myWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					ssid = myWifiManager.getConnectionInfo().getSSID();
					
					// WifiInfo.getSSID wraps a UTF-8 name in double quotes, so "\"Home\"" becomes
					// Home; a name without quotes is kept as is.
					if (ssid.charAt(0) == '\"' && ssid.charAt(ssid.length() - 1) == '\"') {
					    unquotedSsid = ssid.substring(1, ssid.length() - 1);
					}else {
						unquotedSsid = ssid;
					}
			    	
					// The unknown-SSID text of a phone off Wi-Fi or without the location right names no network.
					setStrHomeWifi(WifiManager.UNKNOWN_SSID.equals(unquotedSsid) ? "" : unquotedSsid);
					// Posting with a zero delay runs the next step after this message returns,
					// rather than nesting it inside this call.
					Message msgNext = handler.obtainMessage();
					msgNext.what = SETUP_ENTER_WIFI_SSID_PASSWORD;
					handler.sendMessageDelayed(msgNext, 0);
				}
				else {
					// With Wi-Fi off, the animation is stopped and the user is asked to turn Wi-Fi
					// on. The wifiStateChangedReceiver then moves the flow on to the network
					// dialog.
					if(animationCountDownTimer != null) {
						animationCountDownTimer.cancel();
						animationCountDownTimer = null;
					}
					showCheckWifiEnableAlertDialog();
				} 
				
				break;
			}
			// Cancelling here stops the 20 s timeout from firing while the user types. Passing
			// true pre-fills the network field with the current home SSID.
			case SETUP_ENTER_WIFI_SSID_PASSWORD:	
				if(animationCountDownTimer != null) {
					animationCountDownTimer.cancel();
					animationCountDownTimer = null;
				}
				showEnterWifiAlertDialog(true);
				
				break;
			case SETUP_CONNECT_WIFI_SSID:
			{

				if(animationCountDownTimer != null) {
					animationCountDownTimer.cancel();
					animationCountDownTimer = null;
				}

				// A 30 s limit covers both joining the home network and waiting for the poll. If
				// neither succeeds in time, the failure image and cannot-find dialog appear.
				animationCountDownTimer = new CountDownTimer(30000, 500) {
					
					@Override
					public void onTick(long millisUntilFinished) {
						
						statusIndex = (statusIndex + 1);
						if(statusIndex >= imgStatusConnectToCamera.length)
							statusIndex = 0;
						statusView.setImageResource(imgStatusConnectToCamera[statusIndex]);
					
					}
					
					@Override
					public void onFinish() {
						statusView.setImageResource(imgFinalStatus[1]);				
						showCanNotFindCameraAlertDialog(SETUP_ENTER_WIFI_SSID_PASSWORD);
						
					}
				}.start();
				
				// If the phone is already on the home SSID, the step jumps straight to sending
				// credentials. Otherwise it joins the home SSID and polls every 500 ms for 20 s.
				boolean isConnected = WifiInformation.isConnectedToSpecificSsid(SetupSmartConnectionActivity.this, getStrHomeWifi());
				if(isConnected) {
					if(animationCountDownTimer != null) {
						animationCountDownTimer.cancel();
						animationCountDownTimer = null;
					}
					Message msgNext = handler.obtainMessage();
					msgNext.what = SETUP_SEND_SMART_CONNECTION_COMMAND;
					handler.sendMessageDelayed(msgNext, 0);
				}
				else {
					// The poll timer is created here and assigned to pollCountDownTimer, but
					// connectToWifi2 starts it only after requesting the join. If the SSID is not
					// in searchResult, connectToWifi2 returns early and the poll never starts, so
					// the 30 s animation timer decides the outcome.
					connectToWifi2(getStrHomeWifi(), getStrWifiPassword(), pollCountDownTimer = new CountDownTimer(20000, 500) {
						
						@Override
						public void onTick(long millisUntilFinished) {
							// Each 500 ms tick checks the SSID. On the first match it cancels
							// itself and the animation, then moves on to sending the credentials.
							boolean isConnected = WifiInformation.isConnectedToSpecificSsid(SetupSmartConnectionActivity.this, getStrHomeWifi());
							if(isConnected) {
								cancel();
								if(animationCountDownTimer != null) {
									animationCountDownTimer.cancel();
									animationCountDownTimer = null;
								}
								Message msgNext = handler.obtainMessage();
								msgNext.what = SETUP_SEND_SMART_CONNECTION_COMMAND;
								handler.sendMessageDelayed(msgNext, 0);
							}
						
						}
						
						@Override
						public void onFinish() {
							// Reached after 20 s of polls with no match to the home SSID.
							showCanNotFindCameraAlertDialog(SETUP_CONNECT_WIFI_SSID);	
							
						}
					},true);
				}
				break;
			}
			case SETUP_SEND_SMART_CONNECTION_COMMAND:
				if(animationCountDownTimer != null) {
					animationCountDownTimer.cancel();
					animationCountDownTimer = null;
				}
				
				// Cycles the router frames for 30 s. onFinish is empty, so this step has no
				// timeout dialog; the worker thread alone posts success or failure.
				animationCountDownTimer = new CountDownTimer(30000, 500) {
				
					@Override
					public void onTick(long millisUntilFinished) {
						
						statusIndex = (statusIndex + 1);
						
						if(statusIndex >= imgStatusConnectToRouter.length)
							statusIndex = 0;
						statusView.setImageResource(imgStatusConnectToRouter[statusIndex]);
					}
					
					@Override
					public void onFinish() { }
				}.start();
				
				// The thread's constructor runs here on the UI thread and starts the credential
				// broadcast; run() does the LAN search off the UI thread.
				new threadCheckSetupCamera().start();
				
				break;
			case SETUP_SUCCESS:
				if(animationCountDownTimer != null){
					animationCountDownTimer.cancel();
					animationCountDownTimer = null;
				}
	   			statusView.setImageResource(imgFinalStatus[0]);

	   			// The success image shows for 5 s before the camera is stored; the wait is posted,
	   			// so the screen stays live.
	   			handler.postDelayed(new Runnable(){

				    public void run() {
						setupComplete();
				    }
				}, 5000);
				break;
			// Failure only shows the failed image; no dialog or result is set, so the screen stays
			// until the user goes back.
			case SETUP_FAIL:
				if(animationCountDownTimer != null) {
					animationCountDownTimer.cancel();
					animationCountDownTimer = null;
				}
				statusView.setImageResource(imgFinalStatus[1]);
				
				break;
			}
		}
	};
	
	/**
	 * Also the retry entry point from onActivityResult. It resets the trial count and frame index
	 * before sending the first state.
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
	 * Returns false when the Wi-Fi service is unavailable.
	 */
	private boolean checkWifiEnabled() {
		WifiManager myWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(myWifiManager != null) {
			return myWifiManager.isWifiEnabled();
		}
		return false;
	}
	
	/**
	 * Cannot be dismissed by touch or back, so OK is the only way forward. OK registers the state
	 * receiver before asking Wi-Fi to turn on, so the ENABLED broadcast is not missed.
	 */
	private void showCheckWifiEnableAlertDialog() {
		
		SpannableStringBuilder dialogMessage = new SpannableStringBuilder();	
		String strMessage = getResources().getString(R.string.sc_turn_on_wifi);
	
		SpannableString ssMessage = new SpannableString(strMessage);
		ssMessage.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
				strMessage.length(), 0);
		dialogMessage.append(ssMessage);
	
		alertDialog = new AlertDialog.Builder(
					new ContextThemeWrapper(SetupSmartConnectionActivity.this, R.style.AlertDialogCustom))
			.setMessage(ssMessage)
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							WifiManager myWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
							registerReceiver(wifiStateChangedReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
							myWifiManager.setWifiEnabled(true);
							dialog.cancel();
						}
					}).create();
	
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
		alertDialog.show();
		// The positive button is looked up after show(), because AlertDialog creates its buttons
		// only when it is shown.
		int color = getResources().getColor(R.color.light_blue);
	    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    if( positiveButton != null) {
	        positiveButton.setTextColor(color);
	        positiveButton.invalidate();
	    }	
	    TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}
	
	/**
	 * Ignores every state except ENABLED, then unregisters itself, so it fires at most once per
	 * registration and sends the flow to the network dialog.
	 */
	private BroadcastReceiver wifiStateChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			if(wifiState == WifiManager.WIFI_STATE_ENABLED) {
				unregisterReceiver(wifiStateChangedReceiver);
				Message msg = handler.obtainMessage();
				msg.what = SETUP_ENTER_WIFI_SSID_PASSWORD;
				handler.sendMessageDelayed(msg, 0);
			}
		}
	};
		
	/**
	 * Builds "TAG_" plus date and time as yyyyMMdd_HHmmss, zero-padding each part. Calendar months
	 * start at 0, so a MONTH of 2 is written as "03". The result is passed as the tag to
	 * StartSmartConnection.
	 */
	private static String getFileNameWithTime() {
		Calendar calendar = Calendar.getInstance();

		int year   = calendar.get(Calendar.YEAR);
		int month  = calendar.get(Calendar.MONTH) + 1;
		int day    = calendar.get(Calendar.DAY_OF_MONTH);
		int hour   = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		int millis = calendar.get(Calendar.MILLISECOND);

		StringBuffer tag = new StringBuffer();
	   tag.append("TAG_");
	   tag.append(year);
	   if(month < 10) tag.append('0');
	   tag.append(month);
	   if(day < 10) tag.append('0');
	   tag.append(day);

	   tag.append('_');
	   if(hour < 10) tag.append('0');
	   tag.append(hour);
	   if(minute < 10) tag.append('0');
	   tag.append(minute);
	   if(second < 10) tag.append('0');
	   tag.append(second);

		return tag.toString();
	}
	
	
	/**
	 * WifiConfiguration expects an SSID or key given as text to be wrapped in double quotes.
	 */
	private String quotes(String s){
		return "\"" + s + "\"";
	}
	
	/**
	 * Reuses a saved configuration for the SSID, or adds a new pre-shared-key one. Either way the
	 * priority is set to one above the highest saved, the network is enabled without disabling
	 * others, a reconnect is requested, and the timer is started.
	 */
	private void connectToWifi(String ssid, String password, CountDownTimer downTimer, boolean open) {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int netId = -1;
		WifiConfiguration wiconfig = getWifiConfiguration(ssid);
		if (wiconfig == null) {
			WifiConfiguration conf = new WifiConfiguration();

			conf.SSID = String.format("\"%s\"", ssid);
			conf.priority = getMaxWifiPriority() + 1;
			conf.preSharedKey = String.format("\"%s\"",  password);
			
			netId = wifiManager.addNetwork(conf);
		
		} else {
			wiconfig.priority = getMaxWifiPriority() + 1;
			netId = wifiManager.updateNetwork(wiconfig);
		}
		
		boolean bRst = wifiManager.setWifiEnabled(true);
		if(bRst) {

			List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
			for (WifiConfiguration config : configurations) {
					if (config.networkId == netId) {
						wifiManager.enableNetwork(config.networkId, false);
					}
			}
		}
		
		wifiManager.reconnect();

		if(downTimer != null) {
			downTimer.start();
		}
	}
	
	/**
	 * Needs the SSID in searchResult (matched case-insensitively) to read its capability string.
	 * Without a match it returns before connecting or starting downTimer. It adds a configuration
	 * built for the network's authorization type and falls back to a saved or plain key
	 * configuration if that add fails. It then makes this the only enabled network and reconnects.
	 */
	private void connectToWifi2(String ssid, String password, CountDownTimer downTimer, boolean open) {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int netId = -1;
		WifiConfiguration cfg;
		
		int i;
		for(i = 0; i < this.searchResult.size(); i++) {
			if(this.searchResult.get(i).SSID.equalsIgnoreCase(ssid)) {
				break;
			}
		}
		
		if(i >= this.searchResult.size())
			return;
		
		// The capability string decides the authorization type, which picks the key setup in
		// SearchSSIDAndConnectAction.
		cfg = SearchSSIDAndConnectAction(ssid, password, WiFiCapability.parseWiFiCapabilities(this.searchResult.get(i).Capability).getAuthorizationType());
	
		netId = addNetwork(wifiManager, cfg);
		// A negative id means both add attempts failed, including the retry without quotes.
		if(netId < 0) {
			WifiConfiguration wiconfig = getWifiConfiguration(ssid);
			if (wiconfig == null) {
				WifiConfiguration conf = new WifiConfiguration();

				conf.SSID = String.format("\"%s\"", ssid);
				conf.priority = getMaxWifiPriority() + 1;
				conf.preSharedKey = String.format("\"%s\"",  password);
				
				netId = wifiManager.addNetwork(conf);
			
			} else {
				wiconfig.priority = getMaxWifiPriority() + 1;
				netId = wiconfig.networkId;
			}
		}
		
		
		// enableNetwork with true disables all other saved networks, so the reconnect after the
		// disconnect can only join this one.
		wifiManager.disconnect();
		wifiManager.enableNetwork(netId, true);
		wifiManager.reconnect();
		
		if(downTimer != null) {
			downTimer.start();
		}
	}
	
	/**
	 * Returns the id from WifiManager.addNetwork, or -1 when both tries fail. The retry changes
	 * wc.SSID in place, so the caller's configuration loses its quotes.
	 */
	private int addNetwork(WifiManager wifiManager, WifiConfiguration wc){
		
		int netId = wifiManager.addNetwork(wc);
		
		// retry without the surrounding quotes
		if(netId == -1 ){
			wc.SSID = wc.SSID.replaceAll("\"", "");
			netId = wifiManager.addNetwork(wc);
		}
		return netId;

	}
	
	/**
	 * Returns the first saved network whose SSID, with quotes removed, equals ssid exactly (case
	 * matters). Returns null when none match or the list is null.
	 */
	private WifiConfiguration getWifiConfiguration(String ssid) {
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configuredNetworks = wm.getConfiguredNetworks();
		if(configuredNetworks != null ) {
			for(int i = 0; i < configuredNetworks.size(); i++) {
				WifiConfiguration wifiConfig = configuredNetworks.get(i);
				 if (wifiConfig.SSID.replaceAll("\"", "").equals(ssid)) {
					return wifiConfig;
				}
			}
		}
		return null;
	}
	
	/**
	 * Highest saved priority, with 0 as the floor. For saved priorities 3 and 7 it returns 7, so a
	 * network added with it gets 8.
	 */
	private int getMaxWifiPriority() {
		int maxPriority = 0;
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configuredNetworks = wm.getConfiguredNetworks();
		if(configuredNetworks != null ) {
			for(int i = 0; i < configuredNetworks.size(); i++) {
				WifiConfiguration wifiConfig = configuredNetworks.get(i);
				if(wifiConfig.priority > maxPriority) {
					maxPriority = wifiConfig.priority;
				}
			}
		}
		return maxPriority;
	}
	
	/**
	 * Cannot be dismissed by touch or back; OK ends the wizard with RESULT_CANCELED.
	 */
	private void showCanNotFindCameraAlertDialog(int currentState) {
		SpannableStringBuilder dialogMessage = new SpannableStringBuilder();	
		String strMessage = getResources().getString(R.string.sc_can_not_find_camera);
		String currentSsid = SetupSmartConnectionActivity.getConnectedSsid(SetupSmartConnectionActivity.this);
		
		SpannableString ssMessage = new SpannableString(strMessage);
		ssMessage.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
				strMessage.length(), 0);
		dialogMessage.append(ssMessage);
	
		alertDialog = new AlertDialog.Builder(
					new ContextThemeWrapper(SetupSmartConnectionActivity.this, R.style.AlertDialogCustom))
			.setMessage(ssMessage)
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							setResult(RESULT_CANCELED, intent);
							finish();
						}
					}).create();
	
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
		alertDialog.show();
		
		int color = getResources().getColor(R.color.light_blue);
		Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if( positiveButton != null) {
			positiveButton.setTextColor(color);
			positiveButton.invalidate();
		}	
		TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}


	
	/**
	 * Any earlier network dialog is dismissed first. The fields are wired before show(), and the
	 * height is set after show() to 19/24 of the screen; a 1920 px screen gives 1520 px.
	 */
	private void showEnterWifiAlertDialog(boolean clearSetting) {
		View view = LayoutInflater.from(this).inflate(R.layout.activity_sc_select_wifi_network, null);
		if( wifiAlertDialog != null) {
			wifiAlertDialog.dismiss();
			wifiAlertDialog = null;
		}
		
		ContextThemeWrapper themeWrapper = new ContextThemeWrapper(SetupSmartConnectionActivity.this, R.style.AlertDialogCustom);
		
		wifiAlertDialog =  new AlertDialog.Builder(themeWrapper)
				.setView(view)
				.create();

		findEnterWifiAlertDialogView(view, clearSetting);

		wifiAlertDialog.setCanceledOnTouchOutside(false);
		wifiAlertDialog.setCancelable(false);
		wifiAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		wifiAlertDialog.show();

		WindowManager.LayoutParams wlpDialog = new WindowManager.LayoutParams();
		wlpDialog.copyFrom(wifiAlertDialog.getWindow().getAttributes());
		wlpDialog.height = DisplayInformation.getHeightPixels(SetupSmartConnectionActivity.this) *19/24;
		wifiAlertDialog.getWindow().setAttributes(wlpDialog);
	
	}
	
	/**
	 * Rebuilds the SSID list without camera access points and notes whether the home SSID is among
	 * them, ignoring case. With clearSetting false, the field is filled only if the home SSID was
	 * found; otherwise the home SSID is cleared.
	 */
	private void findEnterWifiAlertDialogView(View view, boolean clearSetting) {

		editNetwork = (EditText) view.findViewById(R.id.editNetwork);
		editNetwork.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The hint shows only while the field does not have focus.
				if(!hasFocus) 
					editNetwork.setHint(R.string.sc_network_hint);
				else 
					editNetwork.setHint("");
			}
		});
		
		wifiSsidArray.clear();
		boolean found = false;
		for(int i = 0; i < this.searchResult.size(); i++) {
			if(isCameraAp(this.searchResult.get(i).SSID))
				continue;
			else {
				if(this.searchResult.get(i).SSID.equalsIgnoreCase(getStrHomeWifi()))
					found = true;
				wifiSsidArray.add(this.searchResult.get(i).SSID);
			}
		}
		
		if(clearSetting) {
			editNetwork.setText(getStrHomeWifi());
		} else {
			if(found == true)
				editNetwork.setText(getStrHomeWifi());
			else
				setStrHomeWifi("");
		}
		
		// An empty result list makes the first search tap start a scan rather than open an empty
		// list.
		if(this.searchResult.size() == 0)
			searchWIFI = true;
		else
			searchWIFI = false;

		editPassword = (EditText) view.findViewById(R.id.editPassword);
		editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) 
					editPassword.setHint(R.string.sc_password_hint);
				else 
					editPassword.setHint("");
			}
		});
		
		Button btnNext = (Button) view.findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty network name keeps the dialog open and warns the user; an empty
				// password is accepted. Otherwise both values are stored and the join step starts
				// after 500 ms.
				if(editNetwork.getText().toString().length() == 0) {
					showNullWifiAlertDialog();
					return;
				} else {
					setStrHomeWifi(editNetwork.getText().toString());
					setStrWifiPassword(editPassword.getText().toString());
					wifiAlertDialog.dismiss();
					wifiAlertDialog = null;
					Message msg = handler.obtainMessage();
					msg.what = SETUP_CONNECT_WIFI_SSID;
					handler.sendMessageDelayed(msg, 500);
				}
			}
		});
		

        ImageButton btnSearchWifi = (ImageButton) view.findViewById(R.id.btnSearchWifi);
        btnSearchWifi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v){
            	// When results already exist, the first tap shows them and later taps rescan.
            	if(searchWIFI == false) {
                    showSearchResult();
                    searchWIFI = true;
            	} else
            		scanWifiAp();
            }
        });

        btnShowPassword = (ImageButton) view.findViewById(R.id.btnShowPassword);
        btnShowPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Switches between hidden and visible password input, keeping the cursor at the
            	// end of the text and swapping the eye icon.
            	if( editPassword.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT) ) {
            		editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );
            		editPassword.setSelection(editPassword.getText().length());
            		btnShowPassword.setImageResource(R.drawable.icon_eye_hide_field);
            	} else {
            		editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);		
            		editPassword.setSelection(editPassword.getText().length());
            		btnShowPassword.setImageResource(R.drawable.icon_eye_show_field);
            	}
            }
        });
        
       
	}
	
	/**
	 * OK just closes the warning. Only outside touches are disabled, so back closes it too, and
	 * the network dialog stays open.
	 */
	private void showNullWifiAlertDialog() {
		SpannableStringBuilder dialogMessage = new SpannableStringBuilder();	
		String strMessage = getResources().getString(R.string.sc_null_wifi);
	

		
		SpannableString ssMessage = new SpannableString(strMessage);
		ssMessage.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
				strMessage.length(), 0);
		dialogMessage.append(ssMessage);
	
		alertDialog = new AlertDialog.Builder(
					new ContextThemeWrapper(SetupSmartConnectionActivity.this, R.style.AlertDialogCustom))
			.setMessage(ssMessage)
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
			
						}
					}).create();
	
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
		int color = getResources().getColor(R.color.light_blue);
	    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    if( positiveButton != null) {
	        positiveButton.setTextColor(color);
	        positiveButton.invalidate();
	    }	
	    TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	
	/**
	 * The results receiver is registered before startScan so that the broadcast is not missed. The
	 * receiver dismisses the waiting dialog and opens the list.
	 */
	private void scanWifiAp() {
		
		dialogScanning = new DlgWaitSetAdv(this, 100, R.string.tips_scanning, null );
		dialogScanning.setCancelable(false);
		dialogScanning.show();
		
		WifiManager myWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		this.wifiReceiver = new WifiScanReceiver();
		this.registerReceiver(wifiReceiver,
		  new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		
		wifiSsidArray.clear();
		myWifiManager.startScan();
		
	}
	
	/**
	 * Same scan without the waiting dialog; dialogScanning is null, so the receiver skips the
	 * dismiss.
	 */
	private void scanWifiApAndCamera() {
		
		dialogScanning = null;
	    WifiManager myWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		this.wifiReceiver = new WifiScanReceiver();
		this.registerReceiver(wifiReceiver,
		  new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		
		wifiSsidArray.clear();
		myWifiManager.startScan();
		
	}
	
	private class WifiScanReceiver extends BroadcastReceiver{

		/**
		 * Called when Wi-Fi scan results are available; keeps the 2.4 GHz networks.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			WifiManager myWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// Each scan replaces the previous results and stops any animation timer still running.
			searchResult.clear();
			if(animationCountDownTimer != null) {
				animationCountDownTimer.cancel();
				animationCountDownTimer = null;
			}
			
			List<ScanResult> results = myWifiManager.getScanResults();
			for(int i = 0; i< results.size(); i++){
				int frequency = results.get(i).frequency;
				// Frequency is in MHz: a network on 2437 is kept, one on 5180 is dropped.
				if (frequency >= 2400 && frequency <= 2500) {
					String ssid = results.get(i).SSID;
					String cap = results.get(i).capabilities;
					SSID_Info s = new SSID_Info(ssid,cap);
					searchResult.add(s);
				}
			}
			 	
			// One-shot: the receiver unregisters after the first result, so each scan needs a new
			// registration.
			unregisterReceiver(wifiReceiver);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(dialogScanning != null) {
						dialogScanning.dismiss();
						dialogScanning = null;
					}
					/* add wifi list */
					for(int i = 0; i< searchResult.size();i++){
						if( isCameraAp(searchResult.get(i).SSID) )
							continue;
						else
							wifiSsidArray.add(searchResult.get(i).SSID);
					}
					showSearchResult();
				}
			});
			
		}
	}
	
	/**
	 * Shows wifiSsidArray in a list dialog stored in alertDialog. Picking a different SSID fills
	 * the network field and clears the password; picking the same one keeps the password.
	 */
	private void showSearchResult() {

		LinearLayout layout = new LinearLayout(new ContextThemeWrapper(SetupSmartConnectionActivity.this, R.style.CustomListView));
		layout.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
		
		ListView modeList = new ListView(this);
		modeList.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
		modeList.setBackgroundColor(Color.WHITE);
		modeList.setDivider(new ColorDrawable(Color.BLACK));
		modeList.setDividerHeight(2);
		modeList.setFadingEdgeLength(1);

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
		        this,android.R.layout.simple_list_item_1,wifiSsidArray){
		        @Override
		        public View getView(int position, View convertView, ViewGroup parent){
		            View view = super.getView(position, convertView, parent);
		            ((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);
		            return view;
		        }
		};
		
		modeList.setAdapter(arrayAdapter);
		layout.addView(modeList);

		ContextThemeWrapper wrapper = new ContextThemeWrapper(SetupSmartConnectionActivity.this, R.style.ListDialogCustom);
		
		alertDialog = new AlertDialog.Builder(wrapper)
			.setView(layout)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();										
					}
			 }).create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
		
		modeList.setOnItemClickListener(new ListView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position,long id){
				String content = wifiSsidArray.get(position);
				if(!content.equals(editNetwork.getText().toString())) {
					editNetwork.setText(content);
					editPassword.setText("");
				}
				alertDialog.dismiss();
			}
		});
	}
	
	/**
	 * Runs on the worker thread. It searches once, then while the result is null retries up to
	 * three more times, sleeping 1 s after each retry. An empty array is not retried. On a hit,
	 * the first camera's UID is decoded as UTF-8, trimmed and stored. Returns true only when at
	 * least one camera came back.
	 */
	private boolean SearchCamera() {
		String ssid = getStrHomeWifi();
		String password = getStrWifiPassword();

		st_LanSearchInfo[] info = Camera.SearchLAN();;		
		for(int i =0; info == null ;i++) {
			if(i >= 3) break;
			info = Camera.SearchLAN();
			try {
				Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if(info != null && info.length >  0){
				try {
					UID = new String(info[0].UID, "UTF-8").trim();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				setCameraUID(UID);
				AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), password.getBytes(), (byte) 0, (byte) 0);
			}

		int index = -1;
		
		Log.i("NewSetupCameraActivity", "SearchCamera = "+index);
		return info != null && info.length > 0;
	}
	
	private Handler p2pHandler = new Handler(){ 
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if(bundle != null){
				bundle.getByteArray("data");
			}
		}
	};
	
	/**
	 * The constructor runs on the thread that creates it, here the UI thread. It loads the
	 * library, initialises it and starts broadcasting the home credentials. A failed init or start
	 * only shows a warning; the flow still goes on to the search in run().
	 */
	class threadCheckSetupCamera extends Thread
    {
		boolean status = true;
		public threadCheckSetupCamera() {
			
			// Load the Smart Connection library and start broadcasting the Wi-Fi credentials
			status = JniLoader.LoadLib();
			String ssid = getStrHomeWifi();
			String password = getStrWifiPassword();
			String tag = getFileNameWithTime();
			
			Log.d("SmartConnection" ,"Load Smart Connection Library Result " + status);
			loader = new JniLoader();
			String version = "V" + loader.GetProtoVersion() + "." + loader.GetLibVersion();
			Log.d("SmartConnection", "version： " + version);

			Log.d("elian_app", "" + "Encryption Key - " + "");
			int ret = loader.InitSmartConnection("", null, 1, 1, 1);
			// A non-zero return is reported, but the code still goes on to start the broadcast.
			if (ret != 0)
			{
				showWarningDialog(R.string.init_failed);
		   		
		   		Log.e("SmartConnection", "Init failed : " + ret);
			}
			
			loader.SetSendInterval(0.0f, 0.0f);

			// Broadcasts the network name and password from the dialog, labelled with the
			// timestamp tag from getFileNameWithTime.
			ret = loader.StartSmartConnection(ssid, password, tag);
			if (ret != 0)
			{
		   		showWarningDialog(R.string.start_failed);
		   		
		   		Log.e("SmartConnection", "Start failed : " + ret);
		   	}
			
	}
    	/**
    	 * Posts SETUP_SUCCESS or SETUP_FAIL 500 ms after the search ends. The broadcast runs for
    	 * the whole search and is stopped only afterwards.
    	 */
    	public void run() {
    		status = SearchCamera();
        
        if(status == true) {   
        	if(animationCountDownTimer != null) {
        		animationCountDownTimer.cancel();
        		animationCountDownTimer = null;
        	}
        	Message msg = handler.obtainMessage();
			msg.what = SETUP_SUCCESS;
			handler.sendMessageDelayed(msg,500);
        } else { 
        	if(animationCountDownTimer != null) {
				animationCountDownTimer.cancel();
				animationCountDownTimer = null;
			}
			Message msg = handler.obtainMessage();
			msg.what = SETUP_FAIL;
			handler.sendMessageDelayed(msg,500);
			
        }
        
        int ret = loader.StopSmartConnection();
		if (ret != 0)
		{		
			showWarningDialog(R.string.stop_failed);
	   		Log.e("SmartConnection", "Stop failed : " + ret);
	   	}
    }
    }
	
	/**
	 * Logs inside a lock on the activity, then opens the fail screen on the UI thread with the
	 * error code as an extra.
	 */
	public void setupFail(int errorCode) {
		synchronized (this){
			Log.i("NewSetupCameraActivity", "setupFail");
		}

		runOnUiThread(new Runnable(){
		    public void run() {
		    	Intent intent = new Intent();
	        	intent.setClass(SetupSmartConnectionActivity.this, SetupCameraFailActivity.class);
	        	intent.putExtra("errorCode",errorCode);
	        	startActivity(intent);
		    }
		});
	}
	
	/**
	 * Looks for the found UID in MainActivity.CameraList, ignoring case. A known UID returns
	 * RESULT_ALREADY_EXIST with only dev_uid. A new UID is stored with default names and passwords
	 * and returned with RESULT_OK. When the list is at DEV_MAX_LIMITS, an alert is shown and the
	 * method returns without finishing.
	 */
	public void setupComplete() {
		
		isConnectSuccess = true;
        boolean sameUid = false;
        Iterator<MyCamera> iterator = MainActivity.CameraList.iterator();
		while(iterator.hasNext()) {
			MyCamera camera = iterator.next();
			if(UID.equalsIgnoreCase(camera.getUID()))	{
				sameUid = true;
				break;
			}
		}	
		
		Bundle bundle = new Bundle();
		if(sameUid == false){
			if(MainActivity.CameraList.size() >= Constants.DEV_MAX_LIMITS) {		
				MainActivity.showAlert(SetupSmartConnectionActivity.this, getText(R.string.tips_warning), getText(R.string.tips_camera_full), getText(R.string.ok));
				return;			
			}
			DatabaseManager dbManager = new DatabaseManager(SetupSmartConnectionActivity.this);
			long db_id = dbManager.addDevice(getString(R.string.Default_Camera_Name), UID, "", "", getString(R.string.app_peer_def_acc), getString(R.string.app_peer_def_pwd), 1, 0);
		    bundle.putLong("db_id", db_id);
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
	 * Handles request code 10 only. A cancel is passed on to the caller and finishes this screen.
	 * RESULT_RETRY restarts at the Wi-Fi check, and any other result is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10) {
			if (resultCode == RESULT_CANCELED) {	
	    		setResult(resultCode, data);
	    		finish();
			}
			else if (resultCode == Constants.RESULT_RETRY) {
				startRunSetup();
			}	
	    }
	}

	/**
	 * Builds a configuration from the authorization type. Types 2 and 3 get WPA/WPA2 with a quoted
	 * pre-shared key. Type 1 puts the quoted password in WEP key slot 0 with open or shared
	 * authentication. Any other value gets no key management, and the password is not used.
	 */
	private WifiConfiguration SearchSSIDAndConnectAction(String SSIDStr, String Password,int auth) {
		WifiConfiguration wfc = new WifiConfiguration();
		wfc.SSID = quotes(SSIDStr);
		if( auth == 2 || auth == 3 ){
			wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN); // For WPA2
			wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA); // For WPA
			wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wfc.preSharedKey=quotes(Password);
		}else if( auth == 1){
			wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN); // For WPA2
			wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA); // For WPA
			wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wfc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wfc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

			wfc.wepKeys[0]=quotes(Password);
			wfc.wepTxKeyIndex = 0;
			wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		}else {
			wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN); // For WPA2
			wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA); // For WPA
			wfc.allowedAuthAlgorithms.clear();
			wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		
		return wfc;
		
	
	}
	
	
	private static boolean isConnectedViaWifi(Context context) {
	    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    return wifiNetworkInfo.isConnected();
	}
	
	/**
	 * Removes every double quote from the current SSID; returns null when the phone has no
	 * connection info.
	 */
	public static String getConnectedSsid(Context context) {
	    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	    if (wifiInfo != null) {
	    		return wifiInfo.getSSID().replaceAll("\"", "");
	    }
	    return null;
	}
	
	/**
	 * Posted to the UI thread because run() calls it from the worker thread.
	 */
	private void showWarningDialog(final int stringId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder =
						new AlertDialog.Builder(SetupSmartConnectionActivity.this);
				builder.setTitle(R.string.tips_warning);
				builder.setMessage(stringId);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});

	}
	
	/**
	 * One scan entry: the network name and the raw capability string from ScanResult, which is
	 * later parsed for the authorization type.
	 */
	private class SSID_Info {

		public SSID_Info(String SSID, String Capability){
			this.SSID = SSID;
			this.Capability = Capability;
		}
		public String SSID;
		public String Capability;
	}
}

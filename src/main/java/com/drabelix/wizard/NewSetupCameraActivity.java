/*
 * Guides a camera onto the user's home Wi-Fi network through a chain of steps run by one
 * main-thread Handler. Each step is a Message code, and most steps start a CountDownTimer that
 * animates the status image and, on timeout, offers to retry. A background worker, started in
 * onResume, takes JSON requests from ioCtrlQueue and sends each over a fresh socket. It parses the
 * reply and posts the next step back to the handler: a get_aplist reply leads to the home SSID and
 * password dialog, and a set_wifi reply leads to success. Success waits five seconds, then stores
 * the camera through DatabaseManager and finishes with a result for the caller. Wi-Fi scans go
 * through a one-shot receiver that fills searchResult, and the receiver reads mCurrentState to
 * decide whether it is looking for camera access points or for home networks.
 */
package com.drabelix.wizard;

import android.app.ActionBar;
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
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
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

import com.drabelix.easyicamhd.Constants;
import com.drabelix.easyicamhd.DatabaseManager;
import com.drabelix.easyicamhd.MainActivity;
import com.drabelix.easyicamhd.MyCamera;
import com.drabelix.easyicamhd.R;
import com.drabelix.utility.Alert;
import com.drabelix.utility.DisplayInformation;
import com.drabelix.utility.DlgWaitSetAdv;
import com.drabelix.utility.WiFiCapability;
import com.drabelix.utility.WifiInformation;
import com.drabelix.widget.BubbleButton;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewSetupCameraActivity extends AppCompatActivity {
	/**
	 * A new password in the change-code dialog is refused when it equals this value, ignoring
	 * case.
	 */
	private static final String DEFAULT_PWD = "123456";
	private boolean isConnectSuccess = false;
	private boolean isAuthFail = false;

	/**
	 * Message codes for the handler's switch; the code of every handled message is copied into
	 * mCurrentState first. The worker posts GET_RESPONSE_FAIL when a reply is not a JSON object
	 * with seq, response, uid and password.
	 */
	private static final int GET_RESPONSE_FAIL = 9;
	private static final int SETUP_CHECK_WIFI_ENABLE = 1;
	private static final int SETUP_CONNECT_CAMERA_SSID = 2;
	private static final int SETUP_ENTER_WIFI_SSID_PASSWORD = 3;
	private static final int SETUP_SEND_HTTP_COMMAND = 4;
	private static final int SETUP_CONNECT_SPECIFIED_WIFI = 5;
	private static final int SETUP_P2P_CONNECT = 6;
	private static final int SETUP_SUCCESS = 7;
	private static final int SETUP_FAIL = 8;
	/**
	 * Retry limit for empty camera scans, counted by mTrying from 0. With 6, a run of empty
	 * results gives one first scan plus six rescans before giving up. It is also the state number
	 * shown in the not-found dialog.
	 */
	private static final int SCAN_CAMERA_TRYING = 6;

	/**
	 * Backing list of the ArrayAdapter in showSearchResult. Each scan clears it before it starts,
	 * so after a scan it holds only that scan's SSIDs of the kind being searched for.
	 */
	private ArrayList<String> wifiSsidArray = new ArrayList<String>();
	private WifiScanReceiver wifiReceiver;
	private DlgWaitSetAdv dialogScanning;
	/**
	 * Progress animation of the current step; its onFinish shows the not-found dialog. Most steps
	 * cancel it and set it to null before starting their own, so an old timeout cannot fire over a
	 * newer step.
	 */
	private CountDownTimer animationCountDownTimer;
	private ImageButton btnOk = null;
	private Button btnNext = null;
	private ImageView statusView;
	private BubbleButton imgBtnBack = null;
	private ImageButton btnShowPassword = null;
	private AlertDialog alertDialog = null;
	/**
	 * Kept apart from alertDialog, so the message and list dialogs opened over the SSID dialog do
	 * not replace the reference that the Next button dismisses.
	 */
	private AlertDialog wifiAlertDialog = null;
	private String newPassword = null;
	private String homeWifiSSID = null;
	private String cameraWifiSSID = null;
	private String homeWifiPassword = null;
	private String cameraUID = "";
	private String cameraPassword = "";
	/**
	 * currentState is set by every step except GET_RESPONSE_FAIL, while mCurrentState is set for
	 * every message. WifiScanReceiver reads mCurrentState.
	 */
	private int currentState;
	private int mCurrentState = SETUP_CHECK_WIFI_ENABLE;
	/**
	 * Results of the latest scan, 2.4 GHz networks only, as SSID and capability pairs. Each scan
	 * result clears and refills it; connectToWifi2 and the SSID dialog read it.
	 */
	private List<SSID_Info> searchResult = Collections.synchronizedList(new Vector());
	private EditText editNetwork;
	private EditText editPassword;
	private TextView textNext;
	/**
	 * Animation frames cycled every 500 ms by the timers; imgFinalStatus holds the success image
	 * at index 0 and the failure image at index 1.
	 */
	private int imgStatusConnectToCamera[] = {
			R.drawable.icv_connect_to_camera_01,
			R.drawable.icv_connect_to_camera_02,
			R.drawable.icv_connect_to_camera_03 };
	private int imgStatusConnectToRouter[] = {
			R.drawable.icv_connect_cam_to_router_01,
			R.drawable.icv_connect_cam_to_router_02,
			R.drawable.icv_connect_cam_to_router_03 };
	private int imgFinalStatus[] = {
			R.drawable.icv_add_cam_ok,
			R.drawable.icv_add_cam_failed };
	/**
	 * One frame index shared by all timers; it wraps to 0 at the array length, so a switch to an
	 * array of the same size keeps the index in range.
	 */
	private int statusIndex = 0;
	private int mTrying = 0;
	private boolean alcStyle = false;
	/**
	 * Chooses what the search button does: false shows the current list and then flips to true,
	 * true starts a new scan. It starts as true when the scan found nothing.
	 */
	private boolean searchWIFI = false;
	/**
	 * When true, the next pick in the list chooses the camera access point and restarts the
	 * connect step; otherwise a pick only fills the network field.
	 */
	private boolean showDuplicated = false;
	/**
	 * Read by the worker thread and written on the main thread, hence volatile. onResume sets it
	 * to true once and onDestroy clears it, which ends the worker's loops.
	 */
	private volatile boolean running = false;

	/**
	 * Sequence number written into each request and incremented after use. The worker parses the
	 * reply's seq but decides only on its response field.
	 */
	private int mSeq =0;
	/**
	 * Raw reply text written by the worker just before it posts GET_RESPONSE_FAIL, so the dialog
	 * on the main thread shows that reply.
	 */
	private String failResponse;
	private IOCtrlQueue ioCtrlQueue;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The launching intent must carry extras; wifiSSID seeds the home network name, which
		// later steps may overwrite or clear. startRunSetup only posts the first step, so that
		// step runs on a later pass of the main looper, not inside onCreate.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.icv_wizard_connect_camera);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		Bundle extras = getIntent().getExtras();

		setStrHomeWifi(extras.getString("wifiSSID"));
		findView();
		startRunSetup();
	}



	  /**
     * 創建自定義ActionBar
     */
    private void createActionBar(){
        // Hides the home icon and title and shows the inflated title view stretched across the
        // whole bar.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View customActionBarView = inflater.inflate(R.layout.actionbar_sc_title, null);

        TextView textTitle = (TextView)customActionBarView.findViewById(R.id.textTitle);
		textTitle.setText(R.string.sc_title_sensor);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
            ActionBar.LayoutParams.FILL_PARENT,
            ActionBar.LayoutParams.FILL_PARENT);
        actionBar.setCustomView(customActionBarView, layoutParams);

        actionBar.setDisplayShowCustomEnabled(true);
    }

	public void onBackPressed (){
        // Back leaves with RESULT_CANCELED and an empty intent, the same result as the on-screen
        // back button, so the caller adds no camera.
        Intent it = new Intent();
        setResult(RESULT_CANCELED, it );
        finish();
	}

	private void findView() {
		// The OK button starts hidden; when pressed it stores the camera through goToNextActivity.
		btnOk = (ImageButton) findViewById(R.id.imgBtnNext);
		btnOk.setVisibility(View.GONE);
		btnOk.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToNextActivity();
			}
		});
		statusView = (ImageView) this.findViewById(R.id.statusView);
		if(alcStyle){}

		imgBtnBack = (BubbleButton) this.findViewById(R.id.imgBtnBack);
		imgBtnBack.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plays the bubble animation, then cancels the wizard.
				imgBtnBack.setAnimationAttribute(1.0, 0.2, 5.0);
				imgBtnBack.doAnimation(v);
				Intent result = new Intent ( );
				setResult(RESULT_CANCELED, result);
				finish();
			}
		});
	}

	private void goToNextActivity(){
		// Stores the camera under a fixed nickname and view password and returns the same values
		// as extras with RESULT_OK. Unlike setupComplete, it neither checks CameraList for the UID
		// nor checks the device limit.
		DatabaseManager dbManager = new DatabaseManager(this);
		long db_id = dbManager.addDevice("New Camera", getCameraUID(), "", "", getString(R.string.app_peer_def_acc), "12345678", 1, 0);
		Toast.makeText(this, getText(R.string.tips_add_camera_ok).toString(), Toast.LENGTH_SHORT).show(); 
		Bundle bData = new Bundle();
		bData.putLong("db_id" , db_id);
		bData.putString("dev_nickname" , "New Camera");
		bData.putString("dev_uid" , getCameraUID());
		bData.putString("dev_name" , "");
		bData.putString("dev_pwd" , "");
		bData.putString("view_acc" , getString(R.string.app_peer_def_acc));
		bData.putString("view_pwd" , "12345678");
		bData.putInt("video_quality" , 0);
		bData.putInt("camera_channel" , 0);

		Intent itn = new Intent(); 
		itn.putExtras(bData); 

		setResult(RESULT_OK, itn );
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new queue on every resume drops requests queued before. The worker reads the field on
		// each pass, so it always takes from the current queue. One worker serves every resume;
		// onDestroy stops it.
		ioCtrlQueue = new IOCtrlQueue();
		if (running) {
			return;
		}
		running = true;
		Thread connectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Worker state lives in locals; request keeps the text being sent until a reply
				// clears it, so a request that fails to connect is sent again.
				byte[] buffer = new byte[1024];
				Socket socket = null;
				OutputStream out = null;
				InputStream in = null;
				DataInputStream dis = null;
				int len = 0;
				String request = "";

				while (running) {
					while (running && !Thread.interrupted()) {
						Log.i("Texture", "Begining streaming");
						// A null from an empty queue leaves request as it was, which is empty
						// after a success, so the inner send loop is skipped.
						IOCtrlQueue.IOCtrlSet ioCtrlSet = ioCtrlQueue.Dequeue();
						if(ioCtrlSet != null) {
							request = ioCtrlSet.IOCtrlBuf;
						}

						// Each request gets its own connection: connect within 2 s, one write,
						// then reads of up to 1024 bytes until the reply is a whole JSON object
						// or the camera closes the connection.
						while (running && request.length() > 0) {
							socket = new Socket();

							try {
								// The host can be set through a system property; the port is
								// fixed. A connect that takes longer than 2 s throws and goes to
								// the retry path below.
								String host = System.getProperty("easyicamhd.ap.host", "192.168.43.1");
								socket.connect((new InetSocketAddress(host, 5000)), 2000);
								// A stalled read throws after 5 s; the inner catch ends reading,
								// and the bytes received so far are still handled as the reply.
								socket.setSoTimeout(5000);
								out = socket.getOutputStream();
								in = socket.getInputStream();
								out.write(request.getBytes());
								dis = new DataInputStream(in);
								ByteArrayOutputStream reply = new ByteArrayOutputStream();
								len = -1;
								try {
									// Bytes gather until they parse as one JSON object. For
									// example, a reply arriving as 700 and then 400 bytes fails to
									// parse after the first read and parses after the second,
									// which stops the loop. End of stream stops it too.
									while ((len = dis.read(buffer, 0, 1024)) > 0) {
										reply.write(buffer, 0, len);
										try {
											new JSONObject(reply.toString("UTF-8"));
											break;
										} catch (JSONException e) {
										}
									}
								} catch (IOException e) {
								}
								// len now holds the total bytes received, not the size of the last
								// read.
								len = reply.size();

								in.close();
								out.close();
								dis.close();
								socket.close();

								in = null;
								out = null;
								dis = null;
								socket = null;
								// Clearing the request marks it as sent, whatever the reply was.
								request = "";
								if(len > 0) {
									String jsonBuffer = null;
									try {
										jsonBuffer = reply.toString("UTF-8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									String responseJson = jsonBuffer;
									try {
										JSONObject jsonData  = new JSONObject(responseJson);
										// getInt and getString throw when a key is missing, so
										// every reply, set_wifi included, must carry seq,
										// response, uid and password, or it takes the failure path
										// below.
										int seqNumber = jsonData.getInt("seq");
										String response = jsonData.getString("response");
										String cameraUID = jsonData.getString("uid");
										String cameraPass = jsonData.getString("password");
										// The camera's UID and password are kept for
										// setupComplete. The returned access point list is only
										// logged; the SSID dialog lists the phone's own scan
										// results. Any other response value posts nothing.
										if (response.equalsIgnoreCase("get_aplist")) {
											setCameraUID(cameraUID);
											setCameraPassword(cameraPass);
											JSONArray jsonObjs = jsonData.getJSONArray("data");
											for(int i = 0; i < jsonObjs.length(); i++) {
												Log.i("..........", ""+jsonObjs.getString(i));
											}
											// Posting to the handler moves the next step onto the
											// main thread.
											Message message = handler.obtainMessage();
											message.what = SETUP_ENTER_WIFI_SSID_PASSWORD;
											handler.sendMessage(message);
										}else if(response.equalsIgnoreCase("set_wifi")){
											Message message = handler.obtainMessage();
											message.what = SETUP_SUCCESS;
											handler.sendMessageDelayed(message, 100);
										}

									} catch (JSONException e) {
										e.printStackTrace();
										// Stored before posting, so the dialog shows this reply.
										failResponse= responseJson;
										Message message = handler.obtainMessage();
										message.what = GET_RESPONSE_FAIL;
										handler.sendMessageDelayed(message, 100);
									}
								}
								// On success the request was cleared above, so this ends the inner
								// loop at once and skips the one-second retry pause below. A read
								// timeout with nothing read leaves len at 0 but still counts as sent,
								// so that request is dropped, not repeated.
								continue;
							} catch (IOException e) {
								// A failed connect or write keeps request, so after the one-second
								// pause the same request is sent again for as long as running
								// holds. For example, while the phone is not yet on the camera's
								// access point, each try takes up to 2 s to fail plus the 1 s
								// pause.
								try
								{
									if (in != null) {
										in.close();
									}
									if (out != null) {
										out.close();
									}
									if (dis != null) {
										dis.close();
									}
									if(socket != null) {
										socket.close();
									}

									in = null;
									out = null;
									dis = null;
									socket = null;
								}
								catch (IOException e2) {
								}
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// The queue is polled about once a second, so a new request waits up to
						// that long before it is sent.
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Closes any streams and socket left open when the inner loop ends.
					try
					{
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.close();
						}
						if (dis != null) {
							dis.close();
						}
						if(socket != null) {
							socket.close();
						}
					}
					catch (IOException e2) {
					}
				}
			}
		});
		connectThread.start();
	}

	protected void onPause() {
		// Only the message dialog held in alertDialog is closed here; the SSID dialog in
		// wifiAlertDialog stays.
		if(alertDialog != null){
			alertDialog.dismiss();
		}
		super.onPause();
	}

	/**
	 * Stops the connection worker, the animation timer, the Wi-Fi state receiver and the pending
	 * steps when the screen goes.
	 */
	@Override
	protected void onDestroy() {
		running = false;
		if((animationCountDownTimer != null)) {
			animationCountDownTimer.cancel();
		}
		try {
			// The receiver is registered only after the user agrees to turn Wi-Fi on, and it
			// unregisters itself once Wi-Fi is enabled, so this call can throw
			// IllegalArgumentException, which is ignored.
			unregisterReceiver(wifiStateChangedReceiver);
		} catch (IllegalArgumentException e) {
		}
		// Drops pending steps, including the five-second post that would store the camera after
		// the screen is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}


	public String getCameraSsid(){
		return cameraWifiSSID;
	}
	public void setCameraSsid(String newSsid){
		this.cameraWifiSSID = newSsid;
	}

	public String getStrHomeWifi(){
		return homeWifiSSID;
	}
	public void setStrHomeWifi(String newSsid){
		this.homeWifiSSID = newSsid;
	}

	public String getStrWifiPassword(){
		return homeWifiPassword;
	}
	public void setStrWifiPassword(String password){
		this.homeWifiPassword = password;
	}

	/**
	 * Returns a string resource, not a field that a reply sets.
	 */
	public String getCameraWifiPassword(){
		return getString(R.string.camera_password);
	}

	public String getCameraUID(){
		return cameraUID;
	}
	public void setCameraUID(String newUID){
		this.cameraUID = newUID;
	}

	public String getCameraPassword(){
		return cameraPassword;
	}
	public void setCameraPassword(String newPassword){
		this.cameraPassword = newPassword;
	}

	/**
	 * True when the SSID starts with the configured camera prefix or with the fixed prefix below;
	 * a null SSID is never a camera.
	 */
	public boolean isCameraAp(String strSSID) {
		String prefix = getString(R.string.camera_prefix);

		if (strSSID != null && strSSID.startsWith(prefix)) {
			return true;
		}
			
		if (strSSID != null && strSSID.startsWith("iCareView")) {
			return true;
		}

		return false;
	}

	private void startRunSetup() {
		// Resets the retry count and animation frame, then goes straight to asking the camera for
		// its access point list, skipping the Wi-Fi check and scan step. onActivityResult also
		// calls this for a retry.
		mTrying = 0;
		statusIndex = 0;
		statusView.setImageResource(imgStatusConnectToCamera[statusIndex]);
		Message message = handler.obtainMessage();
		message.what = SETUP_CONNECT_CAMERA_SSID;
		currentState = SETUP_CONNECT_CAMERA_SSID;
		handler.sendMessage(message);
	}

	private boolean checkWifiEnabled() {
		// Reports Wi-Fi as off when no WifiManager is available.
		boolean isWifiEnabled = false;
		Context context = getApplicationContext( );
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			isWifiEnabled = wifiManager.isWifiEnabled();
		}
		return isWifiEnabled;
	}

	private void showCheckWifiEnableAlertDialog() {
		SpannableStringBuilder ssbBuilder = new SpannableStringBuilder();

		String strInfo = getResources().getString(R.string.sc_turn_on_wifi);		
		SpannableString ssInfo = new SpannableString(strInfo);
		ssInfo.setSpan(new ForegroundColorSpan(Color.BLACK), 0, strInfo.length(), 0);
		ssbBuilder.append(ssInfo);

		alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
		.setMessage(ssInfo)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Context context = getApplicationContext();
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);				
				// The receiver is registered before Wi-Fi is switched on, so the enabled broadcast
				// cannot be missed. The dialog cannot be cancelled, so OK is the only way out.
				registerReceiver(wifiStateChangedReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
				wifiManager.setWifiEnabled(true);

				dialog.cancel();
			}
		}).create();

		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
		alertDialog.show();
		int myColor = getResources().getColor(R.color.light_blue);
		Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (b != null) {
			b.setTextColor(myColor);
			b.invalidate();
		}
		TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	private BroadcastReceiver wifiStateChangedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// States other than enabled, such as enabling, are ignored. Unregistering on enabled
			// keeps a later Wi-Fi toggle from restarting the step.
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN);
			if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
				unregisterReceiver(wifiStateChangedReceiver);

				Message message = handler.obtainMessage();
				message.what = SETUP_CONNECT_CAMERA_SSID;
				handler.sendMessage(message);
			}
		}
	};

	private String quotes(String s) {
		// WifiConfiguration expects SSIDs and passphrases in double quotes; for example, Home
		// becomes "Home".
		return "\"" + s + "\"";
	}

	private void connectToWifi(String ssid, String password, CountDownTimer countTimer, boolean isOpenPair) {
		int res = -1;
		WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);	
		// Reuses a saved configuration for the SSID if there is one, otherwise adds a new one.
		// Either way its priority is raised above every saved network; for example, a highest
		// saved priority of 7 gives 8.
		WifiConfiguration wifiConfig = getWifiConfiguration(ssid);		

		if (wifiConfig == null) {
			WifiConfiguration newWifiConfig = new WifiConfiguration();
			newWifiConfig.SSID = String.format("\"%s\"", ssid);
			newWifiConfig.preSharedKey = String.format("\"%s\"", password);
			newWifiConfig.priority = getMaxWifiPriority() + 1;
			res = mWifiManager.addNetwork(newWifiConfig);
		}
		else {
			wifiConfig.priority = getMaxWifiPriority() + 1;
			res = mWifiManager.updateNetwork(wifiConfig);		
		}

		if (mWifiManager.setWifiEnabled(true))
		{
			List<WifiConfiguration> allNetworks = mWifiManager.getConfiguredNetworks();
			Iterator<WifiConfiguration> iterator = allNetworks.iterator();

			while (iterator.hasNext()) {
				WifiConfiguration config = iterator.next();
				// Enables only the added or updated network id, without disabling the others.
				if (config.networkId == res) {
					mWifiManager.enableNetwork(config.networkId, false);
				}	
			}   
		}
		mWifiManager.reconnect();

		if(countTimer != null)
			countTimer.start();
	}
	private void connectToWifi2(String ssid, String password, CountDownTimer countTimer, boolean isOpenPair) {
		int res = -1;
		int i = 0;
		WifiConfiguration wifiConfiguration;
		WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Finds the SSID in the last scan, ignoring case. If it is absent, the method returns
		// without connecting or starting countTimer; when called from
		// SETUP_CONNECT_SPECIFIED_WIFI, only that step's 10-second animation timer then ends the
		// step.
		while(i < searchResult.size()) {
			if(searchResult.get(i).SSID.equalsIgnoreCase(ssid)) {
				break;
			}
			i++;
		}
		if(i >= searchResult.size()){
			return;
		}

		// Builds a configuration that matches the security found in the scan's capability string.
		wifiConfiguration = searchSSIDAndConnectAction(ssid, password, WiFiCapability.parseWiFiCapabilities(searchResult.get(i).Capability).getAuthorizationType());
		res = addNetwork(mWifiManager,wifiConfiguration);
		// If the system refuses the new configuration, it falls back to a saved network of that
		// SSID, or adds a plain pre-shared-key configuration.
		if(res < 0)
		{		
			WifiConfiguration wifiConfig = getWifiConfiguration(ssid);
			if (wifiConfig == null) {
				WifiConfiguration newWifiConfig = new WifiConfiguration();
				newWifiConfig.SSID = String.format("\"%s\"", ssid);
				newWifiConfig.preSharedKey = String.format("\"%s\"", password);
				newWifiConfig.priority = getMaxWifiPriority() + 1;
				res = mWifiManager.addNetwork(newWifiConfig);
			}
			else {
				wifiConfig.priority = getMaxWifiPriority() + 1;
				res = wifiConfig.networkId;
			}
		}

		// enableNetwork with true disables the other networks, so after the disconnect the phone
		// can rejoin only this one.
		mWifiManager.disconnect();
		mWifiManager.enableNetwork(res, true);
		mWifiManager.reconnect();

		if(countTimer != null)
			countTimer.start();
	}

	private int addNetwork(WifiManager wifiManager,WifiConfiguration wifiConfiguration) {
		// addNetwork returns -1 on refusal; the retry strips the quotes from the SSID and tries
		// once more.
		int addNetworkInt = wifiManager.addNetwork(wifiConfiguration);

		if (addNetworkInt == -1) {
			wifiConfiguration.SSID = wifiConfiguration.SSID.replaceAll("\"", "");
			addNetworkInt = wifiManager.addNetwork(wifiConfiguration);
		}

		return addNetworkInt;
	}

	private WifiConfiguration getWifiConfiguration(String ssid) {
		WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The list is null when Wi-Fi is off, and the method then finds nothing. Saved SSIDs are
		// compared with their quotes removed and with exact case.
		List<WifiConfiguration> wifiConfigurationList = mWifiManager.getConfiguredNetworks();

		if (wifiConfigurationList == null) {
			return null;
		}

		for (int i   =   0; i   < wifiConfigurationList.size(); i ++ ) {
			WifiConfiguration wifiConfiguration = wifiConfigurationList.get(i);
			if (wifiConfiguration.SSID.replaceAll("\"", "").equals(ssid)) {
				return wifiConfiguration;
			}
		}
		return null;
	}

	private int getMaxWifiPriority() {
		// Starts from 0, so with no saved networks, or only negative priorities, the result is 0.
		int res = 0;
		WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> wifiConfigurationList = mWifiManager.getConfiguredNetworks();

		if (wifiConfigurationList == null) {
			return res;
		}

		for (int i = 0; i < wifiConfigurationList.size(); i ++) {
			WifiConfiguration wifiConfiguration = wifiConfigurationList.get(i);
			if (res < wifiConfiguration.priority) {
				res = wifiConfiguration.priority;
			}
		}

		return res;
	}

	private void showCanNotFindCameraAlertDialog(final int state) {
		SpannableStringBuilder ssbBuilder = new SpannableStringBuilder();
		SpannableString ssInfo = null;
		String strInfo = getResources().getString(R.string.sc_can_not_find_camera);
		String connectedSsid = getConnectedSsid(this);
		// After the message count reaches 10, the text also shows the connected SSID and the state
		// number. For example, a timeout in the camera connect step shows 2.
		if (MainActivity.nShowMessageCount >= 10) {
			ssInfo = new SpannableString(strInfo + " " + connectedSsid + " " + state);
		} else {
			ssInfo = new SpannableString(strInfo);
		}
		ssbBuilder.append(ssInfo);

		alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
		.setMessage(ssInfo)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK restarts the camera connect step, which enqueues a new get_aplist request.
				alertDialog.dismiss();

				Message message = handler.obtainMessage();
				message.what = SETUP_CONNECT_CAMERA_SSID;
				currentState = currentState;
				handler.sendMessage(message);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Cancel shows the failure image after 500 ms; the wizard stays open.
				alertDialog.dismiss();

				Message message = handler.obtainMessage();
				message.what = SETUP_FAIL;
				handler.sendMessageDelayed(message, 500);
			}
		}).create();

		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
		alertDialog.show();
		int myColor = getResources().getColor(R.color.light_blue);
		Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (b != null) {
			b.setTextColor(myColor);
			b.invalidate();
		}

		TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	private void showEnterWifiAlertDialog() {		
		LayoutInflater layoutInflater = LayoutInflater.from(NewSetupCameraActivity.this);
		View transDialog = layoutInflater.inflate(R.layout.activity_sc_select_wifi_network, null);
		// Any earlier SSID dialog is closed first, so only one is ever held.
		if (wifiAlertDialog != null) {
			wifiAlertDialog.dismiss();
			wifiAlertDialog = null;
		}
		wifiAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
		.setView(transDialog)
		.create();				
		findEnterWifiAlertDialogView(transDialog);

		wifiAlertDialog.setCanceledOnTouchOutside(false);
		wifiAlertDialog.setCancelable(false);
		wifiAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		wifiAlertDialog.show();
		WindowManager.LayoutParams attributes = new WindowManager.LayoutParams();
		attributes.copyFrom(wifiAlertDialog.getWindow().getAttributes());
		// Multiplying before dividing keeps precision in integer math; for example, a 1920 px
		// screen gives 19 * 1920 / 24 = 1520 px.
		attributes.height = 19 * DisplayInformation.getHeightPixels(this) / 24;
		wifiAlertDialog.getWindow().setAttributes(attributes);
	}

	private void findEnterWifiAlertDialogView(View transDialog){
		editNetwork = (EditText)transDialog.findViewById(R.id.editNetwork);
		// The hint hides while the field has focus and shows again when focus leaves.
		editNetwork.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean focus) {
				if(!focus){
					editNetwork.setHint(R.string.sc_network_hint);
				}
				else{
					editNetwork.setHint("");
				}
			}
		});
		wifiSsidArray.clear();
		boolean foundSSID = false;
		// Lists every scanned SSID that is not a camera access point, without removing duplicates,
		// and checks whether the home SSID is among them, ignoring case.
		for(int i = 0; i < searchResult.size(); i++) {
			if (!isCameraAp(searchResult.get(i).SSID)) {
				if(searchResult.get(i).SSID.equalsIgnoreCase(getStrHomeWifi())) {
					foundSSID = true;
				}
				wifiSsidArray.add(searchResult.get(i).SSID);
			}
		}
		// The field is prefilled with the home SSID when the scan contains it, or when there were
		// no scan results at all. Otherwise the stored home SSID is cleared and the field is left
		// empty.
		if(foundSSID == true){
			editNetwork.setText(getStrHomeWifi());
		}else{
			if(searchResult.size() == 0) {
				editNetwork.setText(getStrHomeWifi());
			}else{
				setStrHomeWifi("");
			}
		}

		// With no results, the first press of the search button starts a scan instead of opening
		// an empty list.
		if(searchResult.size() == 0) {
			searchWIFI =true;
		}else{
			searchWIFI =false;
		}

		editPassword = (EditText)transDialog.findViewById(R.id.editPassword);
		editPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean focus) {
				if(!focus){
					editPassword.setHint(R.string.sc_password_hint);
				}
				else{
					editPassword.setHint("");
				}
			}
		});

		Button btnNext = (Button)transDialog.findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String editNetworkTxt=editNetwork.getText().toString();
				// An empty network name only shows an alert. An empty password is allowed and is
				// sent as an empty string.
				if(editNetworkTxt.length() == 0){
					showNullWifiAlertDialog();
					return ;
				}
				setStrHomeWifi(editNetwork.getText().toString());
				setStrWifiPassword(editPassword.getText().toString());
				wifiAlertDialog.dismiss();				
				wifiAlertDialog = null;

				// The SSID and password are stored before the post, because sendHttpCmd reads them
				// when the step runs 500 ms later.
				Message message = handler.obtainMessage();
				message.what = SETUP_SEND_HTTP_COMMAND;
				handler.sendMessageDelayed(message, 500);			
			}
		});

		ImageButton btnSearchWifi = (ImageButton)transDialog.findViewById(R.id.btnSearchWifi);
		btnSearchWifi.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {				
				if(!searchWIFI) {
					showSearchResult();
					searchWIFI = true;
				}else {
					scanWifiAp();
				}
			}
		});

		btnShowPassword = (ImageButton)transDialog.findViewById(R.id.btnShowPassword);
		btnShowPassword.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches the field between input types 129 and 145, keeps the cursor at the end
				// of the text, and swaps the eye icon to match.
				if (editPassword.getInputType() == 129)
				{
					editPassword.setInputType(145);
					editPassword.setSelection(editPassword.getText().length());
					btnShowPassword.setImageResource(R.drawable.icon_eye_hide_field);
				}
				else
				{
					editPassword.setInputType(129);
					editPassword.setSelection(editPassword.getText().length());
					btnShowPassword.setImageResource(R.drawable.icon_eye_show_field);
				}
			}
		});
	}

	private void showNullWifiAlertDialog() {
		SpannableStringBuilder ssbBuilder = new SpannableStringBuilder();

		String strInfo = getResources().getString(R.string.sc_null_wifi);		
		SpannableString ssInfo = new SpannableString(strInfo);
		ssInfo.setSpan(new ForegroundColorSpan(Color.BLACK), 0, strInfo.length(), 0);
		ssbBuilder.append(ssInfo);
		// Replaces alertDialog; the OK button does nothing beyond closing the dialog.
		alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
		.setMessage(ssInfo)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create();

		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
		int myColor = getResources().getColor(R.color.light_blue);
		Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (b != null) {
			b.setTextColor(myColor);
			b.invalidate();
		}
		TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	private void scanWifiAp() {		
		// The waiting dialog cannot be cancelled; WifiScanReceiver closes it when results arrive
		// and unregisters itself after that one result.
		dialogScanning = new DlgWaitSetAdv(this, 100, R.string.tips_scanning, null);
		dialogScanning.setCancelable(false);
		dialogScanning.show();

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiReceiver = new WifiScanReceiver();
		registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		wifiSsidArray.clear();
		wifiManager.startScan();				
	}

	private void scanWifiApAndCamera() {
		// Same as scanWifiAp but with no waiting dialog; with dialogScanning null, the receiver
		// skips the dismiss.
		dialogScanning = null;

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiReceiver = new WifiScanReceiver();
		registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		wifiSsidArray.clear();
		wifiManager.startScan();
	}

	private void showSearchResult() {

		final LinearLayout parent = new LinearLayout(new ContextThemeWrapper(this, R.style.CustomListView));
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT , ActionBar.LayoutParams.WRAP_CONTENT);
		parent.setLayoutParams(layoutParams);
		final ListView listView = new ListView(this);
		ActionBar.LayoutParams listLayoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT , ActionBar.LayoutParams.WRAP_CONTENT);
		listView.setLayoutParams(listLayoutParams);
		listView.setBackgroundColor(Color.WHITE);
		listView.setDivider(new ColorDrawable(Color.BLACK));
		listView.setDividerHeight(2);
		listView.setFadingEdgeLength(1);

		// The adapter wraps wifiSsidArray directly and draws each row in black on the white list.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, wifiSsidArray) {

			@Override
			public View getView(int position, View convertView,ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				TextView textview = (TextView) view.findViewById(android.R.id.text1);
				textview.setTextColor(Color.BLACK);

				return view;
			}
		};
		listView.setAdapter(adapter);

		parent.addView(listView);

		alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.ListDialogCustom))
		.setView(parent)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {           	  
				dialog.dismiss();	                 
			}
		}).create();

		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// What a pick does depends on showDuplicated. Choosing a different SSID for the
				// network field also clears the password.
				String strSSID = wifiSsidArray.get(position);
				if (showDuplicated) {
					showDuplicated = false;

					setCameraSsid(strSSID);

					Message message = handler.obtainMessage();
					message.what = SETUP_CONNECT_CAMERA_SSID;
					handler.sendMessage(message);
				} else {
					if (!strSSID.equals(editNetwork.getText().toString()))
					{
						editNetwork.setText(strSSID);
						editPassword.setText("");
					}
				}

				alertDialog.dismiss();
			}

		});
	}

	private boolean sendHttpCmd() {
		// Builds the set_wifi request from the stored SSID and password. For example, with mSeq 3,
		// SSID Home and password a"b, it queues
		// {"seq":3,"cmd":"set_wifi","ssid":"Home","password":"a\"b" }. It always returns true; the
		// camera's reply, not the return value, decides whether setup succeeds.
		String SSID = jsonEscape(getStrHomeWifi());
		String password = jsonEscape(getStrWifiPassword());
		String request = String.format("{\"seq\":%d,\"cmd\":\"%s\",\"ssid\":\"%s\",\"password\":\"%s\" }", mSeq, "set_wifi", SSID, password);
		mSeq++;
		ioCtrlQueue.Enqueue(0, request);
		return true;
	}

	// Escapes backslashes and quotes so the value stays a single JSON string.
	private static String jsonEscape(String value) {
		// null passes through as null.
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public void setupFail(final int errorCode){
		synchronized(this){
			Log.i("NewSetupCameraActivity", "setupFail");
		}
		// Can be called from any thread; the failure screen is started on the UI thread with the
		// error code.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(NewSetupCameraActivity.this, SetupCameraFailActivity.class);
				intent.putExtra("errorCode", errorCode);
				NewSetupCameraActivity.this.startActivity(intent);
			}
		});
	}

	public void setupComplete(){
		boolean bExist = true;
		isConnectSuccess = true;
		String uid = getCameraUID();
		String password = getCameraPassword();
		String defCameraName = getString(R.string.Default_Camera_Name);

		// Looks for the UID in the main camera list, ignoring case.
		Iterator<MyCamera> iterator = MainActivity.CameraList.iterator();
		bExist = false;
		while(iterator.hasNext()){
			if(uid.equalsIgnoreCase(iterator.next().getUID())){
				bExist = true;
				break;
			}
		}

		Bundle bData = new Bundle();
		if(bExist == false){
			// When the list is full, an alert is shown and the method returns without finishing,
			// so the wizard stays open on the success image.
			if(MainActivity.CameraList.size() >= Constants.DEV_MAX_LIMITS) {
				MainActivity.showAlert(this, getText(R.string.tips_warning), getText(R.string.tips_camera_full), getText(R.string.ok));
				return;
			}
			DatabaseManager dbManager = new DatabaseManager(this);
			// Stores the camera under the default name, using the password from the camera's reply
			// as the view password, and returns the details with RESULT_OK.
			long db_id = dbManager.addDevice(defCameraName, uid, "", "", getString(R.string.app_peer_def_acc), password, 1, 0);
			bData.putLong("db_id" , db_id);
			bData.putString("dev_nickname" , "Camera");
			bData.putString("dev_uid" , uid);
			bData.putString("dev_name" , "");
			bData.putString("dev_pwd" , "");
			bData.putString("view_acc" , getString(R.string.app_peer_def_acc));
			bData.putString("view_pwd" , password);
			bData.putInt("video_quality" , 0);
			bData.putInt("camera_channel" , 0);
			Intent itn = new Intent();
			itn.putExtras(bData);
			setResult(RESULT_OK, itn);
		}		
		else{
			// A known UID is returned alone with RESULT_ALREADY_EXIST, and nothing is stored.
			Intent itn = new Intent();
			bData.putString("dev_uid" , uid);
			itn.putExtras(bData);
			setResult(Constants.RESULT_ALREADY_EXIST, itn);
		}

		finish();
		
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// For request code 10, a cancel is passed up and the wizard finishes, a retry restarts the
		// setup, and any other result is ignored.
		if (requestCode == 10) {
			if (resultCode == RESULT_CANCELED) {
				setResult(resultCode, intent);
				finish();
			}
			else
			if (resultCode == Constants.RESULT_RETRY) {
				startRunSetup();
				return;
			}
		}
	}
	public void showChangeSecurityCodeAlertDialog(){
		LayoutInflater layoutInflater = LayoutInflater.from(NewSetupCameraActivity.this);
		View transDialog = layoutInflater.inflate(R.layout.dialog_sc_resetpwd, null);
		// Any open message dialog is closed first; the new dialog takes 19/24 of the screen
		// height, as the SSID dialog does.
		if(alertDialog != null){
			alertDialog.dismiss();
			alertDialog = null;
		}

		alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
		.setView(transDialog)
		.create();
		findChangeSecurityCodeAlertDialogView(transDialog);

		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.show();
		WindowManager.LayoutParams attributes = new WindowManager.LayoutParams();
		attributes.copyFrom(alertDialog.getWindow().getAttributes());
		attributes.height = 19 * DisplayInformation.getHeightPixels(this) / 24;
		alertDialog.getWindow().setAttributes(attributes);
	}

	private void findChangeSecurityCodeAlertDialogView(View transDialog) {
		final EditText edtNewPassword = (EditText)transDialog.findViewById(R.id.edtNewPassword);
		edtNewPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					edtNewPassword.setHint(R.string.sc_network_hint);
				}
				else{
					edtNewPassword.setHint("");
				}
			}
		});

		final EditText edtConfirmPassword = (EditText)transDialog.findViewById(R.id.edtConfirmPassword);
		edtConfirmPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					edtConfirmPassword.setHint(R.string.sc_password_hint);
				}
				else{
					edtConfirmPassword.setHint("");
				}
			}
		});

		ImageButton btnSave = (ImageButton)transDialog.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Checks run in this order: both fields filled, new password not the default
				// value, and both entries equal; both comparisons ignore case. A failed check
				// shows a toast and leaves the dialog open.
				String strNewPassword = edtNewPassword.getText().toString();
				String strConfirmPassword = edtConfirmPassword.getText().toString();

				if(strNewPassword.length() == 0 || strConfirmPassword.length() == 0){
					Alert.showToast(NewSetupCameraActivity.this, getText(R.string.tips_all_field_can_not_empty).toString());
					return ;
				}

				if ((strNewPassword.equalsIgnoreCase(DEFAULT_PWD))) {
					Alert.showToast(NewSetupCameraActivity.this, getText(R.string.tips_fail_set_password).toString());
					return ;
				}

				if (!strNewPassword.equalsIgnoreCase(strConfirmPassword)) {
					Alert.showToast(NewSetupCameraActivity.this,getText(R.string.tips_new_passwords_do_not_match).toString());
					return ;
				}
				synchronized (NewSetupCameraActivity.this) {					
					return ;
				}
			}
		});

		final ImageButton btnShowNewPassword = (ImageButton)transDialog.findViewById(R.id.btnShowNewPassword);
		btnShowNewPassword.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.v("hsc", "InputType: " + edtNewPassword.getInputType());
				// Switches between input types 129 and 145 and swaps the eye icon, as the password
				// field of the SSID dialog does.
				if (edtNewPassword.getInputType() == 129)
				{
					edtNewPassword.setInputType(145);
					edtNewPassword.setSelection(edtNewPassword.getText().length());
					btnShowNewPassword.setImageResource(R.drawable.icon_eye_hide_field);
				}
				else
				{
					edtNewPassword.setInputType(129);
					edtNewPassword.setSelection(edtNewPassword.getText().length());
					btnShowNewPassword.setImageResource(R.drawable.icon_eye_show_field);
				}
			}
		});

		final ImageButton btnShowConfirmPassword = (ImageButton)transDialog.findViewById(R.id.btnShowConfirmPassword);
		btnShowConfirmPassword.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.v("hsc", "InputType: " + edtConfirmPassword.getInputType());
				if (edtConfirmPassword.getInputType() == 129)
				{
					edtConfirmPassword.setInputType(145);
					edtConfirmPassword.setSelection(edtConfirmPassword.getText().length());
					btnShowConfirmPassword.setImageResource(R.drawable.icon_eye_hide_field);
				}
				else
				{
					edtConfirmPassword.setInputType(129);
					edtConfirmPassword.setSelection(edtConfirmPassword.getText().length());
					btnShowConfirmPassword.setImageResource(R.drawable.icon_eye_show_field);
				}
			}
		});

	}

	private WifiConfiguration searchSSIDAndConnectAction(String szSSID , String szHotspotPassword, int encryption) {
		// The password is quoted whatever the security type, so the system treats it as a text
		// key.
		String szQuoteSSID = quotes(szSSID);
		String szQuotePasswd = quotes(szHotspotPassword);

		WifiConfiguration wc = new WifiConfiguration();
		wc.SSID = szQuoteSSID;

		// The type code comes from WiFiCapability: 1 sets a WEP key in slot 0, 2 and 3 set a
		// pre-shared key, and any other value builds an open network with no key management.
		switch(encryption){
		case 1: // WEP
			wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

			wc.wepKeys[0] = szQuotePasswd;
			wc.wepTxKeyIndex = 0;

			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			break;
		case 2: // WPA / WPA2 PSK
		case 3:

			wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);	
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

			wc.preSharedKey = szQuotePasswd;

			break;
		default: // open network
			wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

			wc.allowedAuthAlgorithms.clear();

			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;
		}

		return wc;
	}

	private static boolean isConnectedViaWifi(Context _context) {
		// Reports whether the phone's Wi-Fi network is currently connected.
		ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return ni.isConnected();
	}

	public static String getConnectedSsid(Context _context) {
		WifiManager wManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
		// Returns the current SSID without its quotes, or null when there is no connection info.
		WifiInfo info = wManager.getConnectionInfo();
		if (info != null) {
			return info.getSSID().replaceAll("\"", "");
		}
		return null;
	}

	class threadCheckSetupCamera extends Thread{
		public threadCheckSetupCamera(){

		}

		@Override
		public void run() {
			// On either result, cancels the animation and posts the matching final step after 500
			// ms.
			boolean ret = sendHttpCmd();
			if(!ret) {
				if((animationCountDownTimer != null)) {
					animationCountDownTimer.cancel();
					animationCountDownTimer = null;
				}
				Message message = handler.obtainMessage();
				message.what = SETUP_FAIL;
				handler.sendMessageDelayed(message, 500);
			}
			else {
				if((animationCountDownTimer != null)) {
					animationCountDownTimer.cancel();
					animationCountDownTimer = null;
				}
				Message message = handler.obtainMessage();
				message.what = SETUP_SUCCESS;
				handler.sendMessageDelayed(message, 500);
			}
		}
	}

	private class WifiScanReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			searchResult.clear();
			if((animationCountDownTimer != null)) {
				animationCountDownTimer.cancel();
				animationCountDownTimer = null;
			}
			// Keeps only results between 2400 and 2500 MHz, which is the 2.4 GHz band.
			List<ScanResult> scanResults = wifiManager.getScanResults();
			for(int i = 0; i < scanResults.size(); i ++) {
				int frequency = scanResults.get(i).frequency;
				if((frequency >= 2400) && (frequency <= 2500)) {
					SSID_Info info = new SSID_Info(scanResults.get(i).SSID, scanResults.get(i).capabilities);
					searchResult.add(info);
				}
			}
			// One-shot: the receiver unregisters after the first result, so each scan call
			// registers a fresh one.
			unregisterReceiver(wifiReceiver);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if(dialogScanning != null) {
						dialogScanning.dismiss();
						dialogScanning = null;
					}
					// The camera search branch runs only when the last handled step was the Wi-Fi
					// check. A scan started from the SSID dialog runs in a later step, so it takes
					// the home network branch below.
					if(mCurrentState == SETUP_CHECK_WIFI_ENABLE) {
						for(int i = 0; i < searchResult.size(); i ++) {
							if(isCameraAp(searchResult.get(i).SSID)) {
								wifiSsidArray.add(searchResult.get(i).SSID);
							}
						}

						// Exactly one camera is chosen at once. Several open the pick list with
						// showDuplicated set. None rescans while mTrying is below the limit, and
						// after that shows the not-found dialog, or the full scan list once the
						// message count reaches 10.
						if(wifiSsidArray.size() == 1) {
							setCameraSsid(wifiSsidArray.get(0));
							Message message = handler.obtainMessage();
							message.what = SETUP_CONNECT_CAMERA_SSID;
							handler.sendMessage(message);
						}else if(wifiSsidArray.size() > 1) {
							showDuplicated = true;
							showSearchResult();
						}else if( mTrying < SCAN_CAMERA_TRYING) {
							if((animationCountDownTimer != null)) {
								animationCountDownTimer.cancel();
								animationCountDownTimer = null;
							}
							mTrying++;
							Message message = handler.obtainMessage();
							message.what = SETUP_CHECK_WIFI_ENABLE;
							handler.sendMessage(message);

						}else{
							if (MainActivity.nShowMessageCount >= 10) {
								wifiSsidArray.clear();

								for(int i = 0; i < searchResult.size(); i ++) {
									wifiSsidArray.add(searchResult.get(i).SSID);
								}

								showDuplicated = true;
								showSearchResult();
							} else {
								showCanNotFindCameraAlertDialog(SCAN_CAMERA_TRYING);
							}
						}
					}else{
						for(int i = 0; i < searchResult.size(); i ++) {
							if (!isCameraAp(searchResult.get(i).SSID)) { // ignore Camera
								wifiSsidArray.add(searchResult.get(i).SSID);
							}
						}

						showSearchResult();
					}
				}
			});
		}
	}

	private class SSID_Info{

		/**
		 * One scanned network: its SSID and the raw capability string that WiFiCapability parses.
		 */
		public String SSID;
		public String Capability;

		public SSID_Info(String _SSID, String _Capability) {
			this.SSID = _SSID;
			this.Capability = _Capability;
		}
	}

	/**
	 * First-in, first-out request queue shared by the main thread, which enqueues, and the worker,
	 * which dequeues. Every method locks the queue, so these calls never interleave. The worker
	 * reads only IOCtrlBuf.
	 */
	private class IOCtrlQueue
	{
		LinkedList<IOCtrlQueue.IOCtrlSet> listData = new LinkedList();

		public IOCtrlQueue() {
		}

		public synchronized boolean isEmpty()
		{
			return this.listData.isEmpty();
		}

		public synchronized void Enqueue(int IOCtrlType, String IOCtrlBuf)
		{
			this.listData.addLast(new IOCtrlSet(IOCtrlType, IOCtrlBuf));
		}

		public synchronized void Enqueue(int IOCtrlType, int uiIOCtrlLen, String IOCtrlBuf)
		{
			this.listData.addLast(new IOCtrlSet(IOCtrlType, uiIOCtrlLen, IOCtrlBuf));
		}

		public synchronized IOCtrlQueue.IOCtrlSet Dequeue()
		{
			// Returns null instead of throwing when the queue is empty; the worker relies on this.
			if (this.listData.isEmpty()) {
				return null;
			}

			return this.listData.removeFirst();
		}

		public synchronized void removeAll()
		{
			if (!this.listData.isEmpty())
				this.listData.clear();
		}

		public class IOCtrlSet
		{
			public int IOCtrlType;
			public String IOCtrlBuf;

			public IOCtrlSet(int IOCtrlType, int uiIOCtrlLen,
					String IOCtrlBuf) {
				this.IOCtrlType = uiIOCtrlLen;
				this.IOCtrlBuf = IOCtrlBuf;
			}

			public IOCtrlSet(int IOCtrlType, String IOCtrlBuf) {
				this.IOCtrlType = IOCtrlType;
				this.IOCtrlBuf = IOCtrlBuf;
			}
		}
	}
	/**
	 * Created on the main thread, so handleMessage runs there. The worker and the timers post to
	 * it, which keeps all view and dialog work on that thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			mCurrentState = msg.what;
			switch (msg.what) {
			case SETUP_CHECK_WIFI_ENABLE:
				currentState = msg.what;
                // 20 s of frames every 500 ms, about 40 ticks, before the not-found dialog is
                // shown.
                animationCountDownTimer = new CountDownTimer(20000, 500) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        statusIndex ++;
                        if(statusIndex >= imgStatusConnectToCamera.length) {
                            statusIndex =0;
                        }
                        statusView.setImageResource(imgStatusConnectToCamera[statusIndex]);
                    }

                    @Override
                    public void onFinish() {
                        statusView.setImageResource(imgFinalStatus[1]);
						showCanNotFindCameraAlertDialog(SETUP_CHECK_WIFI_ENABLE);
                    }
                }.start();
                if (checkWifiEnabled()) {
                    Context context = getApplicationContext( );
                    WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    String ssid = connectionInfo.getSSID();
                    // Strips the quotes the system puts around a known SSID; for example, "Home"
                    // in quotes becomes Home.
                    if (ssid.length() > 0 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length()-1) == '"') {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                    // The unknown-SSID text of a phone off Wi-Fi or without the location right names no network.
                    setStrHomeWifi(WifiManager.UNKNOWN_SSID.equals(ssid) ? "" : ssid);				
                    // Scans without a waiting dialog; the receiver then picks or lists camera
                    // access points.
                    scanWifiApAndCamera();
                } else {
                    // With Wi-Fi off, the animation stops and the user is asked to turn Wi-Fi on;
                    // the receiver restarts the connect step once it is on.
                    if((animationCountDownTimer != null)) {
                            animationCountDownTimer.cancel();
                            animationCountDownTimer = null;
                    }
                    showCheckWifiEnableAlertDialog();				
                }
				break;
			case SETUP_CONNECT_CAMERA_SSID:
				currentState = msg.what;
				if((animationCountDownTimer != null)) {
					animationCountDownTimer.cancel();
					animationCountDownTimer = null;
				}
				// 30 s to get a get_aplist reply before the not-found dialog; the worker keeps
				// retrying the connection during that time.
				animationCountDownTimer = new CountDownTimer(30000, 500) {

					@Override
					public void onTick(long millisUntilFinished) {
						statusIndex ++;
						if(statusIndex >= imgStatusConnectToCamera.length) {
							statusIndex =0;
						}
						statusView.setImageResource(imgStatusConnectToCamera[statusIndex]);
					}

					@Override
					public void onFinish() {
						statusView.setImageResource(imgFinalStatus[1]);
						showCanNotFindCameraAlertDialog(SETUP_CONNECT_CAMERA_SSID);
					}
				}.start();
				// For example, with mSeq 0 this queues {"seq":0,"cmd":"get_aplist" }.
				String request = String.format("{\"seq\":%d,\"cmd\":\"%s\" }", mSeq, "get_aplist");
				mSeq++;
				ioCtrlQueue.Enqueue(0, request);
				break;
			case SETUP_ENTER_WIFI_SSID_PASSWORD:
				currentState = msg.what;
				if((animationCountDownTimer != null)) {
					animationCountDownTimer.cancel();
					animationCountDownTimer = null;
				}
				// The animation stops while the user types, so no timeout interrupts the dialog.
				showEnterWifiAlertDialog();
				break;
			case SETUP_SEND_HTTP_COMMAND:
				currentState = msg.what;
				if((animationCountDownTimer != null)) {
					animationCountDownTimer.cancel();
					animationCountDownTimer = null;
				}

				// Same 30 s timeout, this time shown with the camera-to-router frames while the
				// set_wifi reply is awaited.
				animationCountDownTimer = new CountDownTimer(30000, 500) {

					@Override
					public void onTick(long millisUntilFinished) {
						statusIndex ++;
						if(statusIndex >= imgStatusConnectToRouter.length) {
							statusIndex =0;
						}
						statusView.setImageResource(imgStatusConnectToRouter[statusIndex]);
					}

					@Override
					public void onFinish() {
						statusView.setImageResource(imgFinalStatus[1]);
                        showCanNotFindCameraAlertDialog(SETUP_SEND_HTTP_COMMAND);
					}

				}.start();
				sendHttpCmd();
				break;
			case SETUP_CONNECT_SPECIFIED_WIFI:
				currentState = msg.what;
				if((animationCountDownTimer != null)) {
					animationCountDownTimer.cancel();
					animationCountDownTimer = null;
				}
				statusIndex = 0;
				statusView.setImageResource(imgStatusConnectToRouter[statusIndex]);

				// A 10 s animation, restarting from the first router frame.
				animationCountDownTimer = new CountDownTimer(/*timeout */ (1000) * 10, 500) {

					@Override
					public void onTick(long millisUntilFinished) {
						statusIndex ++;
						if(statusIndex >= imgStatusConnectToRouter.length) {
							statusIndex =0;
						}
						statusView.setImageResource(imgStatusConnectToRouter[statusIndex]);
					}

					@Override
					public void onFinish() {
						statusView.setImageResource(imgFinalStatus[1]);
                        showCanNotFindCameraAlertDialog(SETUP_CONNECT_SPECIFIED_WIFI);
					}

				}.start();
				// If the phone is already on the home network, the step moves on after 500 ms.
				// Otherwise connectToWifi2 joins it, and a 45 s timer checks every second. The ret
				// flag stops the checks after the first match; if there is no match by the end,
				// setupFail gets error code 2.
				if(WifiInformation.isConnectedToSpecificSsid(NewSetupCameraActivity.this, getStrHomeWifi()))
				{
					Message message = handler.obtainMessage();
					message.what = SETUP_P2P_CONNECT;
					handler.sendMessageDelayed(message, 500);
				}
				else {
					connectToWifi2(getStrHomeWifi(), getStrWifiPassword(), new CountDownTimer(45000, 1000) {
						boolean ret = false;
						@Override
						public void onTick(long millisUntilFinished) {
							if(ret) {
								this.cancel();
								return ;
							}
							if(WifiInformation.isConnectedToSpecificSsid(NewSetupCameraActivity.this, getStrHomeWifi())) {
								ret = true;
								this.cancel();

								Message message = handler.obtainMessage();
								message.what = SETUP_P2P_CONNECT;
								handler.sendMessageDelayed(message, 500);
							}
						}

						@Override
						public void onFinish() {
							if(ret) {
								this.cancel();
								return ;
							}
							setupFail(2);
						}
					}, false);
				}
				break;
			case SETUP_P2P_CONNECT:{
				currentState = msg.what;
				if((animationCountDownTimer != null)) {
					animationCountDownTimer.cancel();
					animationCountDownTimer = null;
				}
				// Moves straight on to success after 500 ms.
				Message message = handler.obtainMessage();
				message.what = SETUP_SUCCESS;
				handler.sendMessageDelayed(message, 500);
				break;
			}
			case SETUP_SUCCESS:				
				currentState = msg.what;
				if((animationCountDownTimer != null)) {
					animationCountDownTimer.cancel();
					animationCountDownTimer = null;
				}
				statusView.setImageResource(imgFinalStatus[0]);
				// The success image shows for 5 s before the camera is stored; the wait is posted, so
				// the screen stays live.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setupComplete();
					}
				}, 5000);
				break;
			case SETUP_FAIL:
				currentState = msg.what;
				if((animationCountDownTimer != null)) {
					animationCountDownTimer.cancel();
					animationCountDownTimer = null;
				}
				// Only the failure image is shown; the wizard stays open for back or retry.
				statusView.setImageResource(imgFinalStatus[1]);
				break;
			case GET_RESPONSE_FAIL:
				// Shows the raw reply stored by the worker; the button does nothing beyond closing
				// the dialog, and no step follows.
				final AlertDialog.Builder builder = new AlertDialog.Builder(NewSetupCameraActivity.this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle("Setup");
				builder.setMessage(failResponse);
				builder.setPositiveButton("Tell Sam This Message", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}})
					.show();
				break;
			default:
				break;
			}
		}
	};
}

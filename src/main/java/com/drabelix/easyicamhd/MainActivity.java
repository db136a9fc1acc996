/*
 * Shows the saved cameras and sends the user on to their screens. onCreate loads every row through
 * DatabaseManager, and addCamera turns each row into a DeviceInfo plus a started MyCamera,
 * appending both to the static DeviceList and CameraList. The adapter reads DeviceList directly,
 * so every change to it needs notifyDataSetChanged, which onResume and onActivityResult call.
 * Tapping a row opens a menu whose choice indexes SCREENS, and the add button opens a menu
 * indexing WIZARDS; a new camera comes back through onActivityResult. onDestroy stops and
 * disconnects every camera and then empties both lists.
 */
package com.drabelix.easyicamhd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drabelix.petfeeder.PetFeedActivity;
import com.drabelix.petfeeder.PetFeedDetailActivity;
import com.drabelix.petfeeder.PetProfileActivity;
import com.drabelix.petfeeder.PetScheduleActivity;
import com.drabelix.wizard.HiConnectSetupCameraActivity;
import com.drabelix.wizard.NewSetupCameraActivity;
import com.drabelix.wizard.SelectSSIDActivity;
import com.drabelix.wizard.SetupSmartConnectionActivity;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

	/**
	 * The lists are static and public, and they outlive each activity instance until onDestroy
	 * clears them. Entries at the same index belong together, because addCamera appends to both
	 * lists at once.
	 */
	public static List<DeviceInfo> DeviceList = new ArrayList<DeviceInfo>();
	public static List<MyCamera> CameraList = new ArrayList<MyCamera>();
	public static int nShowMessageCount = 0;

	// In the order of R.array.main_screens and R.array.main_wizards.
	private static final Class<?>[] SCREENS = { SmcAboutDeviceActivity.class,
			SmcSecurityCodeSetting.class, SmcEventSettingActivity.class,
			SmcRecordSettingActivity.class, SmcSdSettingActivity.class,
			SmcVideoSettingActivity.class, PetFeedActivity.class,
			PetFeedDetailActivity.class, PetProfileActivity.class, PetScheduleActivity.class };
	/**
	 * Index 0 is the only wizard that receives the current Wi-Fi SSID.
	 */
	private static final Class<?>[] WIZARDS = { NewSetupCameraActivity.class,
			SetupSmartConnectionActivity.class, HiConnectSetupCameraActivity.class,
			SelectSSIDActivity.class };

	private BaseAdapter adapter = new BaseAdapter() {
		public int getCount() {
			return DeviceList.size();
		}

		public Object getItem(int position) {
			return DeviceList.get(position);
		}

		// The item id is the list position, not the DBID.
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused when the ListView passes one in; the two-line platform
			// layout is inflated only when there is none.
			if (convertView == null)
				convertView = getLayoutInflater().inflate(
						android.R.layout.simple_list_item_2, parent, false);
			DeviceInfo device = DeviceList.get(position);
			((TextView) convertView.findViewById(android.R.id.text1)).setText(device.NickName);
			((TextView) convertView.findViewById(android.R.id.text2)).setText(device.UID);
			return convertView;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		DatabaseManager databaseManager = new DatabaseManager(this);
		Cursor cursor = databaseManager.getDevices();
		// Columns are read by position in getDevices' order: 0 _id, 1 nickname, 2 uid, 3 view
		// account, 4 view password, 5 event notification, 6 channel.
		while (cursor.moveToNext()) {
			addCamera(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
					cursor.getString(3), cursor.getString(4), cursor.getInt(5), cursor.getInt(6));
		}
		// The cursor is closed before the manager, as getDevices requires.
		cursor.close();
		databaseManager.close();

		ListView lstDevices = (ListView) findViewById(R.id.lstDevices);
		lstDevices.setAdapter(adapter);
		lstDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(MainActivity.this)
						.setTitle(DeviceList.get(position).NickName)
						.setItems(R.array.main_screens, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The device is looked up at click time by the row position
								// captured when the row was tapped.
								DeviceInfo device = DeviceList.get(position);
								// which is the position in the menu, so SCREENS needs one entry
								// for every item of R.array.main_screens.
								Intent intent = new Intent(MainActivity.this, SCREENS[which]);
								intent.putExtra("dev_uuid", device.UUID);
								intent.putExtra("dev_uid", device.UID);
								startActivity(intent);
							}
						}).show();
			}
		});

		findViewById(R.id.btnAddCamera).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(MainActivity.this).setTitle(R.string.main_add_camera)
						.setItems(R.array.main_wizards, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(MainActivity.this, WIZARDS[which]);
								// Only the first wizard gets the connected SSID, passed as the
								// extra wifiSSID.
								if (which == 0)
									intent.putExtra("wifiSSID",
											SelectSSIDActivity.getConnectedSsid(MainActivity.this));
								// The wizard is started for a result, so a finished wizard lands
								// in onActivityResult with REQUEST_CODE_CAMERA_ADD.
								startActivityForResult(intent, Constants.REQUEST_CODE_CAMERA_ADD);
							}
						}).show();
			}
		});

		findViewById(R.id.btnAbout).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, AboutApp.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A nickname changed on SmcSecurityCodeSetting shows when that screen closes.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for the add-camera request is handled; a cancelled wizard adds
		// nothing.
		if (requestCode == Constants.REQUEST_CODE_CAMERA_ADD && resultCode == RESULT_OK) {
			// The extras use the database column names as keys, and db_id is the row that the
			// wizard stored.
			Bundle extras = data.getExtras();
			// The wizards store the camera with event notification 1.
			addCamera(extras.getLong("db_id"), extras.getString("dev_nickname"),
					extras.getString("dev_uid"), extras.getString("view_acc"),
					extras.getString("view_pwd"), 1, extras.getInt("camera_channel"));
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is unregistered first, so no callback reaches the camera while it is
		// stopped on channel 0 and disconnected.
		for (MyCamera camera : CameraList) {
			camera.unregisterIOTCListener(camera);
			camera.stop(0);
			camera.disconnect();
		}
		// The lists are static, so they must be emptied here. Without that, the next
		// MainActivity's onCreate would append every row again on top of the old entries.
		CameraList.clear();
		DeviceList.clear();
	}

	private void addCamera(long dbid, String nickName, String uid, String viewAccount,
			String viewPassword, int eventNotification, int channel) {
		// Each row gets a fresh MyCamera, whose random UUID is copied into the DeviceInfo to link
		// the two.
		MyCamera camera = new MyCamera();
		DeviceInfo device = new DeviceInfo(dbid, camera.getUUID(), nickName, uid, viewAccount,
				viewPassword, eventNotification, channel);

		camera.setPassword(viewPassword);
		// Connects by uid and starts channel 0 with the view account, then sends four requests on
		// channel 0. Incoming IO control messages reach MyCamera.receiveIOCtrlData, because the
		// camera is registered as its own listener.
		camera.connect(uid);
		camera.start(0, viewAccount, viewPassword);
		camera.sendIOCtrl(0, 816, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
		camera.sendIOCtrl(0, 808, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
		camera.sendIOCtrl(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
		camera.sendIOCtrl(0, 928, AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());

		// Both objects are appended only after the connection calls, which keeps their indexes
		// matching in the two lists.
		DeviceList.add(device);
		CameraList.add(camera);
	}

	/**
	 * Shows a one-button dialog; the button's listener is null, so pressing it just dismisses the
	 * dialog.
	 */
	public static void showAlert(Context context, CharSequence title, CharSequence message,
			CharSequence btnTitle) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(btnTitle, null).show();
	}
}

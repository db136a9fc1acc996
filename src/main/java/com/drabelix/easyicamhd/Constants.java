/*
 * Holds app-wide fixed values (limits, result codes, broadcast action strings, menu item ids,
 * request codes, preference keys and error texts) plus a few static helpers for sound settings.
 * The preference helpers open a SharedPreferences file named by the string getSoftwareVersion
 * returns, so values written by a setter are read back from that same file. Volume readings come
 * live from the music stream of AudioManager, while the setters only record values in preferences.
 */
package com.drabelix.easyicamhd;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;

public class Constants {
	
	public static final boolean	FORCE_CAMERA_LEARN = false;
	
	public static final boolean	FORCE_UPDATE_MICRON = false;
	
	public static final int LIVEVIEW_WATCHDOG_SECONDS = 10;
	
	public static final int RECONNECT_SECONDS = 10;
	
	public static final int MICRON_TRY_LIMIT = 3;
	
	public static final int LOCAL_CAMERA_SEARCH_COUNT = 3;
	
	public static final int B9_CAMERA_NUMBER = 4;
	
	public static final int B9_MAX_USER = 6;
	
	/**
	 * Result codes 1 to 3 are distinct, so a receiver can tell them apart by value alone.
	 */
	public static final int RESULT_RETRY = 1;
	
	public static final int RESULT_DELETE = 2;
	
	public static final int RESULT_ALREADY_EXIST = 3;
	
	/**
	 * Sensor selectors use the distinct values 0 to 2.
	 */
	public static final int SENSOR_ALL = 0;
	
	public static final int SENSOR_RELAY_ALL = 1;
	
	public static final int SENSOR_CAMERA = 2;
	
	public static final int SENSOR_MAX_LIMITS = 30;
	
	public static final int DEV_MAX_LIMITS = 10;
	
	public static final int RELAY_MAX_LIMITS = 4;
	
	public static final int TIME_MAX_LIMITS = 4;
	
	public static final int SENSOR_RESERVED_LIMITS = 300;
	
	public static final String BROADCAST_TOGGLE_ON = "GPIO_ON";
	
	public static final String BROADCAST_TOGGLE_OFF = "GPIO_OFF";
	
	public static final String BROADCAST_SENSUPDATE = "SENSUPDATE";
	
	public static final String BROADCAST_SENCONFIG = "SENCONFIG";
	
	public static final String BROADCAST_ICON = "ICON";
	
	public static final String BROADCAST_SET_BOUNDARY = "BROADCAST_SET_BOUNDARY";
	
	public static final String BROADCAST_MESSAGE = "CTALK_CLOUD_MESSAGE";
	
	/**
	 * Menu item ids 1 to 9 are unique but not declared in numeric order (REMOVE_CAM is 5,
	 * VIEW_EVENT is 3), so a new id must be checked against every one of them.
	 */
	public static final int CTX_MENU_ITEM_RECONNECT = 1;
	
	public static final int CTX_MENU_ITEM_EDIT_CAM = 2;
	
	public static final int CTX_MENU_ITEM_REMOVE_CAM = 5;
	
	public static final int CTX_MENU_ITEM_VIEW_EVENT = 3;
	
	public static final int CTX_MENU_ITEM_VIEW_SNAPSHOT = 4;
	
	public static final int CTX_MENU_ITEM_SETUP_USER1 = 6;
	
	public static final int CTX_MENU_ITEM_SETUP_USER2 = 7;
	
	public static final int CTX_MENU_ITEM_SETUP_USER3 = 8;
	
	public static final int CTX_MENU_ITEM_SETUP_USER4 = 9;
	
	/**
	 * Request codes 10 to 27 are each distinct, so a result can be matched to its request by value
	 * alone; they are not declared in numeric order (LOCALVIEW is 20, ICON_SETTING is 18), so
	 * check the whole list before adding one.
	 */
	public static final int REQUEST_CODE_CAMERA_ADD = 10;
	
	public static final int REQUEST_CODE_CAMERA_VIEW = 11;
	
	public static final int REQUEST_CODE_CAMERA_EDIT = 12;
	
	public static final int REQUEST_CODE_CAMERA_HISTORY = 13;
	
	public static final int REQUEST_CODE_WIFI_SETTING = 14;
	
	public static final int REQUEST_CODE_INTERNET_SETTING = 15;
	
	public static final int REQUEST_CODE_SENSOR_SETTING = 16;
	
	public static final int REQUEST_CODE_TIME_EVENT_SETTING = 17;
	
	public static final int REQUEST_CODE_CAMERA_LOCALVIEW = 20;
	
	public static final int REQUEST_CODE_ICON_SETTING = 18;

	public static final int REQUEST_ADVANCED_SETTING = 19;
	
	public static final int REQUEST_CODE_TIMEZONE_SETTING = 22;
	
	public static final int REQUEST_CODE_RECORD_SETTING = 21;
	
	public static final int REQUEST_CODE_AV_SETTING = 23;
	
	public static final int REQUEST_CODE_DEVICEINFO = 24;
	
	public static final int REQUEST_CODE_EVENT_SETTING = 25;
	
	public static final int REQUEST_CODE_RELAY_SCHEDULE = 26;
	
	public static final int REQUEST_CODE_RECORD_PLAYING = 27;
	
	public static final String CLOSE_MESSEGE_CHANNEL = "CLOSE_MESSEGE_CHANNEL";
	
	public static final String OPEN_MESSEGE_CHANNEL = "OPEN_MESSEGE_CHANNEL";
	
	public static final String PROFILE = "PROFILE";
	
	public static final String WIFI_SSID = "WIFI_SSID";
	
	public static final String WIFI_PASSWD = "WIFI_PASSWD";
	
	public static final String ANNOUNCE_VALUE = "ANNOUNCE_VALUE";
	
	public static final String PUSH_ID = "PUSH_ID";
	
	public static final String PUSH_NOTIFICATION = "PUSH_NOTIFICATION";
	
	public static final String PUSH_REFRESH_DATA = "PUSH_REFRESH_DATA";
	
	public static final String PUSH_TH_UPDATE = "PUSH_TH_UPDATE";
	
	public static final String LAST_PROFILE_INDEX = "LAST_PROFILE_INDEX";
	
	/**
	 * NO_NAME_PROFILE and NO_NAME_PROFILE_NAME hold the same text, so comparing against either
	 * gives the same result.
	 */
	public static final String NO_NAME_PROFILE = "NO NAME";
	
	public static final String PUSH_SETTING = "PUSH SETTING";
	
	public static final String NO_NAME_PROFILE_NAME = "NO NAME";
	
	public static final String UPDATE_CONFIG = "UPDATE_CONFIG";
	
	public static final String NOTI_CONFIG = "NOTI_CONFIG";
	
	public static final String DEVICE_OFFLINE = "DEVICE_OFFLINE";
	
	public static final String DEVICE_ONLINE = "DEVICE_ONLINE";
	
	public static final String DEVICE_SLEEP = "DEVICE_SLEEP";
	
	public static final String DEVICE_OVER_BINDING = "DEVICE_OVER_BINDING";
	
	public static final String ERROR_TIME_OUT = "Timed out";
	
	public static final String ERROR_CONNECT_SERVER = "Unable to communicate with server";
	
	public static final String ERROR_ACCOUNT = "Username or password error";
	
	public static final String ERROR_EMAIL_FORMAT = "Email format errror";
	
	/**
	 * These constants are only key names; the stored values live in whatever preferences are
	 * written under them.
	 */
	public static final String PREF_USERNAME = "PREFS_USERNAME";
	
	public static final String PREF_PASSWORD = "PREFS_PASSWORD";
	
	public static final String FW_URL = "http://firmware.example/";
	
	public static final String FW_INDEX = "fw.txt";
	
	public static final String LAST_MICRON_COMMAND = "LAST_MICRON_COMMAND";
	
	public static final int B9_MICRON_TIMEOUT = 10;
	
	public static final int	ADD_TIMESTAMP = 1;

	private static String packageName = "";
	
	/**
	 * Returns the package name from PackageInfo, or "na" if the lookup throws
	 * NameNotFoundException. The local variable shadows the static field, which this method leaves
	 * untouched. All preference helpers below pass this string as the SharedPreferences file name,
	 * so they share one file.
	 */
	public static String getSoftwareVersion(Context context) {
		String packageName = "na";
		try {
			PackageInfo info;
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			packageName = info.packageName;
		}
		catch (PackageManager.NameNotFoundException e) {
			packageName = "na";
		}
		return packageName;
	}
	
	/**
	 * Performs the same lookup but stores the result, or "na" on failure, in the static
	 * packageName field instead of returning it.
	 */
	public static void setSoftwareVersion(Context context) {
		try {
			PackageInfo info;
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			packageName = info.packageName;
		}
		catch (PackageManager.NameNotFoundException e) {
			packageName = "na";
		}
	}
	
	/**
	 * The maximum volume index of STREAM_MUSIC comes from AudioManager, not from preferences.
	 */
	public static int getMaxLevel(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(Constants.getSoftwareVersion(context), Context.MODE_PRIVATE);
    	AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Reads the current STREAM_MUSIC volume index live from AudioManager.
	 */
	public static int getSoundLevel(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(Constants.getSoftwareVersion(context), Context.MODE_PRIVATE);
    	AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Reads the current stream volume first, then writes level under "soundLevel" with a
	 * synchronous commit. The stream volume itself is not changed here. For example, with the
	 * stream at 7 and level 3, the method stores 3 and returns 7.
	 */
	public static int setSoundLevel(Context context, int level) {
		int oldLevel = getSoundLevel(context);
		SharedPreferences preferences = context.getSharedPreferences(Constants.getSoftwareVersion(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("soundLevel", level);
		editor.commit();
		
		return oldLevel;
	}
	
	/**
	 * Returns false when "soundMute" has never been written.
	 */
	public static boolean getSoundMute(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(Constants.getSoftwareVersion(context), Context.MODE_PRIVATE);
		return preferences.getBoolean("soundMute", false);
	}
	
	/**
	 * The previous flag is read before the write, so the return value is the old state. For
	 * example, calling with true after a fresh install returns false.
	 */
	public static boolean setSoundMute(Context context, boolean mute) {
		boolean oldMute = getSoundMute(context);
		SharedPreferences preferences = context.getSharedPreferences(Constants.getSoftwareVersion(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("soundMute", mute);
		editor.commit();
		
		return oldMute;
	}
}

/*
 * Holds one camera's saved settings in memory. DBID is its row id in the device table, and UUID is
 * the id of the MyCamera created for it; screens receive that UUID as dev_uuid.
 */
package com.drabelix.easyicamhd;

public class DeviceInfo {

	public long DBID;
	public String UUID;
	public String NickName;
	public String UID;
	public String View_Account;
	public String View_Password;
	public int EventNotification;
	public int ChannelIndex;

	public DeviceInfo(long dbid, String uuid, String nickName, String uid,
			String viewAccount, String viewPassword, int eventNotification,
			int channelIndex) {
		DBID = dbid;
		UUID = uuid;
		NickName = nickName;
		UID = uid;
		View_Account = viewAccount;
		View_Password = viewPassword;
		EventNotification = eventNotification;
		ChannelIndex = channelIndex;
	}
}

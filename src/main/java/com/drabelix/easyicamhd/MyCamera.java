/*
 * Extends the library Camera with a random UUID, a stored password and a record of which channels
 * report a pet feeder. The constructor registers the object as its own listener. Of the callbacks,
 * only receiveIOCtrlData acts: it updates mPetChannels, which getPetSupport reads. The other
 * callbacks ignore their events.
 */
package com.drabelix.easyicamhd;

import android.graphics.Bitmap;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Registers itself as a listener, so it learns from each 817 reply whether the channel has a pet
 * feeder (a non-zero pet version at offset 80).
 */
public class MyCamera extends Camera implements IRegisterIOTCListener {

	private final String mUUID = UUID.randomUUID().toString();
	/**
	 * The set is synchronized because it is written from the listener callback and read through
	 * getPetSupport.
	 */
	private final Set<Integer> mPetChannels = Collections.synchronizedSet(new HashSet<Integer>());
	private String mPassword;

	public MyCamera() {
		registerIOTCListener(this);
	}

	public String getUUID() {
		return mUUID;
	}

	public boolean getPetSupport(int channel) {
		return mPetChannels.contains(channel);
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	@Override
	public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int sessionChannel, long bitRate, int frameRate,
			int onlineNm, int frameCount, int incompleteFrameCount, int extraInfo) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType,
			byte[] data) {
		// Replies shorter than 84 bytes are skipped, because the little-endian int at offset 80
		// needs bytes 80 to 83.
		if (avIOCtrlMsgType == 817 && data != null && data.length >= 84) {
			if (Packet.byteArrayToInt_Little(data, 80) != 0) {
				mPetChannels.add(sessionChannel);
			} else {
				// A zero value removes the channel, so a later reply can clear support that an
				// earlier reply reported.
				mPetChannels.remove(sessionChannel);
			}
		}
	}
}

/*
 * Reads the saved server list index from private preferences named by
 * Constants.getSoftwareVersion, returning 0 when none is stored.
 */
package com.drabelix.easyicamhd;

import android.content.Context;

public class AppPreference {

	public static int readServerListIndex(Context context) {
		return context.getSharedPreferences(Constants.getSoftwareVersion(context),
				Context.MODE_PRIVATE).getInt("server_list_index", 0);
	}
}

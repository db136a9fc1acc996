/*
 * Holds one LAN search result as fixed-size byte buffers plus a port.
 */
package com.p2p.pppp_api;

public class st_LanSearchInfo {

	public  byte []  UID			= new byte[21];	//id
	public  byte []	IP				= new byte[21];	//ip
	public  byte []	DeviceTag		= new byte[32];	
	public 	int port				= 0;			//port
}

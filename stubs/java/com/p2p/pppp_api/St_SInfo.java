// Stand-in for the P2P SDK's St_SInfo: what PPPP_APIs.IOTC_Session_Check tells about an open session.
package com.p2p.pppp_api;

public class St_SInfo {

    public byte Mode;                         // 2 = LAN
    public byte[] UID = new byte[21];
    public byte[] RemoteIP = new byte[17];
}

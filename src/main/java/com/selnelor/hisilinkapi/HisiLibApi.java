/*
 * Declares static native calls into the HisiLink library, which the static block loads when the
 * class is first initialized. setNetworkInfo passes mode, auth, encryption, timeout, network name,
 * password and an id string to that library.
 */
package com.selnelor.hisilinkapi;

public class HisiLibApi
{
    //连接热点 调用
    public static native int setNetworkInfo(int mode,
                                            int authmode,
                                            int encryp_type,
                                            int timeout,
                                            String SSID,
                                            String PWD,
                                            String uuid);

    //取消连接 调用
    public static native int stopMulticast();

	//加载 lib库
    static {

        // A load failure is only printed, so the class still initializes, but each native call
        // then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("HisiLink");
            System.out.println("loadLibrary libHisiLink lib");
        }catch(UnsatisfiedLinkError e){
            System.out.println("loadLibrary libHisiLink lib," + e.getMessage());
            
        }
    }
    
    public  native static byte[] getMessageToSend();
    public native static int startMulticast();
    public native static String getPassword(String ssid);
}

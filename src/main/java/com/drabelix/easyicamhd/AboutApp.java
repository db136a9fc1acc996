/*
 * Shows an About screen with the app's version name and code, a native AV API version decoded into
 * dotted form, and a stored push token. Two text views each bump a static tap counter on
 * MainActivity that other screens also share, and from ten taps on they show an "Engineer Mode"
 * toast. The counter is checked for revealing the token only at creation, so the token view and
 * clipboard copy appear the next time this screen opens. The back button plays its animation and
 * then closes the screen.
 */
package com.drabelix.easyicamhd;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.p2p.pppp_api.PPPP_APIs;
import com.drabelix.widget.BubbleButton;

public class AboutApp extends Activity
{

    private BubbleButton imgBtnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_app);

        // These stay empty and zero if the package lookup fails, so the version label then reads
        // "-0".
        String version = "";
        int build     = 0;

        try {
            version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            build = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ne) {

        }
        // uuid
        String strUUID = "";
        SharedPreferences settings = getSharedPreferences(Constants.getSoftwareVersion(this), Context.MODE_PRIVATE);
        strUUID = settings.getString("udid", "");
        try {
            build = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("About", "get build fail");
        }

        // The push token read here replaces the value taken from the "udid" setting, and an absent
        // token yields an empty string.
        strUUID = getPushTokenSent();

        TextView txtVersion = (TextView)findViewById(R.id.txtVersion);
        txtVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter is static and is not reset here, so taps from earlier visits count
                // too, and the toast repeats on every tap from the tenth on.
                MainActivity.nShowMessageCount++;
                if (MainActivity.nShowMessageCount >= 10) {
                    Toast.makeText(AboutApp.this, "Engineer Mode", Toast.LENGTH_SHORT).show();
                }
            }
        });
        TextView txtIOTCAPIs = (TextView)findViewById(R.id.txtIOTCAPIs);
        TextView txtAVAPIs = (TextView)findViewById(R.id.txtAVAPIs);
        TextView txtLogo = (TextView)findViewById(R.id.txtLogo);
        ImageView imageLogo = (ImageView)findViewById(R.id.imageLogo);
        txtLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.nShowMessageCount++;
                if (MainActivity.nShowMessageCount >= 10) {
                    Toast.makeText(AboutApp.this, "Engineer Mode", Toast.LENGTH_SHORT).show();
                }
            }
        });

        imgBtnBack = (BubbleButton) findViewById(R.id.imgBtnBack);
        imgBtnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                imgBtnBack.setAnimationAttribute(1.0, 0.2, 5.0) ;
                imgBtnBack.doAnimation(v);

                finish();
            }
        });

        // Joins name and code with a dash, so "1.2" and 15 give "1.2-15".
        txtVersion.setText(version + "-" + build);
        txtIOTCAPIs.setText(getIOTCAPis());
        txtAVAPIs.setText(getAVAPis());

        TextView txtMobileUUID = (TextView)findViewById(R.id.txtMobileUUID);
        txtMobileUUID.setText(strUUID);

        TextView textView = (TextView) findViewById(R.id.iotapiStr);

        textView = (TextView) findViewById(R.id.avapiStr);

        // The token view is hidden by default, and it is shown and copied to the clipboard only
        // when the tap counter had already reached ten before this screen was created.
        txtMobileUUID.setVisibility(View.GONE);


        if (MainActivity.nShowMessageCount >= 10) {
            txtMobileUUID.setVisibility(View.VISIBLE);
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("label", strUUID));
        }
    }

    /**
     * Returns the "fcm.token" entry from the "push_token" preferences, or an empty string when it
     * was never stored.
     */
    private String getPushTokenSent() {
        SharedPreferences regSP = getApplicationContext().getSharedPreferences("push_token", Context.MODE_PRIVATE);
        return regSP.getString("fcm.token", "");
    }

    private String getIOTCAPis()
    {
        return "";
    }

    private String getAVAPis()
    {
        byte[] byteA = new byte[4];
        int nVer = PPPP_APIs.avGetAVApiVer();

        StringBuffer sbBuff = new StringBuffer();

        byteA[0] = (byte)(nVer>>>24);
        byteA[1] = (byte)(nVer>>>16);
        byteA[2] = (byte)(nVer>>>8);
        byteA[3] = (byte)(nVer>>>0);

        sbBuff.append(byteA[0] & 0xff).append('.');
        sbBuff.append(byteA[1] & 0xff).append('.');
        sbBuff.append(byteA[2] & 0xff).append('.');
        sbBuff.append(byteA[3] & 0xff);

        return sbBuff.toString();
    }
}

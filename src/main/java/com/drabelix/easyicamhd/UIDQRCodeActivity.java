/*
 * Shows the device UID from the dev_uid extra as a QR code image. onCreate wires the back button
 * to play its animation and close the screen, then encodes the UID with ZXing into a square
 * black-and-white bitmap and places it in the image view.
 */
package com.drabelix.easyicamhd;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.drabelix.utility.DlgWaitSetAdv;
import com.drabelix.utility.OnlineUdpReciever;
import com.drabelix.widget.BubbleButton;

import java.util.Timer;

public class UIDQRCodeActivity extends AppCompatActivity {

    private Bitmap bitmap;
    private ImageView qrCodeImageView;
    private String EditTextValue ;
    /**
     * Requested side length in pixels for both dimensions; TextToImageEncode also uses it as the
     * row stride.
     */
    public static final int QRcodeWidth = 500 ;
    private Thread thread;

    private BubbleButton imgBtnBack = null;
    private Button button;
    private AlertDialog alertDialog = null;
    private AlertDialog wifiAlertDialog = null;
    private ImageButton btnShowPassword = null;
    private EditText editNetwork;
    private EditText editPassword;
    private DlgWaitSetAdv dialogScanning;

    private static final String TAG = "QRCodeActivity";
    private Timer multicastTimer = null;
    private static final int TIMER_MULTICAST_TIMEOUT = 120 * 1000;
    private OnlineUdpReciever onlineUdpReciever = null;

    private static final int SHOW_QRCODE = 2;
    private static final int GENERATE_QRCODE = 1;
    private static final int MSG_ONLINE_RECEIVED = 4;
    private static final int MSG_MULTICAST_TIMEOUT = 3;
    private String onlineMessage = null;

    private String UID = "";
    private String Password = "";

    private boolean bQRCodeGenerated = false;
    private boolean bComplete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uid_qrcode);

        Intent intent = getIntent();
        Bundle bundleExtras = intent.getExtras();
        // Requires a dev_uid extra, and the string is encoded exactly as given.
        String uid = bundleExtras.getString("dev_uid");

        imgBtnBack = (BubbleButton)findViewById(R.id.imgBtnBack);
        imgBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgBtnBack.setAnimationAttribute(1.0, 0.2, 5.0);
                imgBtnBack.doAnimation(v);

                UIDQRCodeActivity.this.finish();
            }
        });

        qrCodeImageView = (ImageView)findViewById(R.id.qrCodeImageView);
        button = (Button)findViewById(R.id.btnNext);

        // Encode the UID as a QR code and show it
        try {
            bitmap = TextToImageEncode(uid);
            qrCodeImageView.setImageBitmap(bitmap);

        } catch (WriterException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onResume() {
        super.onResume();

    }


    /**
     * Asks ZXing for a QR matrix of QRcodeWidth by QRcodeWidth with no hints, copies it module by
     * module into an int pixel buffer, and wraps that buffer in a Bitmap. Returns null when the
     * encoder rejects its arguments with IllegalArgumentException, and passes WriterException up
     * to the caller.
     */
    Bitmap TextToImageEncode(String Value) throws WriterException {
        BitMatrix bitMatrix;
        try {
            bitMatrix = new MultiFormatWriter().encode(
                    Value,
                    BarcodeFormat.QR_CODE,
                    QRcodeWidth, QRcodeWidth, null
            );

        } catch (IllegalArgumentException e) {

            return null;
        }
        int bitMatrixWidth = bitMatrix.getWidth();

        int bitMatrixHeight = bitMatrix.getHeight();

        // Row-major buffer, so pixel (x, y) sits at y * width + x. For a 500 by 500 matrix that is
        // 250,000 ints.
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

        for (int y = 0; y < bitMatrixHeight; y++) {
            int offset = y * bitMatrixWidth;

            for (int x = 0; x < bitMatrixWidth; x++) {

                // Set modules get the black color resource and unset ones get white, giving a dark
                // code on a light background.
                pixels[offset + x] = bitMatrix.get(x, y) ?
                        getResources().getColor(R.color.black):getResources().getColor(R.color.white);
            }
        }
        // ARGB_4444 uses two bytes per pixel, which is enough for a two-color image.
        Bitmap qrBitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444);

        // The stride has to equal the buffer's row length, bitMatrixWidth. That holds when the
        // matrix comes back at the requested 500 pixels wide.
        qrBitmap.setPixels(pixels, 0, QRcodeWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return qrBitmap;
    }

}

/*
 * Tests the device info screen, which is menu entry 0. The first test checks that the upgrade
 * button stays hidden when nShowMessageCount is 9 and shows when it is 10. It also checks the UID
 * and version texts, that tapping upgrade is followed by a 1563 reply and an https OTA address
 * stored for the UID, and that the QR button starts UIDQRCodeActivity with the UID. The second
 * test decodes the QR bitmap with ZXing and expects the UID back.
 */
package com.drabelix.easyicamhd;

import static com.drabelix.easyicamhd.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.tutk.IOTC.Camera;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraInfoTest {

    private static final String UID = "INFOTESTCAM000000001";

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCamerasVersionsAndInEngineerModeSendsThePetOta() throws Exception {
        MainActivity main = startMain("Door", UID).get();
        MyCamera camera = MainActivity.CameraList.get(0);
        // The test waits until getPetSupport(0) turns true, so the info screen opens with pet
        // support already known.
        waitFor(() -> camera.getPetSupport(0));
        // This is one below the 10 used further down, and at 9 the upgrade button must stay
        // hidden.
        MainActivity.nShowMessageCount = 9;
        SmcAboutDeviceActivity about = openScreen(main, 0, 0, SmcAboutDeviceActivity.class);
        assertEquals(View.GONE, about.findViewById(R.id.btnPetUpgrade).getVisibility());

        MainActivity.nShowMessageCount = 10;
        SmcAboutDeviceActivity info = openScreen(main, 0, 0, SmcAboutDeviceActivity.class);
        // The versions arrive in camera replies after the screen opens, so the test polls until
        // the text fills in.
        waitFor(() -> text(info, R.id.textCamVersion).length() > 0);
        assertEquals(UID, text(info, R.id.textUID));
        assertEquals("2.1.0", text(info, R.id.textCamVersion));
        assertEquals("1.0.2.3", text(info, R.id.textMCUVersion));
        assertEquals("105", text(info, R.id.textPetVersion));
        assertEquals(View.VISIBLE, info.findViewById(R.id.layerPetVersion).getVisibility());

        List<Integer> replies = new CopyOnWriteArrayList<>();
        // A fresh MyCamera is used only as a listener that records each reply type; a
        // CopyOnWriteArrayList lets the listener add entries while waitFor's condition reads them.
        camera.registerIOTCListener(new MyCamera() {
            @Override
            public void receiveIOCtrlData(Camera c, int channel, int type, byte[] data) {
                replies.add(type);
            }
        });
        View ota = info.findViewById(R.id.btnPetUpgrade);
        assertEquals(View.VISIBLE, ota.getVisibility());
        ota.performClick();
        waitFor(() -> replies.contains(1563));
        // The OTA address ends up in mOtaUrl of the object that CameraDevice.get returns for this
        // UID; the method and field are not public, so reflection reads them.
        Method device = Class.forName("com.tutk.IOTC.CameraDevice").getDeclaredMethod("get", String.class);
        device.setAccessible(true);
        Field url = device.getReturnType().getDeclaredField("mOtaUrl");
        url.setAccessible(true);
        assertTrue(((String) url.get(device.invoke(null, UID))).startsWith("https://"));

        info.findViewById(R.id.btnQRCode).performClick();
        Intent qr = shadowOf(info).getNextStartedActivity();
        assertEquals(UIDQRCodeActivity.class.getName(), qr.getComponent().getClassName());
        assertEquals(UID, qr.getStringExtra("dev_uid"));
    }

    @Test
    public void theQRCodeReadsBackAsTheUID() throws Exception {
        MainActivity main = startMain("Door", "QRCODETESTCAM0000001").get();
        SmcAboutDeviceActivity about = openScreen(main, 0, 0, SmcAboutDeviceActivity.class);
        about.findViewById(R.id.btnQRCode).performClick();
        UIDQRCodeActivity qr = Robolectric.buildActivity(UIDQRCodeActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        Bitmap b = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrCodeImageView)).getDrawable()).getBitmap();
        int w = b.getWidth(), h = b.getHeight();
        // The pixels are copied in ARGB row order with stride w, which is the layout
        // RGBLuminanceSource expects.
        int[] pixels = new int[w * h];
        b.getPixels(pixels, 0, w, 0, 0, w, h);
        // HybridBinarizer turns the luminance into black and white; decode throws
        // NotFoundException if it finds no code, which fails the test.
        assertEquals("QRCODETESTCAM0000001", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText());
    }
}

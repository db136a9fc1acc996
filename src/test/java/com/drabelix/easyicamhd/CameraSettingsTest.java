/*
 * Tests the settings screens at menu entries 2 to 5 (events, recording, SD card and video). Each
 * test opens a screen, waits for the camera's first reply to fill it in, changes settings, lets
 * replies settle, then reopens the screen and checks that the stored values show. Button states
 * are compared by the drawable resource each background was created from. One test hands SD
 * replies in directly, and the last checks that OK finishes every screen with RESULT_OK and that
 * finished or destroyed screens no longer listen.
 */
package com.drabelix.easyicamhd;

import static com.drabelix.easyicamhd.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tutk.IOTC.IRegisterIOTCListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {

    /**
     * Each test sets this before calling open, and open always targets camera 0 in its list.
     */
    private MainActivity main;

    private <T extends Activity> T open(int screen, Class<T> type) throws Exception {
        return openScreen(main, 0, screen, type);
    }

    private static boolean shows(Activity a, int view, int drawable) {
        // getCreatedFromResId gives the drawable resource a background was loaded from, so states
        // are compared by resource id rather than by pixels.
        return shadowOf(a.findViewById(view).getBackground()).getCreatedFromResId() == drawable;
    }

    private static void click(Activity a, int view) {
        a.findViewById(view).performClick();
    }

    private static String text(Activity a) {
        return ((TextView) a.findViewById(R.id.textTotalAvailable)).getText().toString();
    }

    private static void format(Activity sd, int button) {
        click(sd, R.id.btnFormatSDCard);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void alertSettingsAreStoredAndShownOnReopening() throws Exception {
        main = startMain("Door", "EVTTESTCAM0000000001").get();
        SmcEventSettingActivity s = open(2, SmcEventSettingActivity.class);
        // Motion detection starts on, so one tap turns it off, and the reopened screen shows it
        // off.
        waitFor(() -> shows(s, R.id.btnMotionDetection, R.drawable.on_01));
        click(s, R.id.btnMotionDetection);
        click(s, R.id.btnMDSec30);
        click(s, R.id.btnLBAPercent30);
        SeekBar bar = s.findViewById(R.id.seekBarMotionDetectionLevel);
        bar.setProgress(70);
        // setProgress does not fire onStopTrackingTouch, so the test calls it itself to end the
        // drag the way a finger does.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // Settling before reopening gives the changed settings time to reach the camera and its
        // replies time to be handled.
        settle();

        // A new instance reads the values back from the camera, so the asserts below check what
        // was stored, not what the old screen kept.
        SmcEventSettingActivity r = open(2, SmcEventSettingActivity.class);
        SeekBar level = r.findViewById(R.id.seekBarMotionDetectionLevel);
        waitFor(() -> level.getProgress() == 70);
        assertTrue(shows(r, R.id.btnMotionDetection, R.drawable.off_01));
        assertTrue(shows(r, R.id.btnMDSec30, R.drawable.sec30_01_02));
        assertTrue(shows(r, R.id.btnMDSec10, R.drawable.sec10_01_01));
        assertTrue(shows(r, R.id.btnLBAPercent30, R.drawable.percentage30_02));
        assertTrue(shows(r, R.id.btnLowBatteryAlert, R.drawable.on_01));
    }

    @Test
    public void recordSettingsAreStoredAndShownOnReopening() throws Exception {
        main = startMain("Door", "RECTESTCAM0000000001").get();
        SmcRecordSettingActivity s = open(3, SmcRecordSettingActivity.class);
        // Recording starts in 24-hour mode; after motion mode is picked, the reopened screen shows
        // the motion layer and hides the 24-hour one.
        waitFor(() -> s.findViewById(R.id.layer24Record).getVisibility() == View.VISIBLE);
        click(s, R.id.btnRQFullHD);
        click(s, R.id.btnRMMotion);
        click(s, R.id.btnMRI5min);
        settle();

        SmcRecordSettingActivity r = open(3, SmcRecordSettingActivity.class);
        waitFor(() -> shows(r, R.id.btnRQFullHD, R.drawable.smc_button_fill_bolder));
        assertTrue(shows(r, R.id.btnRQAuto, R.drawable.smc_button_bolder));
        assertTrue(shows(r, R.id.btnRMMotion, R.drawable.remove01_02));
        assertTrue(shows(r, R.id.btnMRI5min, R.drawable.sec60_02));
        assertEquals(View.VISIBLE, r.findViewById(R.id.layerMotionRecord).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.layer24Record).getVisibility());
    }

    @Test
    public void sdOverwriteIsStoredAndFormatNeedsConfirming() throws Exception {
        main = startMain("Door", "SDCTESTCAM0000000001").get();
        SmcSdSettingActivity s = open(4, SmcSdSettingActivity.class);
        // The camera reports 30 GB total with 25 GB free; after a confirmed format, the free space
        // equals the total.
        waitFor(() -> text(s).equals("Total: 30 GB, free: 25 GB"));
        assertTrue(shows(s, R.id.btnOverwrite, R.drawable.on_01));
        click(s, R.id.btnOverwrite);
        // Cancelling the format leaves the card as it was, so the reopened screen still shows 25
        // GB free.
        format(s, DialogInterface.BUTTON_NEGATIVE);
        settle();

        SmcSdSettingActivity r = open(4, SmcSdSettingActivity.class);
        waitFor(() -> text(r).equals("Total: 30 GB, free: 25 GB"));
        assertTrue(shows(r, R.id.btnOverwrite, R.drawable.off_01));
        format(r, DialogInterface.BUTTON_POSITIVE);
        settle();

        SmcSdSettingActivity f = open(4, SmcSdSettingActivity.class);
        waitFor(() -> text(f).equals("Total: 30 GB, free: 30 GB"));
    }

    @Test
    public void videoModeAndNightVisionAreStoredAndShownOnReopening() throws Exception {
        main = startMain("Door", "VIDTESTCAM0000000001").get();
        SmcVideoSettingActivity s = open(5, SmcVideoSettingActivity.class);
        waitFor(() -> shows(s, R.id.btnNormal, R.drawable.normal01_02));
        click(s, R.id.btnMirror);
        click(s, R.id.btnOff);
        settle();

        SmcVideoSettingActivity r = open(5, SmcVideoSettingActivity.class);
        waitFor(() -> shows(r, R.id.btnMirror, R.drawable.mirror01_02));
        assertTrue(shows(r, R.id.btnNormal, R.drawable.normal01_01));
        assertTrue(shows(r, R.id.btnOff, R.drawable.smc_button_fill_bolder));
        assertTrue(shows(r, R.id.btnAlways, R.drawable.smc_button_bolder));
    }

    @Test
    public void sdReplyRulesOtherCameraIgnoredNonzeroIsOnSizesRounded() throws Exception {
        main = startMain("Door", "SDRTESTCAM0000000001", "Yard", "SDRTESTCAM0000000002").get();
        SmcSdSettingActivity s = open(4, SmcSdSettingActivity.class);
        waitFor(() -> text(s).equals("Total: 30 GB, free: 25 GB"));
        // This reply is attributed to the second camera, so it must change nothing, even though
        // its sizes differ and its overwrite value is 0.
        s.receiveIOCtrlData(MainActivity.CameraList.get(1), 0, 903, ints(0, 7499, 7500));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Total: 30 GB, free: 25 GB", text(s));
        assertTrue(shows(s, R.id.btnOverwrite, R.drawable.on_01));

        // Reply 903 holds three ints: a first int of 0 shows overwrite off, and the expected text
        // shows 7499 as 7 and 7500 as 8, so sizes are rounded to the nearest whole number rather
        // than cut.
        s.receiveIOCtrlData(MainActivity.CameraList.get(0), 0, 903, ints(0, 7499, 7500));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Total: 7 GB, free: 8 GB", text(s));
        assertTrue(shows(s, R.id.btnOverwrite, R.drawable.off_01));
        // Reply 905 with -1 turns overwrite back on, because any nonzero first int counts as on.
        s.receiveIOCtrlData(MainActivity.CameraList.get(0), 0, 905, ints(-1, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(s, R.id.btnOverwrite, R.drawable.on_01));
    }

    @Test
    public void okClosesEachScreenAndAClosedOrDestroyedScreenNoLongerListens() throws Exception {
        main = startMain("Door", "OKBTESTCAM0000000001").get();
        MyCamera camera = MainActivity.CameraList.get(0);
        // The null fills index 1 so that list indexes match menu entries; entry 1 is the security
        // screen, tested elsewhere.
        List<Class<? extends Activity>> screens = Arrays.asList(SmcAboutDeviceActivity.class, null,
                SmcEventSettingActivity.class, SmcRecordSettingActivity.class, SmcSdSettingActivity.class,
                SmcVideoSettingActivity.class);
        for (int screen : new int[] {0, 2, 3, 4, 5}) {
            Activity s = open(screen, screens.get(screen));
            click(s, R.id.btnOK);
            assertTrue(s.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
            // The false return shows the finished screen had already unregistered itself, so a
            // second removal finds nothing.
            assertFalse(camera.unregisterIOTCListener((IRegisterIOTCListener) s));

            // A second instance is destroyed without finish, as happens on rotation, to check that
            // destruction alone also unregisters it.
            ActivityController<? extends Activity> rotated = Robolectric.buildActivity(screens.get(screen),
                    openFromList(main, 0, screen)).setup();
            rotated.destroy();
            assertFalse(camera.unregisterIOTCListener((IRegisterIOTCListener) rotated.get()));
        }
    }

    private static byte[] ints(int... v) {
        // Each int takes four little-endian bytes, so ints(0, 7499, 7500) gives 12 bytes.
        ByteBuffer b = ByteBuffer.allocate(4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int i : v) {
            b.putInt(i);
        }
        return b.array();
    }
}

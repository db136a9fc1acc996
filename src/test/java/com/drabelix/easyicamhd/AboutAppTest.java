/*
 * Opens the about screen through the main screen's about button. It checks the app version text,
 * and checks that the AV API version is shown as four dot-separated bytes. It then checks that the
 * first nine taps on the version text show no toast and the tenth shows "Engineer Mode".
 */
package com.drabelix.easyicamhd;

import static com.drabelix.easyicamhd.AppTestSupport.startMain;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.p2p.pppp_api.PPPP_APIs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutAppTest {

    @Test
    public void showsTheVersionsAndTheTenthTapTurnsOnEngineerMode() {
        MainActivity main = startMain().get();
        main.findViewById(R.id.btnAbout).performClick();
        // The about screen is built from the intent MainActivity actually started, so the button's
        // launch path is tested too.
        AboutApp about = Robolectric.buildActivity(AboutApp.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextView version = about.findViewById(R.id.txtVersion);
        assertEquals("1.0-1", version.getText().toString());
        int v = PPPP_APIs.avGetAVApiVer();
        assertEquals((v >>> 24) + "." + (v >> 16 & 255) + "." + (v >> 8 & 255) + "." + (v & 255),
                ((TextView) about.findViewById(R.id.txtAVAPIs)).getText().toString());
        for (int i = 0; i < 9; i++) {
            version.performClick();
        }
        // This check comes after nine taps, so a toast on any earlier tap fails the test here.
        assertEquals(0, ShadowToast.shownToastCount());
        version.performClick();
        assertTrue(ShadowToast.showedToast("Engineer Mode"));
    }
}

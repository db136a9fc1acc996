/*
 * Tests the main list. The first test checks that saved cameras are listed in order and that a
 * menu pick opens a screen whose intent carries the UID and UUID of the tapped camera, not the
 * first one. The second test checks that a wizard result with RESULT_CANCELED adds nothing. It
 * also checks that RESULT_OK with the same data adds a row and a camera that goes on to report pet
 * support.
 */
package com.drabelix.easyicamhd;

import static com.drabelix.easyicamhd.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheSavedCamerasAndOpensAScreenOnTheRightOne() throws Exception {
        MainActivity main = startMain("Door", "MAINTESTCAM000000001", "Garden", "MAINTESTCAM000000002").get();
        ListView list = main.findViewById(R.id.lstDevices);
        assertEquals(2, list.getAdapter().getCount());
        // getView for position 1 builds the second row, whose text1 should hold the second saved
        // nickname, "Garden".
        assertEquals("Garden", ((TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1)).getText().toString());

        SmcAboutDeviceActivity about = openScreen(main, 1, 0, SmcAboutDeviceActivity.class);
        // Waiting for the version lets the screen's exchange with camera 1 finish before the
        // intent is checked.
        waitFor(() -> ((TextView) about.findViewById(R.id.textCamVersion)).getText().length() > 0);
        Intent intent = about.getIntent();
        assertEquals("MAINTESTCAM000000002", intent.getStringExtra("dev_uid"));
        assertEquals(MainActivity.DeviceList.get(1).UUID, intent.getStringExtra("dev_uuid"));
    }

    @Test
    public void aWizardsResultAddsTheCameraConnectedAnotherResultAddsNothing() throws Exception {
        MainActivity main = startMain("Door", "MAINTESTCAM000000003").get();
        main.findViewById(R.id.btnAddCamera).performClick();
        // Item 2 of the add-camera menu starts the wizard for a result, and its intent is needed
        // to route the result back.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        Intent wizard = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent data = new Intent().putExtra("db_id", 7L).putExtra("dev_nickname", "Porch")
                .putExtra("dev_uid", "MAINTESTCAM000000004").putExtra("view_acc", "admin")
                .putExtra("view_pwd", "pw").putExtra("camera_channel", 0);
        // A cancelled result that still carries complete data must add nothing, so the list keeps
        // its single row.
        shadowOf(main).receiveResult(wizard, Activity.RESULT_CANCELED, data);
        ListView list = main.findViewById(R.id.lstDevices);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(main).receiveResult(wizard, Activity.RESULT_OK, data);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Porch", ((TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("MAINTESTCAM000000004", MainActivity.CameraList.get(1).getUID());
        // The added camera, at index 1, is expected to connect by itself and report pet support.
        waitFor(() -> MainActivity.CameraList.get(1).getPetSupport(0));
    }
}

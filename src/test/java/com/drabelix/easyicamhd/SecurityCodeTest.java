/*
 * Tests the security code screen, which is menu entry 1. An empty nickname gives an alert, and a
 * wrong old password, mismatched new passwords or a new password equal to the old each give a
 * toast; none of these changes the saved row. A new name with empty password fields saves only the
 * name. A valid change saves both, and the camera gets a new session id. Cancel then closes the
 * screen, and MainActivity lists the new name once it resumes.
 */
package com.drabelix.easyicamhd;

import static com.drabelix.easyicamhd.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SecurityCodeTest {

    private static final String UID = "SECUTESTCAM000000001";

    /** The saved row: nickname, UID, view password. */
    private static String row() {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        Cursor c = db.getDevices();
        // Only one camera is saved in this test, so the first row is that camera.
        c.moveToFirst();
        String row = c.getString(1) + "," + c.getString(2) + "," + c.getString(4);
        c.close();
        db.close();
        return row;
    }

    private static void submit(SmcSecurityCodeSetting s, String... values) throws Exception {
        // The values are taken in the order of these ids: nickname, old password, new password,
        // confirm password.
        int[] ids = {R.id.edtNickName, R.id.edtOldPassword, R.id.edtNewPassword, R.id.edtConfirmPassword};
        for (int i = 0; i < 4; i++) {
            ((EditText) s.findViewById(ids[i])).setText(values[i]);
        }
        s.findViewById(R.id.btnOK).performClick();
        // Settling lets any reply, toast or dialog be handled before the caller's asserts.
        settle();
    }

    @Test
    public void refusesMistakesAndOtherwiseStoresTheNewNameAndPasswordAndReconnects() throws Exception {
        ActivityController<MainActivity> controller = startMain("Door", UID);
        MainActivity main = controller.get();
        SmcSecurityCodeSetting s = openScreen(main, 0, 1, SmcSecurityCodeSetting.class);
        // Main is paused as it would be under the screen, so that resuming it later can make it
        // refresh its list.
        controller.pause();

        submit(s, "", "12345678", "abcdefgh", "abcdefgh");
        assertEquals(s.getString(R.string.tips_camera_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        submit(s, "Porch", "wrong", "abcdefgh", "abcdefgh");
        assertEquals(s.getString(R.string.tips_old_password_is_wrong), ShadowToast.getTextOfLatestToast());
        submit(s, "Porch", "12345678", "abcdefgh", "abcdefgX");
        assertEquals(s.getString(R.string.tips_new_passwords_do_not_match), ShadowToast.getTextOfLatestToast());
        submit(s, "Porch", "12345678", "12345678", "12345678");
        assertEquals(s.getString(R.string.OldNewPasswordSame), ShadowToast.getTextOfLatestToast());
        // After the four refusals, the database row and DeviceList both still hold the original
        // name and password.
        assertEquals("Door," + UID + ",12345678", row());
        assertEquals("Door", MainActivity.DeviceList.get(0).NickName);
        // With the right old password and empty new fields, only the name changes and the password
        // is kept.
        submit(s, "Gate", "12345678", "", "");
        assertEquals("Gate," + UID + ",12345678", row());

        MyCamera camera = MainActivity.CameraList.get(0);
        // A change in the session id from this value shows that the camera reconnected with the
        // new password.
        int session = camera.getMSID();
        submit(s, "Porch", "12345678", "abcdefgh", "abcdefgh");
        waitFor(() -> camera.getMSID() != session);
        assertEquals(s.getString(R.string.tips_edit_camera_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("Porch," + UID + ",abcdefgh", row());

        s.findViewById(R.id.btnCancel).performClick();
        assertTrue(s.isFinishing());
        controller.resume();
        settle();
        ListView list = main.findViewById(R.id.lstDevices);
        // getChildAt(0) is the row actually laid out, not a newly built one, so this checks that
        // the visible list was refreshed.
        assertEquals("Porch", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

        // A version reply on a new info screen shows the camera still works after the password
        // change.
        SmcAboutDeviceActivity about = openScreen(main, 0, 0, SmcAboutDeviceActivity.class);
        waitFor(() -> ((TextView) about.findViewById(R.id.textCamVersion)).getText().length() > 0);
    }
}

/*
 * Tests the pet feeder screens opened from the camera menu: feed now (6), feeding history (7),
 * profile (8) and schedule (9). Values are entered through pop-up pickers opened by touching a
 * field. The tests save, reopen and check what shows. Others disconnect the camera and hand in
 * replies to check the failure alert, the 30 s wait limit, and that replies counting more entries
 * than they hold, or too short, are cut or skipped. The rest check that screens recreated as on
 * rotation take no replies or timer alerts meant for the old instance.
 */
package com.drabelix.petfeeder;

import static com.drabelix.easyicamhd.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drabelix.easyicamhd.MainActivity;
import com.drabelix.easyicamhd.R;
import com.drabelix.widget.pickerview.popwindow.DatePickerPopWin;
import com.drabelix.widget.pickerview.popwindow.NumberPickerPopWin;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PetFeederTest {

    /** Touches the view (opening its picker) and returns the picker shown. */
    @SuppressWarnings("unchecked")
    private static <T> T touch(View v) {
        // A touch event opens the field's picker; a single ACTION_DOWN at (0, 0) is what the tests
        // rely on.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Robolectric records the latest pop-up window shown, and the caller's type decides the
        // cast; a wrong type throws ClassCastException at the assignment.
        return (T) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void pick(View v, int index) {
        NumberPickerPopWin pop = touch(v);
        // The value is an index whose meaning depends on the field: feed and schedule weights show
        // 5*(i+1), so 29 gives 150 and 129 gives 650, while the profile weight shows i+1, so 11
        // gives 12.
        pop.numberPicker.setValue(index);
        pop.btnConfirm.performClick();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        // Searching from the decor view covers the whole window.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static void feed(PetFeedActivity feed, int toasts) throws Exception {
        pick(feed.findViewById(R.id.edtWeight), 29);
        assertEquals("150", text(feed, R.id.edtWeight));
        feed.findViewById(R.id.btnOK).performClick();
        // Right after OK a waiting dialog is shown; the camera's answer should end it with a
        // "Done" toast and dismiss it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The count covers every toast in the test so far, so the second feed waits for 2.
        waitFor(() -> ShadowToast.shownToastCount() == toasts);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void feedNowTwiceThenHistoryListsBothAndTodaysTotal() throws Exception {
        MainActivity main = startMain("Pet", "PETTESTCAM0000000010").get();
        PetFeedActivity feed = openScreen(main, 0, 6, PetFeedActivity.class);
        // The feed screen is filled with 30 from the camera's first reply before the tests pick a
        // value.
        waitFor(() -> text(feed, R.id.edtWeight).equals("30"));
        feed(feed, 1);
        feed(feed, 2);
        feed.findViewById(R.id.btnCancel).performClick();
        assertTrue(feed.isFinishing());

        PetFeedDetailActivity detail = openScreen(main, 0, 7, PetFeedDetailActivity.class);
        ListView list = detail.findViewById(R.id.lstCameraList);
        // Both rows and the total must be present, so the test waits for the two conditions
        // together.
        waitFor(() -> list.getAdapter().getCount() == 2 && text(detail, R.id.txtPetAteTotal).length() > 0);
        for (int i = 0; i < 2; i++) {
            assertTrue(list.getAdapter().getItem(i).toString().endsWith(" 150 g"));
        }
        // Two feeds of 150 g give the 300 g total.
        assertEquals("Eaten today: 300 g", text(detail, R.id.txtPetAteTotal));
        detail.findViewById(R.id.btnOK).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void waitingDialogTurnsIntoFailureAlertOnlyWhenNoAnswerIn30s() throws Exception {
        MainActivity main = startMain("Pet", "PETTESTCAM0000000011").get();
        PetFeedActivity feed = openScreen(main, 0, 6, PetFeedActivity.class);
        feed(feed, 1);
        // Running 31 s of virtual time after an answered feed must raise no failure alert, so the
        // answer stops the wait's timer.
        idle(31);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        MainActivity.CameraList.get(0).disconnect();
        feed.findViewById(R.id.btnOK).performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        idle(29);
        assertTrue(waiting.isShowing());
        // The dialog still shows at 29 s and has been replaced by the alert at 31 s, so the limit
        // lies between them; the toast count stays at the 1 from the first feed.
        idle(2);
        assertFalse(waiting.isShowing());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(feed.getString(R.string.Fail), shadowOf(alert).getMessage().toString());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void profileSavedThroughPickersShowsOnReopen() throws Exception {
        MainActivity main = startMain("Pet", "PETTESTCAM0000000012").get();
        PetProfileActivity profile = openScreen(main, 0, 8, PetProfileActivity.class);
        profile.findViewById(R.id.btnGender).performClick();
        ((TextView) profile.findViewById(R.id.edtPetName)).setText("Rex");
        ((TextView) profile.findViewById(R.id.edtPetBreed)).setText("Beagle");
        DatePickerPopWin date = touch(profile.findViewById(R.id.edtPetAge));
        date.yearPicker.setValue(2019);
        // Month 3 and day 15 show as "2019-3-15", so the month picker holds the calendar month,
        // not a zero-based one.
        date.monthPicker.setValue(3);
        date.dayPicker.setValue(15);
        date.btnConfirm.performClick();
        pick(profile.findViewById(R.id.edtPetWight), 11);
        profile.findViewById(R.id.btnOK).performClick();
        // This is the save toast; waiting for it means the profile reached the camera before the
        // screen is reopened.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        profile.findViewById(R.id.btnCancel).performClick();

        PetProfileActivity again = openScreen(main, 0, 8, PetProfileActivity.class);
        waitFor(() -> text(again, R.id.edtPetName).equals("Rex"));
        assertEquals("Beagle", text(again, R.id.edtPetBreed));
        assertEquals("2019-3-15", text(again, R.id.edtPetAge));
        assertEquals("12", text(again, R.id.edtPetWight));
        // A single tap on gender gives pet_boy_01 after reopening.
        assertEquals(R.drawable.pet_boy_01,
                shadowOf(again.findViewById(R.id.btnGender).getBackground()).getCreatedFromResId());
    }

    @Test
    public void scheduleSlotAndAmountSavedThroughPickersShowOnReopen() throws Exception {
        MainActivity main = startMain("Pet", "PETTESTCAM0000000013").get();
        PetScheduleActivity schedule = openScreen(main, 0, 9, PetScheduleActivity.class);
        waitFor(() -> text(schedule, R.id.edtFoodAmount).equals("100"));
        pick(schedule.findViewById(R.id.edtFoodAmount), 39);
        // Row 1 is the second slot; enabling it shows pick_02 after reopening, while row 0 is left
        // alone and keeps weight 0.
        View row = row(schedule, 1);
        row.findViewById(R.id.btnEnable).performClick();
        pick(row.findViewById(R.id.feedHour), 8);
        pick(row.findViewById(R.id.feedMinute), 30);
        pick(row.findViewById(R.id.feedWeight), 25);
        schedule.findViewById(R.id.btnOK).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        schedule.findViewById(R.id.btnCancel).performClick();

        PetScheduleActivity again = openScreen(main, 0, 9, PetScheduleActivity.class);
        waitFor(() -> text(again, R.id.edtFoodAmount).equals("200") && text(row(again, 1), R.id.feedWeight).equals("130"));
        View slot = row(again, 1);
        assertEquals(R.drawable.pick_02,
                shadowOf(slot.findViewById(R.id.btnEnable).getBackground()).getCreatedFromResId());
        assertEquals("8", text(slot, R.id.feedHour));
        assertEquals("30", text(slot, R.id.feedMinute));
        assertEquals("0", text(row(again, 0), R.id.feedWeight));
    }

    @Test
    public void scheduleWeightOf650ShowsAndReopensItsPickerAs650() throws Exception {
        MainActivity main = startMain("Pet", "PETTESTCAM0000000015").get();
        PetScheduleActivity schedule = openScreen(main, 0, 9, PetScheduleActivity.class);
        waitFor(() -> text(schedule, R.id.edtFoodAmount).equals("100"));
        pick(row(schedule, 2).findViewById(R.id.feedWeight), 129);
        schedule.findViewById(R.id.btnOK).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        schedule.findViewById(R.id.btnCancel).performClick();

        PetScheduleActivity again = openScreen(main, 0, 9, PetScheduleActivity.class);
        waitFor(() -> !text(row(again, 2), R.id.feedWeight).equals("0"));
        assertEquals("650", text(row(again, 2), R.id.feedWeight));
        NumberPickerPopWin pop = touch(row(again, 2).findViewById(R.id.feedWeight));
        // The reopened picker for 650 starts at index 129, so the shown value converts back to the
        // same index.
        assertEquals(129, pop.numberPicker.getValue());
    }

    @Test
    public void profileSaveRefusedByTheDeviceShowsFailureAndKeepsTheForm() throws Exception {
        MainActivity main = startMain("Pet", "PETTESTCAM0000000016").get();
        MainActivity.CameraList.get(0).disconnect(); // only the reply delivered below reaches the screen
        PetProfileActivity profile = openScreen(main, 0, 8, PetProfileActivity.class);
        ((TextView) profile.findViewById(R.id.edtPetName)).setText("Rex");
        profile.findViewById(R.id.btnOK).performClick();
        // This 139-byte 1567 reply with byte 138 set to 1 counts as a refusal: no toast, a Fail
        // alert, and the typed name is kept.
        deliver(profile, 1567, le(139).put(138, (byte) 1).array());
        assertEquals(0, ShadowToast.shownToastCount());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(profile.getString(R.string.Fail), shadowOf(alert).getMessage().toString());
        assertEquals("Rex", text(profile, R.id.edtPetName));
    }

    @Test
    public void screensRecreatedByRotationTakeNoMoreReplies() throws Exception {
        MainActivity main = startMain("Pet", "PETTESTCAM0000000017").get();
        // Each view emptied before recreation stays empty, which shows the old instance took no
        // reply after it was replaced.
        assertEquals("", rotate(main, 7, PetFeedDetailActivity.class, R.id.txtPetAteTotal).getText().toString());
        assertEquals("", rotate(main, 8, PetProfileActivity.class, R.id.edtPetAge).getText().toString());
        assertEquals("", rotate(main, 9, PetScheduleActivity.class, R.id.edtFoodAmount).getText().toString());
    }

    /** Lets the screen's first reply fill the view, empties it, recreates the screen and lets the new one's reply in; returns the old view. */
    private static <T extends Activity> TextView rotate(MainActivity main, int screen, Class<T> type, int id) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, openFromList(main, 0, screen)).setup();
        TextView old = controller.get().findViewById(id);
        // The test waits for the first reply before emptying the view, so that a late first reply
        // cannot refill it afterwards.
        waitFor(() -> old.length() > 0);
        old.setText("");
        // recreate destroys this instance and builds a new one, as rotation does; the new
        // instance's reply fills only its own view.
        controller.recreate();
        waitFor(() -> text(controller.get(), id).length() > 0);
        return old;
    }

    @Test
    public void screensRecreatedByRotationWhileWaitingShowNoFailureLater() throws Exception {
        MainActivity main = startMain("Pet", "PETTESTCAM0000000018").get();
        MainActivity.CameraList.get(0).disconnect(); // no answer comes, so only a timer ends the wait
        waitThenRotate(main, 6, PetFeedActivity.class);
        waitThenRotate(main, 8, PetProfileActivity.class);
        waitThenRotate(main, 9, PetScheduleActivity.class);
    }

    private static <T extends Activity> void waitThenRotate(MainActivity main, int screen, Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type, openFromList(main, 0, screen)).setup();
        // OK starts a wait that no answer ends; after recreation, 31 s pass and the old instance's
        // timer must show no failure alert.
        controller.get().findViewById(R.id.btnOK).performClick();
        controller.recreate();
        idle(31);
        assertFalse(type.getSimpleName(), ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void repliesCountingMoreThanTheyHoldOrTooShortAreCutOrSkipped() throws Exception {
        MainActivity main = startMain("Pet", "PETTESTCAM0000000014").get();
        MainActivity.CameraList.get(0).disconnect(); // only the replies delivered below reach the screens
        PetFeedDetailActivity detail = openScreen(main, 0, 7, PetFeedDetailActivity.class);
        ListView list = detail.findViewById(R.id.lstCameraList);
        // The header is 16 bytes and claims 5 records at offset 8, but only two 8-byte records
        // plus 4 spare bytes follow, so only two rows are expected.
        ByteBuffer his = le(16 + 8 * 2 + 4).putInt(8, 5).position(16);
        deliver(detail, 1541, his.putInt(1552651200).putInt(12).putInt(1552654800).putInt(2).putInt(1).array());
        assertEquals(2, list.getAdapter().getCount());
        // The first record's amount of 12 shows as 60, five times the stored value, next to its
        // date and time fields.
        assertEquals(String.format(detail.getString(R.string.FeedDateTime), 3, 15, 12, 0, 60), list.getAdapter().getItem(0));
        // These 15 bytes are shorter than the 16-byte header, so the reply is skipped and the list
        // is unchanged.
        deliver(detail, 1541, new byte[15]);
        assertEquals(2, list.getAdapter().getCount());
        String total = text(detail, R.id.txtPetAteTotal);
        // This 3-byte 1579 reply is skipped, so the total is unchanged.
        deliver(detail, 1579, new byte[3]);
        assertEquals(total, text(detail, R.id.txtPetAteTotal));

        PetScheduleActivity schedule = openScreen(main, 0, 9, PetScheduleActivity.class);
        // The header is 8 bytes and claims 6 slots at offset 4, but only one 12-byte slot fits
        // before the 11 leftover bytes, so one row is expected.
        ByteBuffer slots = le(8 + 12 + 11).putInt(4, 6).position(8);
        // The slot's third byte, 7, is the hour, and its fifth byte, 20, shows as the weight 100,
        // five times the stored value.
        deliver(schedule, 1549, slots.put(new byte[] {3, 1, 7, 45, 20}).array());
        assertEquals(1, ((ListView) schedule.findViewById(R.id.lstCameraList)).getAdapter().getCount());
        assertEquals("7", text(row(schedule, 0), R.id.feedHour));
        assertEquals("100", text(row(schedule, 0), R.id.feedWeight));

        PetProfileActivity profile = openScreen(main, 0, 8, PetProfileActivity.class);
        // This 138-byte profile reply is skipped as too short, so the name stays empty even though
        // it holds "Tom".
        deliver(profile, 1547, le(138).put("Tom".getBytes()).array());
        assertEquals("", text(profile, R.id.edtPetName));
    }

    private static ByteBuffer le(int size) {
        // Every hand-built reply is little-endian.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void deliver(IRegisterIOTCListener screen, int type, byte[] data) {
        // Each reply is attributed to camera 0 on channel 0, and the main looper then runs so that
        // UI updates posted there are done before the asserts.
        screen.receiveIOCtrlData(MainActivity.CameraList.get(0), 0, type, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(PetScheduleActivity screen, int i) {
        ListView list = screen.findViewById(R.id.lstCameraList);
        // getView builds the row from the adapter instead of taking a laid-out child, so rows that
        // are not on screen can be read and clicked too.
        return list.getAdapter().getView(i, null, list);
    }
}

package com.drabelix.easyicamhd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as a person does: cameras saved, MainActivity launched, screens opened from its list. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Saves the cameras (nickname, UID pairs; password "12345678") and launches MainActivity. */
    public static ActivityController<MainActivity> startMain(String... nicknamesAndUids) {
        MainActivity.DeviceList.clear();
        MainActivity.CameraList.clear();
        MainActivity.nShowMessageCount = 0;
        DatabaseManager databaseManager = new DatabaseManager(RuntimeEnvironment.getApplication());
        for (int i = 0; i < nicknamesAndUids.length; i += 2) {
            databaseManager.addDevice(nicknamesAndUids[i], nicknamesAndUids[i + 1], "", "", "admin", "12345678", 1, 0);
        }
        databaseManager.close();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Taps camera {@code camera} in the main list and picks entry {@code screen} of its menu; returns the intent started. */
    public static Intent openFromList(MainActivity main, int camera, int screen) {
        ListView list = main.findViewById(R.id.lstDevices);
        list.performItemClick(list.getAdapter().getView(camera, null, list), camera, camera);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(screen);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens screen {@code screen} for camera {@code camera} and lets it receive the camera's first replies. */
    public static <T extends Activity> T openScreen(MainActivity main, int camera, int screen, Class<T> type) throws Exception {
        Intent intent = openFromList(main, camera, screen);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets the camera's replies to what was just sent arrive and be handled. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

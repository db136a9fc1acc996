/*
 * Robolectric tests run each add-camera wizard from MainActivity's add button while the test plays
 * the camera over loopback sockets: TCP port 5000 for AP mode, UDP ports 32108, 32109 and 32110
 * for the Smart Connection and HiLink wizards, and UDP 8878 for the QR answer. Each camera runs on
 * its own thread through play. The main looper is driven by await, which lets the wizard's posted
 * and delayed steps run while the camera works. Success is checked end to end: the wizard's result
 * code, the rows in the database, and main's device list after back hands the result over. Other
 * tests leave a wizard partway through and compare thread snapshots, to check that worker, timer
 * and receiver threads end and that no late dialog appears.
 */
package com.drabelix.wizard;

import static com.drabelix.easyicamhd.AppTestSupport.startMain;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drabelix.easyicamhd.AppTestSupport;
import com.drabelix.easyicamhd.Constants;
import com.drabelix.easyicamhd.DatabaseManager;
import com.drabelix.easyicamhd.MainActivity;
import com.drabelix.easyicamhd.R;
import com.drabelix.utility.OnlineUdpReciever;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** The four add-camera wizards, started from MainActivity, with the test playing the camera over 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {

    /**
     * The phone's current network. Every wizard is expected to prefill it in its network field.
     */
    private static final String HOME = "HomeNet";

    /**
     * Runs before each test, so that every wizard reads HOME as the connected SSID.
     */
    @Before
    public void phoneOnHomeNetwork() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(HOME);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void apModeSendsTheTypedNetworkToTheCameraAndAddsIt() throws Exception {
        MainActivity main = startMain().get();
        // The pom points the wizard at this machine (easyicamhd.ap.host=127.0.0.1).
        Activity wizard;
        try (ServerSocket server = new ServerSocket()) {
            // Reuse lets several tests bind port 5000 one after another, even while an earlier
            // connection on it is still closing.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", 5000));
            // The camera takes two connections. The first request must be get_aplist, and the
            // second request is handed back for the checks after the wizard closes.
            FutureTask<String> camera = play(() -> {
                assertEquals("get_aplist", answerAp(server).getString("cmd"));
                return answerAp(server).toString();
            });
            wizard = startWizard(main, 0, NewSetupCameraActivity.class);
            assertEquals(HOME, wizard.getIntent().getStringExtra("wifiSSID"));
            // The quote, space and backslash check that the network and password reach the
            // camera's JSON unchanged.
            enter("Home \"2\"", "pa ss\\word");
            successShownThenClosed(wizard, R.id.statusView);
            // get blocks until the camera thread has answered its second request.
            JSONObject setWifi = new JSONObject(camera.get());
            assertEquals("set_wifi", setWifi.getString("cmd"));
            assertEquals("Home \"2\"", setWifi.getString("ssid"));
            assertEquals("pa ss\\word", setWifi.getString("password"));
        }
        assertAdded(main, wizard, "WIZAPCAMERA000000001", "campw");
    }

    @Test
    public void smartConnectionSendsTheNetworkFindsTheCameraOnTheLanAndAddsIt() throws Exception {
        MainActivity main = startMain().get();
        Activity wizard;
        // The credentials go to 32109 and the LAN search goes to 32108. Both sockets are bound
        // before the wizard starts, so no datagram is lost.
        try (DatagramSocket credentials = udp(32109); DatagramSocket lan = udp(32108)) {
            FutureTask<String> camera = play(() -> {
                String got = receive(credentials);
                DatagramPacket search = new DatagramPacket(new byte[64], 64);
                lan.receive(search);
                assertEquals("LAN_SEARCH", new String(search.getData(), 0, search.getLength(), UTF_8));
                byte[] uid = "WIZSCCAMERA000000001".getBytes(UTF_8);
                // Replies to the address the search came from, so the answer reaches the wizard's
                // own socket.
                lan.send(new DatagramPacket(uid, uid.length, search.getSocketAddress()));
                return got;
            });
            wizard = startWizard(main, 1, SetupSmartConnectionActivity.class);
            enter(HOME, "secret");
            successShownThenClosed(wizard, R.id.statusView);
            // The credentials datagram is the network and the password joined by a newline, e.g.
            // "HomeNet\nsecret".
            assertEquals(HOME + "\nsecret", camera.get());
        }
        // The camera's reply carries only its UID, so the stored password "12345678" is supplied
        // by the app.
        assertAdded(main, wizard, "WIZSCCAMERA000000001", "12345678");
    }

    @Test
    public void hiLinkSendsTheNetworkAndAddsTheCameraThatReportsOnline() throws Exception {
        MainActivity main = startMain().get();
        Activity wizard = startWizard(main, 2, HiConnectSetupCameraActivity.class);
        String[] lines = hiLink("WIZHLCAMERA000000001", "secret").split("\n");
        assertEquals(Arrays.asList(HOME, "secret", "13590", "1", "0135"),
                Arrays.asList(lines[0], lines[1], lines[3], lines[4], lines[6]));
        successShownThenClosed(wizard, R.id.statusView);
        assertAdded(main, wizard, "WIZHLCAMERA000000001", "12345678");
    }

    @Test
    public void qrCodeShowsTheNetworkAndAddsTheCameraThatAnswers() throws Exception {
        MainActivity main = startMain().get();
        SelectSSIDActivity select = startWizard(main, 3, SelectSSIDActivity.class);
        QRCodeActivity qr = showQr(select, "secret").get();
        // Sent only after showQr has seen the code, which means the QR screen is already
        // listening.
        online("WIZQRCAMERA000000001", "campw");
        successShownThenClosed(qr, R.id.qrCodeImageView);
        // The QR screen's result must reach select before select's own result is checked.
        back(select, qr);
        assertAdded(main, select, "WIZQRCAMERA000000001", "campw");
    }

    @Test
    public void refusesAnEmptyNetworkAKnownCameraAndAnEleventhCamera() throws Exception {
        // Ten cameras as name/UID pairs fill main's list. Camera i gets "WIZFULLCAM00000000" + i +
        // "0", so camera 5 is WIZFULLCAM0000000050.
        String[] ten = new String[20];
        for (int i = 0; i < 10; i++) {
            ten[2 * i] = "Cam" + i;
            ten[2 * i + 1] = "WIZFULLCAM00000000" + i + "0";
        }
        MainActivity main = startMain(ten).get();
        List<String> before = stored();

        startWizard(main, 1, SetupSmartConnectionActivity.class);
        // An empty network must be refused with a message, and the entry dialog must stay open.
        AlertDialog entry = enter("", "secret");
        assertEquals(text(R.string.sc_null_wifi), latestMessage());
        assertTrue("the entry stays open", entry.isShowing());

        Activity known = startWizard(main, 2, HiConnectSetupCameraActivity.class);
        // The lower-case form of camera 5's UID is reported, so the app must treat the UIDs as
        // equal regardless of case.
        hiLink("wizfullcam0000000050", "secret");
        await(known::isFinishing);
        assertEquals(Constants.RESULT_ALREADY_EXIST, shadowOf(known).getResultCode());
        assertEquals("wizfullcam0000000050", shadowOf(known).getResultIntent().getStringExtra("dev_uid"));
        back(main, known);

        // WIZFULLCAM0000000100 is not among the ten. It is refused because the list is full: the
        // wizard stays open, nothing is stored and the list still holds ten.
        QRCodeActivity eleventh = showQr(startWizard(main, 3, SelectSSIDActivity.class), "secret").get();
        online("WIZFULLCAM0000000100", "campw");
        await(() -> text(R.string.tips_camera_full).equals(latestMessage()));
        assertFalse(eleventh.isFinishing());
        assertEquals(before, stored());
        assertEquals(10, ((ListView) main.findViewById(R.id.lstDevices)).getAdapter().getCount());
    }

    @Test
    public void apModeReadsACameraReplyLongerThanOneReadAndSentInParts() throws Exception {
        MainActivity main = startMain().get();
        JSONArray networks = new JSONArray().put(HOME);
        for (int i = 0; i < 60; i++) {
            networks.put("Neighbour network " + i);
        }
        // The 60 extra networks push the reply past 1024 bytes, which is more than one 1024-byte
        // read takes in.
        byte[] reply = new JSONObject().put("seq", 0).put("response", "get_aplist").put("uid", "WIZAPCAMERA000000001")
                .put("password", "campw").put("data", networks).toString().getBytes(UTF_8);
        assertTrue(reply.length > 1024);
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", 5000));
            play(() -> {
                try (Socket socket = server.accept()) {
                    // Reads the request and ignores it. The reply is sent as 100 bytes, a flush,
                    // and then the rest, so the wizard must join the parts.
                    socket.getInputStream().read(new byte[1024]);
                    socket.getOutputStream().write(reply, 0, 100);
                    socket.getOutputStream().flush();
                    socket.getOutputStream().write(reply, 100, reply.length - 100);
                }
                return null;
            });
            ActivityController<NewSetupCameraActivity> wizard = wizard(main, 0, NewSetupCameraActivity.class);
            // The entry dialog appears only once the wizard has parsed the whole reply.
            await(() -> entryDialog() != null);
            // The wizard is torn down while the server is still open, so it does not try a closed
            // port later.
            wizard.pause().stop().destroy();
        }
    }

    @Test
    public void apModeRunsOneConnectionThreadAndLeavingItStopsTheThreadAndTheTimer() throws Exception {
        MainActivity main = startMain().get();
        Set<Thread> before = threads();
        String worker = NewSetupCameraActivity.class.getName();
        // A camera that takes the connection but never answers: the wizard waits on its 30 s timer.
        try (ServerSocket silent = new ServerSocket()) {
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress("127.0.0.1", 5000));
            ActivityController<NewSetupCameraActivity> wizard = wizard(main, 0, NewSetupCameraActivity.class);
            // Two extra resumes must not start a second connection thread.
            wizard.pause().resume().pause().resume();
            // Threads are counted when a frame of NewSetupCameraActivity is on their stack.
            await(() -> !started(before, worker).isEmpty());
            AppTestSupport.settle();
            assertEquals("one connection thread for all resumes", 1, started(before, worker).size());
            wizard.get().onBackPressed();
            wizard.pause().stop().destroy();
            // Moves the clock past the 30 s timer. After leaving, its "cannot find camera" message
            // must not appear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertNotEquals(text(R.string.sc_can_not_find_camera), latestMessage());
            // The connection thread must end even though the camera never answers.
            await(() -> started(before, worker).isEmpty());
        }
    }

    @Test
    public void smartConnectionLeftWhileJoiningTheNetworkShowsNoDialogLater() throws Exception {
        MainActivity main = startMain().get();
        ActivityController<SetupSmartConnectionActivity> wizard = wizard(main, 1, SetupSmartConnectionActivity.class);
        // OtherNet differs from HOME, so the wizard has a network to join. It is left 1 s into
        // that.
        enter("OtherNet", "secret");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        wizard.get().onBackPressed();
        wizard.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNotEquals(text(R.string.sc_can_not_find_camera), latestMessage());
    }

    @Test
    public void hiLinkLeftWhileTheCameraJoinsStopsTheReceiverTheSenderAndTheTimer() throws Exception {
        MainActivity main = startMain().get();
        Set<Thread> before = threads();
        // Bound so that the wizard's sender has a port to send to while the test waits.
        try (DatagramSocket network = udp(32110)) {
            ActivityController<HiConnectSetupCameraActivity> wizard = wizard(main, 2, HiConnectSetupCameraActivity.class);
            enter(HOME, "secret");
            // All three must be running first. Otherwise the check after leaving would pass even
            // if they had never started.
            await(() -> !started(before, "com.selnelor.hisilink.OnlineReciever").isEmpty()
                    && !started(before, "com.selnelor.hisilink.MessageSend").isEmpty()
                    && !started(before, "java.util.TimerThread").isEmpty());
            wizard.get().onBackPressed();
            wizard.pause().stop().destroy();
            // Threads under the whole package prefix must be gone, and so must any timer thread.
            await(() -> started(before, "com.selnelor.hisilink").isEmpty() && started(before, "java.util.TimerThread").isEmpty());
        }
    }

    @Test
    public void qrCodeResumedAndLeftByTheBackKeyStopsItsTimersAndReceiver() throws Exception {
        MainActivity main = startMain().get();
        Set<Thread> before = threads();
        ActivityController<QRCodeActivity> qr = showQr(startWizard(main, 3, SelectSSIDActivity.class), "secret");
        ImageView image = qr.get().findViewById(R.id.qrCodeImageView);
        Drawable first = image.getDrawable();
        // The resume redraws the code. The await waits for a new bitmap that is not the first
        // drawable.
        qr.pause().resume();
        await(() -> image.getDrawable() != first && image.getDrawable() instanceof BitmapDrawable);
        qr.get().onBackPressed();
        qr.pause().stop().destroy();
        // After the back key, none of the timer threads or OnlineUdpReciever threads started since
        // the snapshot may remain.
        await(() -> started(before, "java.util.TimerThread").isEmpty() && started(before, OnlineUdpReciever.class.getName()).isEmpty());
    }

    /** Taps "add camera" in main, picks wizard {@code which} and builds it from the intent main started for a result. */
    private static <T extends Activity> T startWizard(MainActivity main, int which, Class<T> type) {
        return wizard(main, which, type).get();
    }

    /** As startWizard, returning the wizard's controller. */
    private static <T extends Activity> ActivityController<T> wizard(MainActivity main, int which, Class<T> type) {
        main.findViewById(R.id.btnAddCamera).performClick();
        // which is the list position: 0 AP mode, 1 Smart Connection, 2 HiLink, 3 QR.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Constants.REQUEST_CODE_CAMERA_ADD, started.requestCode);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, as a launch would.
        return Robolectric.buildActivity(type, started.intent).setup();
    }

    /** The wizard shows the success image while still open (the main thread is not put to sleep), then closes. */
    private static void successShownThenClosed(Activity wizard, int image) throws InterruptedException {
        ImageView view = wizard.findViewById(image);
        // isFinishing is part of the condition, so a wizard that closes without showing the image
        // fails the next assert rather than timing out.
        await(() -> wizard.isFinishing() || shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.icv_add_cam_ok);
        assertFalse("the success image shows before the wizard closes", wizard.isFinishing());
        await(wizard::isFinishing);
    }

    private static Set<Thread> threads() {
        // A copy taken as the baseline for started.
        return new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    /** Live threads, not among {@code before}, running code of a class whose name starts with {@code prefix}. */
    private static Set<Thread> started(Set<Thread> before, String prefix) {
        Set<Thread> threads = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack) {
                // A thread in the snapshot is never counted. Because the result is a set, a thread
                // with several matching frames appears only once.
                if (!before.contains(thread) && frame.getClassName().startsWith(prefix)) {
                    threads.add(thread);
                }
            }
        });
        return threads;
    }

    /** Hands the closed screen's result back to the screen that started it. */
    private static void back(Activity caller, Activity closed) {
        assertTrue(closed.isFinishing());
        // The closed screen's own intent is passed as the request it answers.
        shadowOf(caller).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
    }

    /** The wizard returned the camera, stored it, and main lists it after getting the result. */
    private static void assertAdded(MainActivity main, Activity wizard, String uid, String password) {
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertEquals(Arrays.asList(uid + "/" + password), stored());
        back(main, wizard);
        ListView list = main.findViewById(R.id.lstDevices);
        assertEquals(1, list.getAdapter().getCount());
        // The second text field of the first row holds the UID.
        assertEquals(uid, ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2)).getText().toString());
        assertEquals(password, MainActivity.DeviceList.get(0).View_Password);
    }

    /** "uid/view password" of every stored camera. */
    private static List<String> stored() {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        List<String> cameras = new ArrayList<>();
        try (Cursor cursor = db.getDevices()) {
            while (cursor.moveToNext()) {
                // Columns 2 and 4 hold the UID and the view password, e.g.
                // "WIZAPCAMERA000000001/campw".
                cameras.add(cursor.getString(2) + "/" + cursor.getString(4));
            }
        }
        // The cursor is closed first by try-with-resources, and then the database.
        db.close();
        return cameras;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String latestMessage() {
        CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        // A dialog without a message gives null rather than failing.
        return message == null ? null : message.toString();
    }

    private static AlertDialog entryDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog counts as the entry only while it is showing and contains the network
        // field. Otherwise the result is null, so await keeps waiting.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.editNetwork) != null ? dialog : null;
    }

    /** Waits for the wizard's Wi-Fi entry, which offers the phone's network, types a network and password and taps Next. */
    private static AlertDialog enter(String network, String password) throws InterruptedException {
        await(() -> entryDialog() != null);
        AlertDialog dialog = entryDialog();
        EditText editNetwork = dialog.findViewById(R.id.editNetwork);
        // Checks the prefill before overwriting it.
        assertEquals(HOME, editNetwork.getText().toString());
        editNetwork.setText(network);
        ((EditText) dialog.findViewById(R.id.editPassword)).setText(password);
        dialog.findViewById(R.id.btnNext).performClick();
        return dialog;
    }

    /** Types the password on the QR wizard's first screen, opens the QR screen and checks the code shown; returns its controller. */
    private static ActivityController<QRCodeActivity> showQr(SelectSSIDActivity select, String password) throws Exception {
        assertEquals(HOME, ((EditText) select.findViewById(R.id.editNetwork)).getText().toString());
        ((EditText) select.findViewById(R.id.editPassword)).setText(password);
        select.findViewById(R.id.btnNext).performClick();
        IntentForResult started = shadowOf(select).getNextStartedActivityForResult();
        // The QR screen is started from SelectSSIDActivity with request code 10.
        assertEquals(10, started.requestCode);
        ActivityController<QRCodeActivity> qr = Robolectric.buildActivity(QRCodeActivity.class, started.intent).setup();
        ImageView image = qr.get().findViewById(R.id.qrCodeImageView);
        await(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Decodes the shown bitmap with ZXing. The code must read network + ";#;" + password, e.g.
        // "HomeNet;#;secret".
        assertEquals(HOME + ";#;" + password, new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());
        return qr;
    }

    /** The QR camera's answer: its UID and password to UDP 8878. */
    private static void online(String uid, String password) throws Exception {
        byte[] data = new JSONObject().put("uid", uid).put("password", password).toString().getBytes(UTF_8);
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 8878));
        }
    }

    /** Plays a HiLink camera while the network is entered: takes the wizard's datagram, reports online by TCP; returns the datagram. */
    private static String hiLink(String uid, String password) throws Exception {
        // Bound before the network is entered, so the wizard's datagram has a receiver.
        try (DatagramSocket network = udp(32110)) {
            FutureTask<String> camera = play(() -> {
                String got = receive(network);
                // Connects back on the port given in the fourth line of the datagram, and reports
                // the UID there.
                try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(got.split("\n")[3]))) {
                    socket.getOutputStream().write(("online:" + uid + "\n").getBytes(UTF_8));
                }
                return got;
            });
            enter(HOME, password);
            // await keeps the main looper running while the camera plays. A bare get would block
            // without running it.
            await(camera::isDone);
            return camera.get();
        }
    }

    /** Answers one AP-mode request with the camera's UID and password; returns the request. */
    private static JSONObject answerAp(ServerSocket server) throws Exception {
        try (Socket socket = server.accept()) {
            byte[] buffer = new byte[1024];
            // Expects the whole request in a single read of at most 1024 bytes.
            JSONObject request = new JSONObject(new String(buffer, 0, socket.getInputStream().read(buffer), UTF_8));
            // The reply echoes the request's seq and answers its cmd, so one helper serves both
            // get_aplist and set_wifi.
            JSONObject reply = new JSONObject().put("seq", request.getInt("seq")).put("response", request.getString("cmd"))
                    .put("uid", "WIZAPCAMERA000000001").put("password", "campw").put("data", new JSONArray().put(HOME));
            socket.getOutputStream().write(reply.toString().getBytes(UTF_8));
            return request;
        }
    }

    private static DatagramSocket udp(int port) throws Exception {
        return new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
    }

    private static String receive(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        socket.receive(packet);
        // Only the received length is decoded, not the whole buffer.
        return new String(packet.getData(), 0, packet.getLength(), UTF_8);
    }

    private static <T> FutureTask<T> play(Callable<T> camera) {
        FutureTask<T> task = new FutureTask<>(camera);
        // An exception in the camera comes back to the test through get.
        new Thread(task, "camera").start();
        return task;
    }

    /**
     * Runs the main looper, its clock kept in step with real time (the wizards post delayed steps) but at most 100 ms a step,
     * so a step posted 2 s ahead never runs in the step that posted it, until the condition holds (20 s max).
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long start = System.currentTimeMillis();
        long last = start;
        while (!condition.getAsBoolean()) {
            // The timeout is checked against the time of the last step, before sleeping again.
            assertTrue("timed out", last - start < 20000);
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            // Advances the looper by the real time passed, capped at 100 ms. If 250 ms have
            // passed, only 100 ms is idled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(now - last, 100)));
            last = now;
        }
    }
}

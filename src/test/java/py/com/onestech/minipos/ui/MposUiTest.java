/*
 * Runs MposUi through complete sales. Each test pairs MiuraStandIn under a serial and calls
 * MposUi.initialize. It then plays the customer's part with reader.insert, swipe and typePin, and
 * the app's part with MposUi calls. Every OnDeviceListener callback appends a string to events.
 * next hands these out strictly in order, pumping the main looper and clicking item 1 of any
 * dialog that shows. BackendStandIn is started once and shared by all tests, and each test ends
 * with disconnect, which must report onDisconnected.
 */
package py.com.onestech.minipos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import py.com.onestech.minipos.model.PaymentResponse;
import py.com.onestech.minipos.util.API;
import stubs.backend.BackendStandIn;
import stubs.miura.MiuraStandIn;
import stubs.Card;

/** MposUi as a point-of-sale app runs it, with the Miura reader and backend stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MposUiTest {

    private static final String USER = "cajero@comercio.com.py";
    /**
     * Two applications, so the reader asks for a choice, and next picks the one at index 1.
     */
    private static final Card CHIP = new Card("4111111111111111", "2712", "201")
            .application("A0000000031010", "VISA CREDITO").application("A0000000032010", "VISA ELECTRON");
    private static BackendStandIn backend;

    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Index of the next unread event. next advances it, so each event is asserted exactly once and
     * in arrival order; JUnit's new instance per test starts it at zero.
     */
    private int seen;
    private MiuraStandIn reader;
    private MposUi ui;

    private final MposUi.OnDeviceListener app = new MposUi.OnDeviceListener() {
        public void onDeviceDetected(String code, String name) { events.add("detected " + code + " " + name); }
        public void onError() { events.add("error"); }
        public void onError(String label) { events.add("error " + label); }
        public void onFallback(String label) { events.add("fallback " + label); }
        public void onRequestEnableBluetooth() { events.add("enable bluetooth"); }
        public void onAuthFailed() { events.add("auth failed"); }
        public void onAuthDeviceFailed() { events.add("device auth failed"); }
        public void onSessionExpired() { events.add("session expired"); }
        public void onSuccess() { events.add("success"); }
        public void onDisconnected() { events.add("disconnected"); }
        public void onTransactionData(PaymentResponse response) {
            events.add("transaction " + response.getId() + " " + response.getTlvResponseCryptogram());
        }
        public void onCVVRequired() { events.add("cvv"); }
        public void onNotificationSuccess() { events.add("notified"); }
    };

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStandIn.start();
        API.BASE_URL = backend.url();
    }

    /** The next event, running the main looper and picking the second application when asked. */
    private String next() throws InterruptedException {
        // Up to 1500 rounds of at least 20 ms, roughly 30 s, while no new event has arrived.
        for (int i = 0; i < 1500 && events.size() <= seen; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // getLatestAlertDialog keeps returning a dialog after it is dismissed, so isShowing
            // keeps a closed dialog from being clicked again.
            if (dialog != null && dialog.isShowing()) {
                Thread.sleep(200); // a person takes a moment to choose
                shadowOf(dialog).clickOnItem(1);
            }
            Thread.sleep(20);
        }
        // On timeout it returns "nothing", so the assertEquals that follows fails with a readable
        // value instead of an exception.
        return events.size() > seen ? events.get(seen++) : "nothing";
    }

    private void connect(String serial, String password) throws Exception {
        reader = MiuraStandIn.pair(serial);
        ui = MposUi.initialize(DeviceFactory.DeviceMode.MIURA, USER, password, "0981123456", app);
        // Only the detection event is consumed here. The sign-in outcome that follows is left for
        // the caller, which may expect success or an authentication failure.
        assertEquals("detected " + serial + " " + MiuraStandIn.NAME, next());
    }

    private void sell(double amount) {
        ui.createTransaction(Robolectric.buildActivity(Activity.class).setup().get(), amount);
    }

    private void disconnect() throws InterruptedException {
        ui.disconnect();
        assertEquals("disconnected", next());
    }

    @Test
    public void connectSignInAndDisconnect() throws Exception {
        reader = MiuraStandIn.pair(MiuraStandIn.SERIAL);
        // Beside the reader, a bonded device that gives no name
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        // A bonded device with an address but no name; detection must still report the reader's
        // serial and name.
        bonded.add(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        shadowOf(adapter).setBondedDevices(bonded);
        ui = MposUi.initialize(DeviceFactory.DeviceMode.MIURA, USER, "clave123", "0981123456", app);
        assertEquals("detected " + MiuraStandIn.SERIAL + " " + MiuraStandIn.NAME, next());
        assertEquals("success", next());
        assertTrue(reader.display().contains("miniPOS - Nueva venta"));
        disconnect();

        // A second disconnect also ends
        Thread again = new Thread(ui::disconnect);
        // Run on a daemon thread joined for at most 5 s, so a second disconnect that blocks cannot
        // hang the test or keep the JVM alive. It must still deliver another disconnected event.
        again.setDaemon(true);
        again.start();
        again.join(5000);
        assertEquals("disconnected", next());
    }


    @Test
    public void connectionErrors() throws Exception {
        // The three failures come through different callbacks: WALKER mode and missing Bluetooth
        // support give onError(), and a disabled adapter gives onRequestEnableBluetooth.
        MposUi.initialize(DeviceFactory.DeviceMode.WALKER, USER, "clave123", "0981123456", app);
        assertEquals("error", next());
        MiuraStandIn.pair(MiuraStandIn.SERIAL);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MposUi.initialize(DeviceFactory.DeviceMode.MIURA, USER, "clave123", "0981123456", app);
        assertEquals("enable bluetooth", next());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MposUi.initialize(DeviceFactory.DeviceMode.MIURA, USER, "clave123", "0981123456", app);
        assertEquals("error", next());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        // A wrong password still reaches detection, and the failure comes after it. The connection
        // is still closed with disconnect, as it is after the device check below fails.
        connect(MiuraStandIn.SERIAL, "otra");
        assertEquals("auth failed", next());
        disconnect();
        connect("M010-9999", "clave123");
        assertEquals("device auth failed", next());
        disconnect();
    }

    @Test
    public void chipSaleThenVouchers() throws Exception {
        connect(MiuraStandIn.SERIAL, "clave123");
        assertEquals("success", next());
        sell(1500.0);
        // The card holds two applications, so next answers the selection dialog with the second
        // before the transaction event arrives.
        reader.insert(CHIP);
        String transaction = next();
        // The event's third word is the response cryptogram. It must be a fixed prefix, then 16
        // hex digits, then a fixed suffix.
        assertTrue(transaction, transaction.matches("transaction \\d+ 910A[0-9A-F]{16}3030"));
        assertEquals("success", next());
        assertTrue(reader.display().contains("Transaccion aprobada"));

        int id = Integer.parseInt(transaction.split(" ")[1]);
        ui.sendEmailVoucher(id, "cliente@correo.com");
        assertEquals("notified", next());
        ui.sendSmsVoucher(id, "0981654321");
        assertEquals("notified", next());
        // Relies on the sale just made not having id 1, so this SMS targets a payment the backend
        // does not have and ends in onError.
        ui.sendSmsVoucher(1, "0981654321");
        assertEquals("error Pago no encontrado", next());
        disconnect();
    }

    @Test
    public void swipeSaleAsksForCvv() throws Exception {
        connect(MiuraStandIn.SERIAL, "clave123");
        assertEquals("success", next());
        sell(2500.0);
        reader.swipe(new Card("4111111111111111", "2712", "101"));
        // A swiped card first asks for the CVV, and the payment goes on only after
        // continueTransaction supplies it.
        assertEquals("cvv", next());
        ui.continueTransaction("123");
        // The swipe sale's response has no cryptogram, so string concatenation prints null in the
        // event.
        assertTrue(next().matches("transaction \\d+ null"));
        disconnect();
    }

    @Test
    public void onlinePinIsReadOnTheReader() throws Exception {
        connect(MiuraStandIn.SERIAL, "clave123");
        assertEquals("success", next());
        sell(3000.0);
        reader.swipe(new Card("5500000000000004", "2712", "120"));
        assertEquals("cvv", next());
        ui.continueTransaction("456");
        // The PIN prompt arrives through onError(String) with the prompt as its label, and the
        // sale waits until typePin answers it on the reader.
        assertEquals("error Ingrese PIN", next());
        reader.typePin("1234");
        assertTrue(next().matches("transaction \\d+ null"));
        disconnect();
    }

    @Test
    public void chipCardSwipedThenChipFailureFallsBackToSwipe() throws Exception {
        connect(MiuraStandIn.SERIAL, "clave123");
        assertEquals("success", next());
        Card broken = new Card("4111111111111111", "2712", "201")
                .application("A0000000031010", "VISA CREDITO").brokenChip();
        sell(1000.0);
        reader.swipe(broken);
        assertEquals("cvv", next());
        ui.continueTransaction("123");
        // The expected label begins with a newline: swiping this chip card is refused after the
        // CVV step.
        assertEquals("error \nInserte tarjeta chip en lector de chip", next());

        sell(1000.0);
        reader.insert(broken);
        // Inserting the same card with its broken chip gives onFallback. After
        // continueWithFallback with a new Activity, the next swipe goes through the CVV step to a
        // payment.
        assertEquals("fallback EMVFallback", next());
        ui.continueWithFallback(Robolectric.buildActivity(Activity.class).setup().get());
        reader.swipe(broken);
        assertEquals("cvv", next());
        ui.continueTransaction("123");
        assertTrue(next().matches("transaction \\d+ null"));
        disconnect();
    }

    @Test
    public void expiredSessionIsReported() throws Exception {
        connect(MiuraStandIn.SERIAL, "clave123");
        assertEquals("success", next());
        // Sessions are expired after sign-in. The swipe still reaches the CVV step, and only
        // continueTransaction ends in onSessionExpired instead of a transaction.
        backend.expireSessions();
        sell(1500.0);
        reader.swipe(new Card("4111111111111111", "2712", "101"));
        assertEquals("cvv", next());
        ui.continueTransaction("123");
        assertEquals("session expired", next());
        disconnect();
    }
}

/*
 * Runs one scripted sale, or one card read, from a single JUnit test under Robolectric, acting as
 * the merchant by answering each callback in turn. On the sale path, Printer turns each MposUi
 * callback into a string on the events queue. next() idles the main looper until one appears, and
 * sell() matches the string to pick the next step: start a sale, present the card, type a PIN or
 * send a voucher. readWithPinpad skips MposUi and polls PinpadInterface directly.
 */
package py.com.onestech.minipos.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.bbpos.emvswipe.WalkerReaderStandIn;

import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.bravodex.pinpad.api.PinpadFactory;
import br.com.bravodex.pinpad.api.PinpadInterface;
import br.com.bravodex.pinpad.api.bean.DeviceInitializationInfo;
import br.com.bravodex.pinpad.api.bean.DeviceStatusBean;
import br.com.bravodex.pinpad.api.bean.GenerateCryptogramResponse;
import br.com.bravodex.pinpad.api.bean.GetCardResponse;
import py.com.onestech.minipos.model.PaymentResponse;
import py.com.onestech.minipos.ui.DeviceFactory;
import py.com.onestech.minipos.ui.MposUi;
import py.com.onestech.minipos.util.API;
import stubs.backend.BackendStandIn;
import stubs.miura.MiuraStandIn;
import stubs.Card;

/**
 * Plays a point-of-sale app under Robolectric (see README): it pairs the Miura reader stand-in,
 * points API at the backend stand-in, signs in, sells with the card given, sends a voucher and
 * disconnects, printing every MposUi callback. With -Dmodel=DUMMY|MIURA|WALKER it reads a card
 * through PinpadFactory instead.
 */
@RunWith(RobolectricTestRunner.class)
public class MposExample {

    /**
     * Picks the scenario: "chip", "chip2", "brokenchip", "swipe", "pin" and names beginning with
     * "pin" are told apart below, and any other value is swiped with the default card.
     */
    private final String card = System.getProperty("card", "chip");
    /**
     * Must be a whole number: readWithPinpad runs it through Long.parseLong, which throws on
     * "15.00", while sell() only needs Double.valueOf.
     */
    private final String amount = System.getProperty("amount", "1500");
    /**
     * Printer fills this queue and next() drains it, one string at a time; poll() never blocks, so
     * the looper keeps being idled while waiting.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private Activity activity;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        String model = System.getProperty("model");
        // Any value of the model property, even an unknown one, takes the pinpad path; leaving it
        // unset runs the full sale.
        if (model != null) {
            readWithPinpad(model);
        } else {
            sell();
        }
    }

    /**
     * Reacts to events until onDisconnected arrives or next() returns null, so every branch must
     * lead to another callback or the run ends. inserted makes only the first onSuccess start a
     * sale; a later onSuccess matches no branch and is skipped.
     */
    private void sell() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        API.BASE_URL = backend.url();
        MiuraStandIn reader = MiuraStandIn.pair(MiuraStandIn.SERIAL);
        // The number depends on a "pin" prefix, and the third field on the exact name: "swipe"
        // gets "101", exactly "pin" gets "120", and anything else, even a longer name starting
        // with "pin", gets "201".
        Card plastic = new Card(card.startsWith("pin") ? "5500000000000004" : "4111111111111111",
                "2712", card.equals("swipe") ? "101" : card.equals("pin") ? "120" : "201")
                .application("A0000000031010", "VISA CREDITO");
        if (card.equals("chip2")) {
            plastic.application("A0000000032010", "VISA ELECTRON");
        } else if (card.equals("brokenchip")) {
            plastic.brokenChip();
        }
        MposUi ui = MposUi.initialize(DeviceFactory.DeviceMode.MIURA, System.getProperty("user", "cajero@comercio.com.py"),
                System.getProperty("password", "clave123"), "0981123456", new Printer());
        boolean inserted = false;
        // next() gives null after 3000 rounds of at least 20 ms, so at least 60 s of silence also
        // ends the loop.
        for (String event = next(); event != null; event = next()) {
            if (event.equals("onSuccess") && !inserted) {
                // With session=expired the backend's sessions are expired just before the sale
                // starts; an onSessionExpired event is then handled by the disconnect branch.
                if ("expired".equals(System.getProperty("session"))) {
                    backend.expireSessions();
                }
                inserted = true;
                ui.createTransaction(activity, Double.valueOf(amount));
                // Names starting with chip2, plus chip and brokenchip, are inserted; every other
                // scenario is swiped.
                if (card.startsWith("chip2") || card.equals("chip") || card.equals("brokenchip")) {
                    reader.insert(plastic);
                } else {
                    reader.swipe(plastic);
                }
            } else if (event.equals("onCVVRequired")) {
                ui.continueTransaction("123");
            } else if (event.equals("onError Ingrese PIN")) {
                reader.typePin(System.getProperty("pin", "1234"));
            } else if (event.startsWith("onError \nInserte tarjeta chip")) {
                ui.createTransaction(activity, Double.valueOf(amount));
                reader.insert(plastic);
            } else if (event.startsWith("onFallback")) {
                ui.continueWithFallback(activity);
                reader.swipe(plastic);
            } else if (event.startsWith("onTransactionData")) {
                // Reads the number back out of Printer's string: "onTransactionData id=42
                // host=..." yields 42. If the id is not digits, replaceAll leaves the string whole
                // and parseInt throws.
                int id = Integer.parseInt(event.replaceAll(".*id=(\\d+).*", "$1"));
                if (System.getProperty("phone") != null) {
                    ui.sendSmsVoucher(id, System.getProperty("phone"));
                } else {
                    ui.sendEmailVoucher(id, System.getProperty("email", "cliente@correo.com"));
                }
            } else if (event.equals("onNotificationSuccess") || event.startsWith("onAuth") || event.equals("onSessionExpired")
                    || event.startsWith("onError ") && !event.contains("Inserte")) {
                ui.disconnect();
            } else if (event.equals("onDisconnected")) {
                break;
            }
        }
        System.out.println("reader display: " + reader.display());
    }

    /** The next callback, printed, while the main looper runs; the chosen application is picked. */
    private String next() throws InterruptedException {
        // Each round runs the looper, answers a showing dialog, then polls once, so events raised
        // by the dialog click are seen in the same round.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // getLatestAlertDialog keeps returning the last dialog after it closes, hence
            // isShowing. The app property is 1-based, so the default 2 clicks item index 1.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("choose application " + System.getProperty("app", "2"));
                Thread.sleep(200); // a person takes a moment to choose
                shadowOf(dialog).clickOnItem(Integer.parseInt(System.getProperty("app", "2")) - 1);
            }
            String event = events.poll();
            if (event != null) {
                System.out.println(event);
                return event;
            }
            Thread.sleep(20);
        }
        System.out.println("no answer");
        return null;
    }

    /**
     * sell() matches these exact strings, so a format changed here needs the matching test there
     * changed too; onError() and onError(label) differ only by the space and label.
     */
    private class Printer implements MposUi.OnDeviceListener {
        public void onDeviceDetected(String code, String name) { events.add("onDeviceDetected serial=" + code + " name=" + name); }
        public void onError() { events.add("onError"); }
        public void onError(String label) { events.add("onError " + label); }
        public void onFallback(String label) { events.add("onFallback " + label); }
        public void onRequestEnableBluetooth() { events.add("onRequestEnableBluetooth"); }
        public void onAuthFailed() { events.add("onAuthFailed"); }
        public void onAuthDeviceFailed() { events.add("onAuthDeviceFailed"); }
        public void onSessionExpired() { events.add("onSessionExpired"); }
        public void onSuccess() { events.add("onSuccess"); }
        public void onDisconnected() { events.add("onDisconnected"); }
        public void onTransactionData(PaymentResponse response) {
            events.add("onTransactionData id=" + response.getId() + " host=" + response.getTlvResponseCryptogram());
        }
        public void onCVVRequired() { events.add("onCVVRequired"); }
        public void onNotificationSuccess() { events.add("onNotificationSuccess"); }
    }

    /**
     * Prepares the reader named by model, starts the read, presents the card, then polls for the
     * result. For DUMMY, both readers stay null and no card is presented.
     */
    private void readWithPinpad(String model) throws Exception {
        // Every name beginning with chip counts as chip here, and brokenChip() is never applied on
        // this path.
        boolean chip = card.startsWith("chip");
        MiuraStandIn miura = model.equals("MIURA") ? MiuraStandIn.pair(MiuraStandIn.SERIAL) : null;
        WalkerReaderStandIn walker = model.equals("WALKER") ? WalkerReaderStandIn.plugIn() : null;
        PinpadInterface pinpad = PinpadFactory.createPinpadInterface(new DeviceInitializationInfo(model, MiuraStandIn.NAME, ""));
        System.out.println("initializeAPI " + pinpad.initializeAPI(15000));
        DeviceStatusBean info = new DeviceStatusBean();
        System.out.println("getDeviceInfo " + pinpad.getDeviceInfo(info) + " serial=" + info.getSerialNumber()
                + " firmware=" + info.getFirmwareVersion() + " extra=" + info.getExtra());
        String twelveDigits = String.format("%012d", Long.parseLong(amount));
        // Started before the card is presented below, so the read is already under way when insert
        // or swipe happens.
        System.out.println("startReadCard " + pinpad.startReadCard(twelveDigits, "000000000000", "0600", "00", "00", "261216103000", "Aplicacion"));
        Card plastic = new Card("4111111111111111", "2712", chip ? "201" : "101").application("A0000000031010", "VISA CREDITO");
        if (card.equals("chip2")) {
            plastic.application("A0000000032010", "VISA ELECTRON");
        }
        if (miura != null && chip) {
            miura.insert(plastic);
        } else if (miura != null) {
            miura.swipe(plastic);
        } else if (walker != null && chip) {
            walker.insert(plastic);
        } else if (walker != null) {
            walker.swipe(plastic);
        }
        GetCardResponse read = new GetCardResponse();
        // Starts at -6 so the loop runs at least once. Polling goes on while the code is -6, or -4
        // for a chip card, for at most 500 rounds of at least 20 ms, about 10 s.
        int ret = -6;
        for (int i = 0; i < 500 && (ret == -6 || ret == -4 && chip); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                Thread.sleep(200); // a person takes a moment to choose
                shadowOf(dialog).clickOnItem(Integer.parseInt(System.getProperty("app", "2")) - 1);
            }
            ret = pinpad.getReadCardResult(read, activity);
            Thread.sleep(20);
        }
        System.out.println("getReadCardResult " + ret + " cardType=" + read.getCardType() + " tracks=" + read.getTracks()
                + " maskedPan=" + read.getMaskedPan() + " ksn=" + read.getKSN());
        // Only card type 2 goes on to a cryptogram request; any other type ends after the read
        // result is printed.
        if (read.getCardType() == 2) {
            GenerateCryptogramResponse cryptogram = new GenerateCryptogramResponse();
            System.out.println("generateCriptogram " + pinpad.generateCriptogram(twelveDigits, "0", "00", "0600", "00", "0600",
                    "9F06;82;9F26;9F27;9F36;9F10;95;9F37;9A;9F02;9C", 2, 1, "", cryptogram) + " bit55=" + cryptogram.getOutCrypt());
        }
        System.out.println("finalizeAPI " + pinpad.finalizeAPI());
    }
}

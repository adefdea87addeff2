/*
 * Runs each pinpad job through PinpadFactory against a paired MiuraStandIn: display text, a swipe
 * with online PIN, chip reads with an application choice, cryptogram and completion, EMV
 * parameters and a firmware upload. @Before opens the reader and @After must be able to finalize
 * it. Card reads are asynchronous: startReadCard begins a read, the reader object receives a card,
 * and read polls getReadCardResult while idling the main looper so that the choice dialog can show
 * and be answered.
 */
package br.com.bravodex.pinpad.api.miura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.bravodex.pinpad.api.PinpadFactory;
import br.com.bravodex.pinpad.api.PinpadInterface;
import br.com.bravodex.pinpad.api.bean.CompleteEMVTransactionResponse;
import br.com.bravodex.pinpad.api.bean.DeviceInitializationInfo;
import br.com.bravodex.pinpad.api.bean.DeviceStatusBean;
import br.com.bravodex.pinpad.api.bean.EMV_AIDsConfig;
import br.com.bravodex.pinpad.api.bean.EMV_CAPKBean;
import br.com.bravodex.pinpad.api.bean.GenerateCryptogramResponse;
import br.com.bravodex.pinpad.api.bean.GetCardResponse;
import stubs.miura.MiuraStandIn;
import stubs.Card;

/** The Miura jobs through PinpadFactory, against the Miura reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MiuraTest {

    /**
     * Semicolon-separated tags requested from generateCriptogram; its output begins with the first
     * of them, 9F06.
     */
    static final String BIT55 = "9F06;82;9F26;9F27;9F36;9F10;95;9F37;9A;9F02;9C";
    private MiuraStandIn reader;
    private PinpadInterface pinpad;
    private Activity activity;

    @Before
    public void open() throws Exception {
        // Pairing happens before createPinpadInterface so that initializeAPI can find the reader
        // by MiuraStandIn.NAME.
        reader = MiuraStandIn.pair(MiuraStandIn.SERIAL);
        pinpad = PinpadFactory.createPinpadInterface(new DeviceInitializationInfo("MIURA", MiuraStandIn.NAME, ""));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(0, pinpad.initializeAPI(15000));
    }

    @After
    public void close() {
        // Every test must end with an open pinpad that finalizes with 0; the not-found test
        // reopens one for this reason.
        assertEquals(0, pinpad.finalizeAPI());
    }

    /** Polls getReadCardResult as the app does, choosing the application when the dialog shows. */
    private int read(GetCardResponse card, int choice) throws InterruptedException {
        // At most 500 polls with a 20 ms sleep, about 10 s plus any dialog delay, before giving up
        // with -2.
        for (int i = 0; i < 500; i++) {
            // Idling runs posted UI work, so a dialog the pinpad posts is showing before the check
            // below.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                Thread.sleep(200); // a person takes a moment to choose
                shadowOf(dialog).clickOnItem(choice);
            }
            int ret = pinpad.getReadCardResult(card, activity);
            // -6 means the read is still pending; any other code ends the wait.
            if (ret != -6) {
                return ret;
            }
            Thread.sleep(20);
        }
        return -2;
    }

    private int start(String amount) {
        // The timestamp has the twelve digits the base checks require.
        return pinpad.startReadCard(amount, "000000000000", "0600", "00", "00", "261216103000", "Elija aplicacion");
    }

    @Test
    public void deviceInfoAndDisplay() {
        DeviceStatusBean info = new DeviceStatusBean();
        assertEquals(0, pinpad.getDeviceInfo(info));
        assertEquals(MiuraStandIn.SERIAL, info.getSerialNumber());
        assertEquals("M010", info.getModel());

        // The one-argument form reaches the display unchanged, as the contains check below shows.
        assertEquals(0, pinpad.writeText("miniPOS - Nueva venta"));
        assertEquals(0, pinpad.writeText(PinpadInterface.PINAPI_ROW_1, PinpadInterface.PINAPI_ALIGN_LEFT, "Venta"));
        assertEquals(0, pinpad.writeText(PinpadInterface.PINAPI_ROW_2, PinpadInterface.PINAPI_ALIGN_RIGHT, "Total 1500"));
        // The latest frame is four 21-character rows, 84 in all: "Venta" followed by 16 spaces,
        // then "Total 1500" (10 characters) preceded by 11 spaces.
        String shown = reader.display().get(reader.display().size() - 1);
        assertEquals(84, shown.length());
        assertEquals("Venta" + " ".repeat(16), shown.substring(0, 21));
        assertEquals(" ".repeat(11) + "Total 1500", shown.substring(21, 42));
        // The text is 22 characters, one more than a row holds, so writeText answers -11.
        assertEquals(-11, pinpad.writeText(PinpadInterface.PINAPI_ROW_1, PinpadInterface.PINAPI_ALIGN_LEFT, "texto demasiado largo!"));
        assertTrue(reader.display().contains("miniPOS - Nueva venta"));
        // getKSN answers -9 here; the chip read below gets its KSN through GetCardResponse
        // instead.
        assertEquals(-9, pinpad.getKSN(1, new StringBuilder()));
    }

    @Test
    public void readerThatIsNotFoundTimesOutAndHoldsNoConnection() throws Exception {
        // Finalizes first so that this test's own connection is released before the missed search
        // is counted.
        assertEquals(0, pinpad.finalizeAPI());
        PinpadInterface missing = PinpadFactory.createPinpadInterface(new DeviceInitializationInfo("MIURA", "Miura 999", ""));
        // No reader named "Miura 999" is paired, so the 500 timeout runs out and gives -2.
        assertEquals(-2, missing.initializeAPI(500));
        // The failed search must leave no Bluetooth connection open.
        assertEquals(0, CommBluetoothManager.getInstance().getNumberConnections());
        reader = MiuraStandIn.pair(MiuraStandIn.SERIAL);
        assertEquals(0, pinpad.initializeAPI(15000));
    }

    @Test
    public void swipeThenOnlinePin() throws Exception {
        assertEquals(0, start("000000001500"));
        reader.swipe(new Card("5500000000000004", "2512", "120"));
        GetCardResponse card = new GetCardResponse();
        assertEquals(0, read(card, 0));
        assertEquals(1, card.getCardType());
        String track2 = ";5500000000000004=25121200000000000?";
        // The tracks string has three-digit fields around track 1 (from %B to ?), then track 2
        // verbatim (36 characters), then a closing 000; the card type above is 1, where chip reads
        // give 2.
        assertTrue(card.getTracks().matches("\\d{3}\\d{3}%B[^?]*\\?\\d{3}" + java.util.regex.Pattern.quote(track2) + "000"));
        // Swiped PANs are masked with asterisks and keep four digits at each end; the chip read
        // masks with F.
        assertEquals("5500********0004", card.getMaskedPan());

        // The PIN is queued before readPin is called, so the reader has digits to answer with;
        // readPin must then fill 16 characters of PIN block and 20 of KSN.
        reader.typePin("1234");
        StringBuilder pinblock = new StringBuilder();
        StringBuilder ksn = new StringBuilder();
        assertEquals(0, pinpad.readPin(2, 1, "", 4, 6, "Ingrese PIN", "Gracias", 9999, pinblock, ksn));
        assertEquals(16, pinblock.length());
        assertEquals(20, ksn.length());
    }

    @Test
    public void chipCryptogramAndCompletion() throws Exception {
        Card chip = new Card("4111111111111111", "2712", "201").application("A0000000031010", "VISA");
        assertEquals(0, start("000000001500"));
        reader.insert(chip);
        GetCardResponse card = new GetCardResponse();
        assertEquals(0, read(card, 0));
        assertEquals(2, card.getCardType());
        assertEquals("4111FFFFFFFF1111", card.getMaskedPan());
        assertEquals(20, card.getKSN().length());

        GenerateCryptogramResponse cryptogram = new GenerateCryptogramResponse();
        // The requested tags come back as TLV, starting with 9F06, length 07, and then the
        // seven-byte AID chosen at read time.
        assertEquals(0, pinpad.generateCriptogram("000000001500", "0", "00", "0600", "00", "0600", BIT55, 2, 1, "", cryptogram));
        assertEquals((byte) 0x80, cryptogram.getOutCryptType());
        assertTrue(cryptogram.getOutCrypt().startsWith("9F0607A0000000031010"));

        CompleteEMVTransactionResponse approved = new CompleteEMVTransactionResponse();
        // The host data is one TLV, tag 8A with length 02; a last byte of 30 gives type 0x40,
        // while 35 gives 0x00 below.
        assertEquals(0, pinpad.completeEMVTransaction("8A023030", "9F27;95", approved));
        assertEquals((byte) 0x40, approved.getOutCryptType());
        CompleteEMVTransactionResponse declined = new CompleteEMVTransactionResponse();
        assertEquals(0, pinpad.completeEMVTransaction("8A023035", "9F27;95", declined));
        assertEquals((byte) 0x00, declined.getOutCryptType());
    }

    @Test
    public void chipWithTwoApplicationsAsksWhichOne() throws Exception {
        assertEquals(0, start("000000001500"));
        reader.insert(new Card("5500000000000004", "2712", "201")
                .application("A0000000041010", "MASTERCARD").application("A0000000043060", "MAESTRO"));
        GetCardResponse card = new GetCardResponse();
        // Choice 1 picks the second list item, MAESTRO, whose AID alone fills the output because
        // only 9F06 is requested.
        assertEquals(0, read(card, 1));
        assertEquals(2, card.getCardType());
        GenerateCryptogramResponse cryptogram = new GenerateCryptogramResponse();
        assertEquals(0, pinpad.generateCriptogram("000000001500", "0", "00", "0600", "00", "0600", "9F06", 2, 1, "", cryptogram));
        assertEquals("9F0607A0000000043060", cryptogram.getOutCrypt());
    }

    @Test
    public void brokenChipIsAnEmvError() throws Exception {
        assertEquals(0, start("000000001500"));
        reader.insert(new Card("4111111111111111", "2712", "201").application("A0000000031010", "VISA").brokenChip());
        // A broken chip ends the read with -14.
        assertEquals(-14, read(new GetCardResponse(), 0));
    }

    @Test
    public void emvParametersAndFirmware() throws Exception {
        EMV_AIDsConfig aid = new EMV_AIDsConfig();
        aid.setAID("A0000000031010");
        aid.setTerminalTags(new String[] {"9F1A=0600"});
        EMV_CAPKBean capk = new EMV_CAPKBean();
        capk.setRID("A000000003");
        capk.setModule("AB");
        // The timestamp is ten digits; setEmvParameters stores it and writes the AID into the
        // reader's contact.cfg.
        assertEquals(0, pinpad.setEmvParameters("2026121601", new EMV_AIDsConfig[] {aid}, new EMV_CAPKBean[] {capk}));
        StringBuilder timestamp = new StringBuilder();
        assertEquals(0, pinpad.getEmvParametersTimestamp(timestamp));
        assertEquals("2026121601", timestamp.toString());
        assertTrue(new String(reader.file("contact.cfg")).contains("A0000000031010"));

        // createTempFile adds random characters to the prefix, and the reader keeps the upload
        // under that full file name.
        File firmware = File.createTempFile("M000-MPI-V1-42", ".tar.gz");
        Files.write(firmware.toPath(), "firmware image".getBytes());
        // Firmware goes in three steps, prepare, upload and confirm, and each must give 0.
        assertEquals(0, pinpad.prepareForFirmwareUpdate());
        assertEquals(0, pinpad.firmwareUpdate(firmware.getPath()));
        assertEquals("firmware image", new String(reader.file(firmware.getName())));
        assertEquals(0, pinpad.confirmFirmwareUpdate());
    }
}

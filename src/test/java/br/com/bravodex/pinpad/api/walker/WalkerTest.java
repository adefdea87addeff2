/*
 * Runs the Walker pinpad from PinpadFactory against WalkerReaderStandIn: device info and refused
 * calls, EMV parameter requests whose answers are read back from the log, and a chip, swipe, chip
 * sequence on one open pinpad. The reader is plugged in fresh before each test, and each test
 * opens its own pinpad through open. Reads poll the same way MiuraTest does, and also keep waiting
 * while the answer is -4.
 */
package br.com.bravodex.pinpad.api.walker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.bbpos.emvswipe.WalkerReaderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import br.com.bravodex.pinpad.api.PinpadFactory;
import br.com.bravodex.pinpad.api.PinpadInterface;
import br.com.bravodex.pinpad.api.bean.CompleteEMVTransactionResponse;
import br.com.bravodex.pinpad.api.bean.DeviceInitializationInfo;
import br.com.bravodex.pinpad.api.bean.DeviceStatusBean;
import br.com.bravodex.pinpad.api.bean.GenerateCryptogramResponse;
import br.com.bravodex.pinpad.api.bean.GetCardResponse;
import stubs.Card;

/** The Walker jobs through PinpadFactory, against the Walker reader stand-in on the audio link. */
@RunWith(RobolectricTestRunner.class)
public class WalkerTest {

    /**
     * The same tag list as MiuraTest, with 5F2A added.
     */
    private static final String BIT55 = "9F06;82;9F26;9F27;9F36;9F10;95;9F37;9A;9F02;9C;5F2A";
    private WalkerReaderStandIn reader;
    private PinpadInterface pinpad;
    private Activity activity;

    @Before
    public void plugIn() {
        reader = WalkerReaderStandIn.plugIn();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private PinpadInterface open() {
        // Created with an empty name and opened with timeout 0, and both are accepted.
        pinpad = PinpadFactory.createPinpadInterface(new DeviceInitializationInfo("WALKER", "", ""));
        assertEquals(0, pinpad.initializeAPI(0));
        return pinpad;
    }

    /** Polls as the app does (a chip read answers -4 until the application list is in). */
    private int read(PinpadInterface pinpad, GetCardResponse card, int choice) throws InterruptedException {
        // Starts at -6 so that the loop polls at least once.
        int ret = -6;
        // Keeps polling while the answer is -6 or -4; after 500 tries it returns the last code,
        // which may still be one of these.
        for (int i = 0; i < 500 && (ret == -6 || ret == -4); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                Thread.sleep(200); // a person takes a moment to choose
                shadowOf(dialog).clickOnItem(choice);
            }
            ret = pinpad.getReadCardResult(card, activity);
            Thread.sleep(20);
        }
        return ret;
    }

    /** Starts a read on the open pinpad, hands the card to the reader and polls for the result. */
    private int readCard(Card given, boolean insert, int choice, GetCardResponse card) throws InterruptedException {
        // Every read uses a twelve-digit amount and a twelve-digit timestamp.
        assertEquals(0, pinpad.startReadCard("000000001500", "000000000000", "0600", "00", "00", "261216103000", "Elija"));
        if (insert) {
            reader.insert(given);
        } else {
            reader.swipe(given);
        }
        return read(pinpad, card, choice);
    }

    private String chipSale(Card chip, int choice, String maskedPan) throws InterruptedException {
        GetCardResponse card = new GetCardResponse();
        assertEquals(0, readCard(chip, true, choice, card));
        assertEquals(2, card.getCardType());
        assertEquals(maskedPan, card.getMaskedPan());
        assertEquals(20, card.getKSN().length());
        GenerateCryptogramResponse cryptogram = new GenerateCryptogramResponse();
        // Requests BIT55 with key type 2, slot 1 and no working key, as the other tests do.
        assertEquals(0, pinpad.generateCriptogram("000000001500", "0", "00", "0600", "00", "0600", BIT55, 2, 1, "", cryptogram));
        assertEquals((byte) 0x80, cryptogram.getOutCryptType());
        return cryptogram.getOutCrypt();
    }

    /** What WalkerComm logged of the reader's answer to the EMV card data request. */
    private static String emvCardDataAnswer() throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            // Lines starting with "Inicio" or "Fim" are skipped, so the first other line under
            // this tag is taken as the answer.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("onReturnEmvCardDataResult")) {
                if (!item.msg.startsWith("Inicio") && !item.msg.startsWith("Fim")) {
                    // Clearing the log lets the next call see only the next answer.
                    ShadowLog.clear();
                    return item.msg;
                }
            }
            Thread.sleep(20);
        }
        // Returns null after 250 checks 20 ms apart, about 5 s.
        return null;
    }

    @Test
    public void deviceInfoAndUnsupportedCalls() {
        PinpadInterface pinpad = open();
        DeviceStatusBean info = new DeviceStatusBean();
        assertEquals(0, pinpad.getDeviceInfo(info));
        assertEquals(WalkerReaderStandIn.FIRMWARE, info.getFirmwareVersion());
        assertEquals("Battery:" + WalkerReaderStandIn.BATTERY, info.getExtra());
        assertEquals(-1, pinpad.startReadCard("1500", "0", "0600", "00", "20", "261216103000", "Elija"));
        // The text and PIN calls answer -9 on this reader.
        assertEquals(-9, pinpad.writeText("hola"));
        assertEquals(-9, pinpad.readPin(2, 1, "", 4, 6, "PIN", "ok", 10, new StringBuilder(), new StringBuilder()));
        assertEquals(0, pinpad.finalizeAPI());
    }

    @Test
    public void emvParametersAskTheReaderForTheCardData() throws Exception {
        PinpadInterface pinpad = open();
        // With null AID and CAPK arrays the call still returns 0 and makes the reader report its
        // card data, which is empty while no card is inserted.
        assertEquals(0, pinpad.setEmvParameters("2026121601", null, null));
        assertEquals("Sem tlv ...0", emvCardDataAnswer());
        reader.insert(new Card("4111111111111111", "2712", "201").application("A0000000031010", "VISA"));
        assertEquals(0, pinpad.setEmvParameters("2026121601", null, null));
        // After the card is inserted, the logged answer gives a TLV length of 80.
        assertEquals("TLV length = 80", emvCardDataAnswer());
    }

    @Test
    public void cardAfterCardOnOnePinpad() throws Exception {
        open();
        // Choice 1 picks VISA ELECTRON, the second application, whose AID leads the cryptogram.
        String first = chipSale(new Card("4111111111111111", "2712", "201")
                .application("A0000000031010", "VISA CREDITO").application("A0000000032010", "VISA ELECTRON"), 1, "4111FFFFFFFF1111");
        assertTrue(first.startsWith("9F0607A0000000032010"));
        CompleteEMVTransactionResponse completion = new CompleteEMVTransactionResponse();
        // Tag 91 has length 0A, ten bytes: the eight of 1122334455667788 plus 3030; then tag 8A
        // carries 3030.
        assertEquals(0, pinpad.completeEMVTransaction("910A1122334455667788" + "3030" + "8A023030", "9F27;95", completion));
        // Only the requested tags come back: 9F27 with the single byte 40, and 95 with five zero
        // bytes.
        assertEquals("9F270140" + "95050000000000", completion.getOutCrypt());

        GetCardResponse swiped = new GetCardResponse();
        assertEquals(0, readCard(new Card("4111111111111111", "2712", "101"), false, 0, swiped));
        assertEquals(1, swiped.getCardType());
        // Tracks are hex with three-digit byte counts: 052 followed by 104 hex digits, 036
        // followed by 72, and 000 for an empty third field.
        assertTrue(swiped.getTracks().matches("052[0-9A-F]{104}036[0-9A-F]{72}000"));

        // A second chip read after a swipe on the same open pinpad shows that nothing carries over
        // between reads.
        String second = chipSale(new Card("5500000000000004", "2512", "201").application("A0000000041010", "MASTERCARD"),
                0, "5500FFFFFFFF0004");
        assertTrue(second.startsWith("9F0607A0000000041010"));
        completion = new CompleteEMVTransactionResponse();
        assertEquals(0, pinpad.completeEMVTransaction("8A023035", "9F27;95", completion));
        // A last host byte of 35 gives 9F27 the value 00.
        assertEquals("9F270100" + "95050000000000", completion.getOutCrypt());

        // A broken chip gives -7 here, where the Miura reader gives -14.
        assertEquals(-7, readCard(new Card("4111111111111111", "2712", "201").brokenChip(), true, 0, new GetCardResponse()));
        assertEquals(0, pinpad.finalizeAPI());
    }
}

package br.com.bravodex.pinpad.api.walker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
        pinpad = PinpadFactory.createPinpadInterface(new DeviceInitializationInfo("WALKER", "", ""));
        assertEquals(0, pinpad.initializeAPI(0));
        return pinpad;
    }

    /** Polls as the app does (a chip read answers -4 until the application list is in). */
    private int read(PinpadInterface pinpad, GetCardResponse card, int choice) throws InterruptedException {
        int ret = -6;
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

    private String chipSale(String amount, Card chip, int choice) throws InterruptedException {
        PinpadInterface pinpad = open();
        assertEquals(0, pinpad.startReadCard(amount, "000000000000", "0600", "00", "00", "261216103000", "Elija"));
        reader.insert(chip);
        GetCardResponse card = new GetCardResponse();
        assertEquals(0, read(pinpad, card, choice));
        assertEquals(2, card.getCardType());
        assertEquals("4111FFFFFFFF1111", card.getMaskedPan());
        assertEquals(20, card.getKSN().length());
        GenerateCryptogramResponse cryptogram = new GenerateCryptogramResponse();
        assertEquals(0, pinpad.generateCriptogram(amount, "0", "00", "0600", "00", "0600", BIT55, 2, 1, "", cryptogram));
        assertEquals((byte) 0x80, cryptogram.getOutCryptType());
        return cryptogram.getOutCrypt();
    }

    @Test
    public void deviceInfoAndUnsupportedCalls() {
        PinpadInterface pinpad = open();
        DeviceStatusBean info = new DeviceStatusBean();
        assertEquals(0, pinpad.getDeviceInfo(info));
        assertEquals(WalkerReaderStandIn.FIRMWARE, info.getFirmwareVersion());
        assertEquals("Battery:" + WalkerReaderStandIn.BATTERY, info.getExtra());
        assertEquals(-1, pinpad.startReadCard("1500", "0", "0600", "00", "20", "261216103000", "Elija"));
        assertEquals(-9, pinpad.writeText("hola"));
        assertEquals(-9, pinpad.readPin(2, 1, "", 4, 6, "PIN", "ok", 10, new StringBuilder(), new StringBuilder()));
        assertEquals(0, pinpad.finalizeAPI());
    }

    @Test
    public void swipe() throws Exception {
        PinpadInterface pinpad = open();
        assertEquals(0, pinpad.startReadCard("000000001500", "000000000000", "0600", "00", "00", "261216103000", "Elija"));
        reader.swipe(new Card("4111111111111111", "2712", "101"));
        GetCardResponse card = new GetCardResponse();
        assertEquals(0, read(pinpad, card, 0));
        assertEquals(1, card.getCardType());
        assertTrue(card.getTracks().matches("052[0-9A-F]{104}036[0-9A-F]{72}000"));
    }

    @Test
    public void chipSalesAndCompletion() throws Exception {
        String first = chipSale("000000001500", new Card("4111111111111111", "2712", "201")
                .application("A0000000031010", "VISA CREDITO").application("A0000000032010", "VISA ELECTRON"), 1);
        assertTrue(first.startsWith("9F0607A0000000032010"));
        CompleteEMVTransactionResponse completion = new CompleteEMVTransactionResponse();
        assertEquals(0, pinpad.completeEMVTransaction("910A1122334455667788" + "3030" + "8A023030", "9F27;95", completion));
        assertEquals("9F270140" + "95050000000000", completion.getOutCrypt());
        assertEquals(0, pinpad.finalizeAPI());

        String second = chipSale("000000002500", new Card("4111111111111111", "2712", "201")
                .application("A0000000031010", "VISA CREDITO"), 0);
        String arqc = "9F2608(.{16})";
        assertNotEquals(first.replaceAll(".*" + arqc + ".*", "$1"), second.replaceAll(".*" + arqc + ".*", "$1"));
    }
}

/*
 * Drives CardFactory over a scripted Dummy pinpad. Each case builds a factory with a freshly
 * set-up Activity, starts a card read or a PIN entry, and records every ICardListener callback as
 * a string in events. settle pumps the main looper until something arrives and then a little
 * longer. Because of that extra wait, asserting a one-element list proves that exactly one
 * callback came.
 */
package py.com.onestech.minipos.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.bravodex.pinpad.api.bean.DeviceInitializationInfo;
import br.com.bravodex.pinpad.api.bean.GenerateCryptogramResponse;
import br.com.bravodex.pinpad.api.bean.GetCardResponse;
import br.com.bravodex.pinpad.api.dummy.Dummy;

/** CardFactory's outcomes of a read and of a PIN entry, over a Dummy pinpad that answers in turn. */
@RunWith(RobolectricTestRunner.class)
public class CardFactoryTest {

    /**
     * Synchronized so that adds from whichever thread runs the callbacks do not race the test's
     * copy in settle.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private final ICardListener app = new ICardListener() {
        public void onReadCard(GetCardResponse response, GenerateCryptogramResponse cryptogram) { events.add("read with cryptogram"); }
        public void onReadCard(GetCardResponse response) { events.add("read"); }
        public void onReadCard(String pinblock, String pinKsn) { events.add("pin " + pinblock); }
        public void onError(String message) { events.add("error " + message); }
    };

    /** Answers each poll with the next read: "timeout", "swipe" or the masked PAN of a chip card. */
    private static class Pinpad extends Dummy {
        private final String[] reads;
        /**
         * Counts calls to getReadCardResult; readOutcomes checks it to prove that a timeout is not
         * polled again.
         */
        private int polls;

        Pinpad(String... reads) {
            super(new DeviceInitializationInfo("DUMMY", "", ""));
            this.reads = reads;
        }

        @Override
        public int getReadCardResult(GetCardResponse response, Activity activity) {
            // Past the end of the script the last entry repeats: Pinpad("4111", "swipe") answers
            // "4111" on the first poll and "swipe" on the second and every later one.
            String read = reads[Math.min(polls++, reads.length - 1)];
            if (read.equals("timeout")) {
                return -2;
            }
            // Any entry other than the two keywords becomes a chip read, card type 2, whose masked
            // PAN is the entry itself; "swipe" gives type 1.
            response.setCardType(read.equals("swipe") ? 1 : 2);
            response.setMaskedPan(read);
            return 0;
        }

        @Override
        public int generateCriptogram(String amount, String amountOther, String transType, String transCurrency,
                String transCurrencyExp, String termCountryCode, String bit55Format, int keyType, int slot, String wk,
                GenerateCryptogramResponse response) {
            return -5; // the chip fails
        }

        @Override
        public int readPin(int keyType, int slot, String wk, int min, int max, String pinMessage,
                String afterPinMessage, int timeout, StringBuilder pinblock, StringBuilder ksn) {
            return -3; // the entry fails on the reader
        }
    }

    private CardFactory factory(Pinpad pinpad) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new CardFactory(app, 1500.0, "0600", "261216120000", "Elija aplicacion", activity, pinpad);
    }

    /** The events of the first callback and of the next 200 ms, which a repeat would reach. */
    private List<String> settle() throws InterruptedException {
        // Waits up to 100 rounds of 20 ms, about two seconds, for the first event. It then always
        // runs ten more rounds (200 ms) so that a repeated callback would also land. The copy it
        // returns is not changed when events is cleared for the next case.
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return new ArrayList<>(events);
    }

    @Test
    public void readOutcomes() throws Exception {
        Pinpad timesOut = new Pinpad("timeout");
        factory(timesOut).startReadCard();
        List<String> seen = settle();
        assertEquals(1, timesOut.polls);
        assertEquals(List.of("error Tiempo agotado, reinicie el cobro"), seen);

        events.clear();
        // These two chip cases differ only in the masked PAN and the next poll. "41" alone ends in
        // the read error, while "4111" followed by a swipe ends in a single plain read.
        factory(new Pinpad("41")).startReadCard();
        assertEquals(List.of("error Ocurrio un error al leer la tarjeta"), settle());

        events.clear();
        factory(new Pinpad("4111", "swipe")).startReadCard();
        assertEquals(List.of("read"), settle());
    }

    @Test
    public void failedPinEntryIsReported() throws Exception {
        // readPin returning -3 reaches onError with the same message as a failed read.
        factory(new Pinpad("swipe")).readPin();
        assertEquals(List.of("error Ocurrio un error al leer la tarjeta"), settle());
    }
}

/*
 * Drives the Dummy pinpad from PinpadFactory with valid and invalid arguments, expecting -1 for
 * each rejected argument and 0 when all pass. Each test uses its own instance.
 */
package br.com.bravodex.pinpad.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.bravodex.pinpad.api.bean.CompleteEMVTransactionResponse;
import br.com.bravodex.pinpad.api.bean.DeviceInitializationInfo;
import br.com.bravodex.pinpad.api.bean.GenerateCryptogramResponse;
import br.com.bravodex.pinpad.api.bean.GetCardResponse;
import br.com.bravodex.pinpad.api.dummy.Dummy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The argument checks every device runs first, seen through the Dummy device. */
@RunWith(RobolectricTestRunner.class)
public class PinpadInterfaceBaseTest {

	private final PinpadInterface pinpad = PinpadFactory.createPinpadInterface(new DeviceInitializationInfo("DUMMY", "", ""));

	@Test
	public void factoryGivesTheDummyAndNullForUnknownModels() {
		assertTrue(pinpad instanceof Dummy);
		// The lowercase model "miura" yields null, though "MIURA" builds a reader in MiuraTest.
		assertEquals(null, PinpadFactory.createPinpadInterface(new DeviceInitializationInfo("miura", "", "")));
		GetCardResponse card = new GetCardResponse();
		// The Dummy answers at once with card type 1, even with a null Activity.
		assertEquals(0, pinpad.getReadCardResult(card, null));
		assertEquals(1, card.getCardType());
		StringBuilder kcv = new StringBuilder();
		assertEquals(0, pinpad.getKeyKCV(1, kcv));
		assertEquals("FFEEDD", kcv.toString());
	}

	@Test
	public void startReadCardChecksLengthsAndNumbers() {
		assertEquals(0, pinpad.startReadCard("1500", "0", "600", "0", "00", "240101120000", "t"));
		assertEquals(-1, pinpad.startReadCard("15x0", "0", "600", "0", "00", "240101120000", "t"));
		// A fifth argument of three characters instead of two is refused; the next line refuses a
		// ten-digit timestamp where a twelve-digit one passes.
		assertEquals(-1, pinpad.startReadCard("1500", "0", "600", "0", "000", "240101120000", "t"));
		assertEquals(-1, pinpad.startReadCard("1500", "0", "600", "0", "00", "2401011200", "t"));
	}

	@Test
	public void keyAndSlotChecks() {
		GenerateCryptogramResponse response = new GenerateCryptogramResponse();
		// Key type 3, a non-empty working key of the wrong length and slot 100 are each refused;
		// type 2 with slot 1 and an empty key passes.
		assertEquals(-1, pinpad.generateCriptogram("1", "0", "00", "600", "0", "600", "9F26", 3, 1, "", response));
		assertEquals(-1, pinpad.generateCriptogram("1", "0", "00", "600", "0", "600", "9F26", 1, 1, "short", response));
		assertEquals(-1, pinpad.generateCriptogram("1", "0", "00", "600", "0", "600", "9F26", 2, 100, "", response));
		assertEquals(0, pinpad.generateCriptogram("1", "0", "00", "600", "0", "600", "9F26", 2, 1, "", response));
		// Length limits given as 6 then 4 are refused, while MiuraTest passes 4 then 6.
		assertEquals(-1, pinpad.readPin(2, 1, "", 6, 4, "m", "a", 10, new StringBuilder(), new StringBuilder()));
		assertEquals(-1, pinpad.importMK(1, 1, "00"));
		// A 32-digit key clears the checks, and the Dummy then answers -9.
		assertEquals(-9, pinpad.importMK(1, 1, "00112233445566778899AABBCCDDEEFF"));
	}

	@Test
	public void hostDataMustBeWholeBytesAndTimestampTenDigits() {
		CompleteEMVTransactionResponse response = new CompleteEMVTransactionResponse();
		// Seven hex digits do not make whole bytes and give -1; eight pass.
		assertEquals(-1, pinpad.completeEMVTransaction("8A02303", "95", response));
		assertEquals(0, pinpad.completeEMVTransaction("8A023030", "95", response));
		assertEquals(-1, pinpad.setEmvParameters("123", null, null));
		// Alignment 4 is refused.
		assertEquals(-1, pinpad.writeText(1, 4, "x"));
	}
}

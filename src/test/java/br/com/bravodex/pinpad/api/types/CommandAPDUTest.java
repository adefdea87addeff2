/*
 * Checks how CommandAPDU lays out its bytes.
 */
package br.com.bravodex.pinpad.api.types;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommandAPDUTest {

	@Test
	public void changingDataOrLeRebuildsTheWholeCommand() {
		CommandAPDU header = new CommandAPDU((byte) 0x00, (byte) 0xD6, (byte) 0x81, (byte) 0x02);
		header.setLe((byte) 0x10);
		assertEquals("00D6810210", Utils.ByteArrayToHexString(header.getAPDU()));
		header.setData(new byte[] {0x0A, 0x0B, 0x0C});
		// Setting data puts its length byte 03 after the four header bytes and keeps Le last;
		// shrinking the data to one byte rewrites that length to 01.
		assertEquals("00D68102030A0B0C10", Utils.ByteArrayToHexString(header.getAPDU()));
		header.setData(new byte[] {0x0A});
		assertEquals("00D68102010A10", Utils.ByteArrayToHexString(header.getAPDU()));
	}

	@Test
	public void parsesARawCommandWithLongData() {
		byte[] raw = new byte[5 + 200];
		raw[1] = (byte) 0xD2;
		// A length byte of 200 is read as unsigned, so all 200 data bytes, up to index 204, are
		// taken.
		raw[4] = (byte) 200;
		raw[204] = 0x7F;
		CommandAPDU command = new CommandAPDU(raw);
		assertEquals(200, command.getData().length);
		assertEquals(0x7F, command.getData()[199]);
	}
}

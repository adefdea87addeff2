/*
 * Exercises TLVData parsing, tag search, multi-byte lengths and parent rebuilds, plus the Miura
 * packet framing in Utils.
 */
package br.com.bravodex.pinpad.api.types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TLVDataTest {

	@Test
	public void parsesNestedTemplateAndFindsTags() {
		// E1's length 0A covers exactly 5A0412345678 (6 bytes) and 9F270180 (4 bytes); the
		// trailing 99 lies outside it and yields no child.
		TLVData e1 = new TLVData("E10A" + "5A0412345678" + "9F27018099");
		assertEquals(2, e1.getChildren().size());
		assertEquals("12345678", Utils.ByteArrayToHexString(e1.findTag(new byte[] {0x5A}).getValue()));
		assertArrayEquals(new byte[] {(byte) 0x80}, e1.findTag(Utils.HexStringToByteArray("9F27")).getValue());
		assertNull(e1.findTag(new byte[] {}));
	}

	@Test
	public void buildsLongLengthsAndRebuildsParentFromChildren() {
		// Lengths from 128 up take the prefix 81 and one byte; 300 needs 82 and two bytes, 01 2C.
		assertArrayEquals(new byte[] {(byte) 0x81, (byte) 0x80}, TLVData.getLenBytes(128));
		assertArrayEquals(new byte[] {(byte) 0x81, (byte) 0xC8}, TLVData.getLenBytes(200));
		assertArrayEquals(new byte[] {(byte) 0x82, 0x01, 0x2C}, TLVData.getLenBytes(300));
		TLVData parsed = new TLVData(new TLVData(new byte[] {0x5F, 0x20}, new byte[300]).getRawData());
		assertEquals(300, parsed.getLen());

		TLVData template = new TLVData(new byte[] {(byte) 0xE0}, new byte[1], new byte[1]);
		template.getChildren().add(new TLVData(new byte[] {(byte) 0x9C}, new byte[] {0x00}));
		// The value is rebuilt from the child, so the length becomes 03 and the value given to the
		// constructor is dropped.
		template.updateFromChildren();
		assertEquals("E0039C0100", Utils.ByteArrayToHexString(template.getRawData()));
		TLVData parsedTemplate = new TLVData(template.getRawData());
		// On a parsed template, a child's setValue already updates the parent's raw bytes and
		// length, from 03 to 04, without an explicit rebuild.
		parsedTemplate.getChildren().get(0).setValue(new byte[] {0x20, 0x21});
		assertEquals("E0049C022021", Utils.ByteArrayToHexString(parsedTemplate.getRawData()));

		TLVData nested = new TLVData("E105" + "E2039C0100");
		nested.findTag(new byte[] {(byte) 0x9C}).setValue(new byte[] {0x20, 0x21});
		// Both levels grow by one byte: E2 from 03 to 04 and E1 from 05 to 06.
		assertEquals("E106E2049C022021", Utils.ByteArrayToHexString(nested.getRawData()));
		assertEquals(6, nested.getLen());
	}

	@Test
	public void framesMiuraPacketsWithXorLrc() {
		byte[] packet = Utils.buildMiuraPacket(new byte[] {(byte) 0xD0, 0x02, 0x00, 0x00});
		// The last byte is the XOR of all bytes before it: 01^00^04 is 05, ^D0 is D5, ^02 is D7,
		// and the zeros leave it unchanged.
		assertEquals("0100" + "04" + "D0020000" + "D7", Utils.ByteArrayToHexString(packet));
		assertArrayEquals(new byte[] {(byte) 0xD0, 0x02, 0x00, 0x00}, Utils.getDataFromMiuraPacket(packet));
		// checkResponse matches the status bytes at the end of the response.
		assertEquals(true, Utils.checkResponse(new byte[] {0x01, (byte) 0x90, 0x00}, new byte[] {(byte) 0x90, 0x00}));
		assertEquals(false, Utils.checkResponse(new byte[] {(byte) 0x9F, 0x25}, new byte[] {(byte) 0x90, 0x00}));
	}
}

/*
 * Static helpers that turn bytes into upper-case hex and back, and that wrap data in a packet with
 * a one-byte length or read the data back out. buildMiuraPacket computes getLRC over every byte
 * before the last.
 */
package br.com.bravodex.pinpad.api.types;

import java.util.Arrays;

/**
 * Hex conversion and Miura packet framing: NAD, PCB, LEN, data, then the LRC, which is the XOR of
 * every byte before it.
 */
public class Utils {

	private static final byte MIURA_NAD = 0x01;
	private static final byte MIURA_PCB = 0x00;

	public static String ByteArrayToHexString(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			// & 0xFF keeps negative bytes from printing sign-extended, so -1 becomes FF.
			hex.append(String.format("%02X", b & 0xFF));
		}
		return hex.toString();
	}

	public static byte[] HexStringToByteArray(String hex) {
		// An odd-length string loses its last character; a non-hex pair makes parseInt throw.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	/**
	 * Big-endian, e.g. 1500 gives {0x00, 0x00, 0x05, 0xDC}.
	 */
	public static byte[] getBytesFromInt(int value) {
		return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
	}

	public static byte getLRC(byte[] data) {
		byte lrc = 0;
		for (byte b : data) {
			lrc ^= b;
		}
		return lrc;
	}

	public static byte[] buildMiuraPacket(byte[] data) {
		byte[] packet = new byte[data.length + 4];
		packet[0] = MIURA_NAD;
		packet[1] = MIURA_PCB;
		// The length is one byte, so data over 255 bytes wraps: 256 bytes records 0.
		packet[2] = (byte) data.length;
		System.arraycopy(data, 0, packet, 3, data.length);
		packet[packet.length - 1] = getLRC(Arrays.copyOf(packet, packet.length - 1));
		return packet;
	}

	public static byte[] getDataFromMiuraPacket(byte[] packet) {
		// & 0xFF reads the length as 0 to 255; the LRC byte is neither checked nor returned.
		return Arrays.copyOfRange(packet, 3, 3 + (packet[2] & 0xFF));
	}

	/**
	 * True when the response ends with the two status bytes given.
	 */
	public static boolean checkResponse(byte[] response, byte[] status) {
		return response.length >= 2 && response[response.length - 2] == status[0]
				&& response[response.length - 1] == status[1];
	}
}

/*
 * Encrypts and decrypts byte data, given and returned as hex strings, with a JCA Cipher whose
 * transformation name is built at run time from byte arrays held in CipherParts,
 * EmvSwipeController and TonePlayer. encryptHex and decryptHex parse the hex input, call encrypt
 * or decrypt, and format the result back to lowercase hex. Keys of 8 or 16 bytes are widened to 24
 * bytes before the key spec is made. Chaining across 8-byte blocks is done by hand with XOR, so
 * encrypt and decrypt must stay in step with each other.
 */
package com.bbpos.emvswipe;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers that expand 8, 16 or 24 byte keys to 24 bytes, convert hex strings
 * and encrypt or decrypt data in blocks of 8 bytes.
 */
final class TripleDesCipher {
	// Placeholder key bytes
	protected static final byte[] defaultKey = new byte[] { 0, 0, 0, 0, 0,
			0, 0, 0 };
	// Placeholder key part
	protected static final byte[] keyBytes = new byte[8];

	/**
	 * Widens the key to 24 bytes: an 8-byte key K becomes K|K|K, a 16-byte key A|B becomes A|B|A,
	 * and a 24-byte key is copied as is; any other length leaves the result zero-filled.
	 */
	private static byte[] expandKey(final byte[] key) {
		byte[] expanded = new byte[24];
		if (key.length == 8) {
			for (int i = 0; i < 8; ++i) {
				expanded[i] = key[i];
				expanded[i + 8] = key[i];
				expanded[i + 16] = key[i];
			}
		} else if (key.length == 16) {
			for (int j = 0; j < 8; ++j) {
				expanded[j] = key[j];
				expanded[j + 8] = key[j + 8];
				expanded[j + 16] = key[j];
			}
		} else if (key.length == 24) {
			for (int k = 0; k < 24; ++k) {
				expanded[k] = key[k];
			}
		}
		return expanded;
	}

	/**
	 * Emits two lowercase hex digits per byte, high nibble first; the 0xF masks drop sign
	 * extension, so the byte -1 gives "ff" and 10 gives "0a".
	 */
	private static String toHex(final byte[] bytes) {
		String s = "";
		for (int i = 0; i < bytes.length; ++i) {
			s = s + Integer.toString((bytes[i] >> 4) & 0xF, 16)
					+ Integer.toString(bytes[i] & 0xF, 16);
		}
		return s;
	}

	/**
	 * Parses pairs of hex digits; "ff" parses to 255, which the cast stores as -1, and an
	 * odd-length string makes substring throw on its last pair.
	 */
	private static byte[] fromHex(final String hex) {
		final byte[] array = new byte[hex.length() / 2];
		for (int i = 0; i < hex.length(); i += 2) {
			array[i / 2] = (byte) (Integer.parseInt(hex.substring(i, i + 2),
					16));
		}
		return array;
	}

	protected static String encryptHex(final String dataHex, final String keyHex) {
		return toHex(encrypt(fromHex(dataHex), fromHex(keyHex)));
	}

	protected static String decryptHex(final String dataHex, final String keyHex) {
		return toHex(decrypt(fromHex(dataHex), fromHex(keyHex)));
	}

	private static byte[] encrypt(final byte[] data, final byte[] key) {
		// The three arrays are joined into 21 bytes; their lengths must sum to at most 21 or
		// arraycopy throws, and any unused tail stays zero.
		final byte[] transformation = new byte[21];
		System.arraycopy(CipherParts.transformationHead,
				0, transformation, 0, CipherParts.transformationHead.length);
		System.arraycopy(EmvSwipeController.transformationMiddle,
				0, transformation, CipherParts.transformationHead.length,
				EmvSwipeController.transformationMiddle.length);
		System.arraycopy(TonePlayer.transformationTail, 0, transformation,
				CipherParts.transformationHead.length
						+ EmvSwipeController.transformationMiddle.length,
				TonePlayer.transformationTail.length);
		// Algorithm name from the first six bytes; the seventh byte stays zero
		final byte[] algorithm = new byte[7];
		System.arraycopy(CipherParts.transformationHead,
				0, algorithm, 0, algorithm.length - 1);
		final SecretKeySpec secretKeySpec = new SecretKeySpec(expandKey(key), new String(algorithm));
		byte[] encrypted;
		try {
			final Cipher cipher = Cipher.getInstance(new String(transformation));
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			// Output is as long as the input; data.length must be a multiple of 8, otherwise
			// reading data[i + j] throws inside the try and the method returns null.
			encrypted = new byte[data.length];
			byte[] block = new byte[8];
			byte[] previous = new byte[8];
			// Each block is XORed with the previous cipher block, starting from zeros
			for (int i = 0; i < data.length; i += 8) {
				for (int j = 0; j < 8; ++j) {
					block[j] = (byte) (data[i + j] ^ previous[j]);
				}
				// Each 8-byte block is encrypted on its own, and the result is both stored and
				// kept for the next XOR: for blocks P1 and P2, C1 = E(P1) and C2 = E(P2 xor C1).
				previous = cipher.doFinal(block);
				for (int n = 0; n < 8; ++n) {
					encrypted[i + n] = previous[n];
				}
			}
		} catch (Exception e) {
			// Any failure, including an exception from a bad key or an unknown transformation,
			// leaves the result null.
			encrypted = null;
			e.printStackTrace();
		}
		return encrypted;
	}

	protected static byte[] decrypt(final byte[] data, final byte[] key) {
		final byte[] transformation = new byte[21];
		System.arraycopy(CipherParts.transformationHead, 0, transformation, 0,
				CipherParts.transformationHead.length);
		System.arraycopy(EmvSwipeController.transformationMiddle, 0,
				transformation, CipherParts.transformationHead.length,
				EmvSwipeController.transformationMiddle.length);
		System.arraycopy(TonePlayer.transformationTail,
				0, transformation, CipherParts.transformationHead.length
						+ EmvSwipeController.transformationMiddle.length,
				TonePlayer.transformationTail.length);
		// Algorithm name from the first six bytes; the seventh byte stays zero
		final byte[] algorithm = new byte[7];
		System.arraycopy(CipherParts.transformationHead,
				0, algorithm, 0, algorithm.length - 1);
		final SecretKeySpec secretKeySpec = new SecretKeySpec(expandKey(key), new String(algorithm));
		try {
			final Cipher cipher = Cipher.getInstance(new String(transformation));
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
			// The whole input is decrypted in one call; if the cipher rejects the length, a caught
			// exception makes the method return null.
			final byte[] decrypted = cipher.doFinal(data);
			// Undo the chaining: every block after the first is XORed with the previous input block
			for (int i = 8; i < decrypted.length; ++i) {
				// For each block after the first, plaintext = D(C_b) xor C_(b-1), read from data,
				// which still holds the ciphertext because doFinal returned a new array; the first
				// block needs no XOR because encrypt chained it with zeros.
				decrypted[i] ^= data[i - 8];
			}
			return decrypted;
		} catch (NoSuchPaddingException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (InvalidKeyException e) {
			return null;
		} catch (BadPaddingException e) {
			return null;
		} catch (IllegalBlockSizeException e) {
			return null;
		}
	}


}

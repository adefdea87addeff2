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

	private static byte[] expandKey(final byte[] key) {
		byte[] array = new byte[24];
		if (key.length == 8) {
			for (int i = 0; i < 8; ++i) {
				array[i] = key[i];
				array[i + 8] = key[i];
				array[i + 16] = key[i];
			}
		} else if (key.length == 16) {
			for (int j = 0; j < 8; ++j) {
				array[j] = key[j];
				array[j + 8] = key[j + 8];
				array[j + 16] = key[j];
			}
		} else if (key.length == 24) {
			for (int k = 0; k < 24; ++k) {
				array[k] = key[k];
			}
		}
		return array;
	}

	private static String toHex(final byte[] bytes) {
		String s = "";
		for (int i = 0; i < bytes.length; ++i) {
			final StringBuilder sb = new StringBuilder(String.valueOf(s));
			final int n = (bytes[i] >> 4) & 0xF;
			final int n2 = 16;
			final String string = sb.append(Integer.toString(n, n2))
					.toString();
			s = String.valueOf(new StringBuilder(String.valueOf(string))
					.append(Integer.toString(bytes[i] & 0xF, n2)).toString());
		}
		return s;
	}

	private static byte[] fromHex(final String hex) {
		final byte[] array = new byte[hex.length() / 2];
		for (int i = 0; i < hex.length(); i += 2) {
			array[i / 2] = (byte) (Integer.parseInt(hex.substring(i, i + 2),
					16));
		}
		return array;
	}

	protected static String encryptHex(final String dataHex, final String keyHex) {
		final byte[] encrypt = encrypt(fromHex(dataHex), fromHex(keyHex));
		return toHex(encrypt);
	}

	protected static String decryptHex(final String dataHex, final String keyHex) {
		final byte[] decrypt = decrypt(fromHex(dataHex), fromHex(keyHex));
		return toHex(decrypt);
	}

	private static byte[] encrypt(final byte[] data, final byte[] key) {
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
		byte[] t;
		try {
			final Cipher instance = Cipher.getInstance(new String(transformation));
			instance.init(1, secretKeySpec);
			t = new byte[data.length];
			byte[] block = new byte[8];
			byte[] previous = new byte[8];
			// Each block is XORed with the previous cipher block, starting from zeros
			for (int i = 0; i < data.length; i += 8) {
				for (int j = 0; j < 8; ++j) {
					block[j] = (byte) (data[i + j] ^ previous[j]);
				}
				previous = instance.doFinal(block);
				for (int n = 0; n < 8; ++n) {
					t[i + n] = previous[n];
				}
			}
		} catch (Exception e) {
			t = null;
			final Exception ex = e;
			ex.printStackTrace();
		}
		return t;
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
			final Cipher instance = Cipher.getInstance(new String(transformation));
			instance.init(2, secretKeySpec);
			final byte[] doFinal = instance.doFinal(data);
			// Undo the chaining: every block after the first is XORed with the previous input block
			for (int i = 8; i < doFinal.length; ++i) {
				doFinal[i] ^= data[i - 8];
			}
			return doFinal;
		} catch (NoSuchPaddingException ex3) {
			return null;
		} catch (NoSuchAlgorithmException ex2) {
			return null;
		} catch (InvalidKeyException ex) {
			return null;
		} catch (BadPaddingException ex4) {
			return null;
		} catch (IllegalBlockSizeException ex5) {
			return null;
		}
	}


}

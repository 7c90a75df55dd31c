/*
 * Each byte is XOR-ed with the key byte at the same index modulo the key length: with a 3-byte
 * key, data byte 5 uses key byte 2. bytesToHex writes two digits per byte, high nibble first.
 */
package info.telsavo.rasteniya.util;

/**
 * Byte-wise symmetric cipher of the content database: each byte is XOR-ed with the key's bytes in
 * turn, so the same call both encrypts and decrypts.
 */
public class Crypto {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static byte[] decrypt(String key, byte[] data) {
		byte[] keyBytes = key.getBytes();
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
		}
		return result;
	}

	/**
	 * Upper-case hex, as SQLite's hex() gives it.
	 */
	public static String bytesToHex(byte[] data) {
		char[] result = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// Masking after the shift drops the sign bits that a negative byte brings.
			result[i * 2] = HEX[(data[i] >> 4) & 0x0F];
			result[i * 2 + 1] = HEX[data[i] & 0x0F];
		}
		return new String(result);
	}
}

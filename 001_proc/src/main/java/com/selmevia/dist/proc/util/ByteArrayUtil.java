package com.selmevia.dist.proc.util;

public class ByteArrayUtil {

	/**
	 * Returns a terse hex dump of the contents of a byte array
	 * @param buffer The byte array to dump
	 * @param off The offset to start from
	 * @param len The length of the array
	 * @return The result string
	 */
	public static String getHexDump(byte[] buffer, int off, int len) {
		// Shows at most five bytes: on the sixth it appends ",..." and stops. For example, len 8
		// gives "[a,b,c,d,e,...](8)".
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < len; i++) {
			if (i == 5) {
				sb.append(",...");
				break;
			}
			// A length of 1 means only "[" has been written, so the first value gets no leading
			// comma.
			if (sb.length() != 1) {
				sb.append(",");
			}
			int v = buffer[off + i];
			if (v < 0) {
				v += 256;
			}
			sb.append(Integer.toHexString(v));
		}
		sb.append("]");
		// The total count is added only when the list was cut short.
		if (len > 5) {
			sb.append("(" + len + ")");
		}
		return sb.toString();
	}

	/**
	 * Returns the full hex dump of the contents of a byte array
	 * @param buffer The byte array to dump
	 * @param off The offset to start from
	 * @param len The length of the array
	 * @return The result string
	 */
	public static String getFullHexDump(byte[] buffer, int off, int len) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < len; i++) {
			if (sb.length() != 1) {
				sb.append(",");
			}
			int v = buffer[off + i];
			if (v < 0) {
				v += 256;
			}
			sb.append(Integer.toHexString(v));
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Encodes a buffer into a hexadecimal based string
	 * @param buffer The buffer to encode
	 * @param off The starting offset
	 * @param len The buffer length
	 * @return The encoded string
	 */
	public static String encodeInHex(byte[] buffer, int off, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			int v = buffer[off + i];
			if (v < 0) {
				v += 256;
			}
			// Pads to two digits so every byte takes exactly two characters; for example, 5
			// becomes "05".
			if (v < 16) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(v));
		}
		return sb.toString();
	}

	/**
	 * The opposite of encodeInHex() above
	 * @param value The to-be-decoded string
	 * @return The result byte array
	 * @throws IllegalArgumentException
	 */
	public static byte[] decodeFromHex(String value) {
		char[] valueArray = value.toCharArray();
		// Each byte is read from a pair of characters, so a string of odd length cannot be split.
		if (valueArray.length % 2 != 0) {
			throw new IllegalArgumentException("Unable to convert string: "
					+ value + " from HEX, since its length is odd.");
		}
		byte[] retVal = new byte[valueArray.length / 2];
		for (int i = 0; i < valueArray.length; i += 2) {
			// Pairs from 80 to ff wrap to negative bytes through the cast. Non-hex characters make
			// parseInt throw NumberFormatException.
			retVal[i / 2] = (byte) Integer.parseInt(new String(valueArray, i,
					2), 16);
		}
		return retVal;
	}

}

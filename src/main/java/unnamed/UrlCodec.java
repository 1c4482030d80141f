/*
 * Converts between bytes and form-style URL encoding. encode keeps letters, digits, '-', '_', '.'
 * and '*', turns space into '+' and writes every other byte as '%' plus two uppercase hex digits.
 * decode reverses '+' and '%XX' escapes and reads the resulting bytes as UTF-8.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class UrlCodec {
	/**
	 * Indexed by the unsigned byte value, 0 to 255.
	 */
	private static boolean[] unreservedChars = new boolean[256];

	static {
		int nID;
		for (nID = 97; nID <= 122; ++nID) {
			UrlCodec.unreservedChars[nID] = true;
		}
		for (nID = 65; nID <= 90; ++nID) {
			UrlCodec.unreservedChars[nID] = true;
		}
		for (nID = 48; nID <= 57; ++nID) {
			UrlCodec.unreservedChars[nID] = true;
		}
		UrlCodec.unreservedChars[45] = true;
		UrlCodec.unreservedChars[95] = true;
		UrlCodec.unreservedChars[46] = true;
		UrlCodec.unreservedChars[42] = true;
		UrlCodec.unreservedChars[32] = true;
	}

	public static final String decode(final String text) {
		String result = null;
		try {
			final byte[] utf8Chars = text.getBytes("US-ASCII");
			final byte[] rawChars = unescape(utf8Chars);
			boolean unchanged = utf8Chars == rawChars;
			// same content after unescaping: keep the original string
			if (!unchanged && utf8Chars != null && rawChars != null && utf8Chars.length == rawChars.length) {
				unchanged = true;
				for (int i = 0; i < utf8Chars.length; ++i) {
					if (utf8Chars[i] != rawChars[i]) {
						unchanged = false;
						break;
					}
				}
			}
			// When unescaping changes nothing, as with "abc", the original String is returned.
			// Otherwise "a%41+b" becomes the bytes a, A, space and b, and then the string "aA b".
			if (unchanged) {
				result = text;
			} else {
				result = new String(rawChars, "UTF-8");
			}
		} catch (Exception e) {
			// An invalid or truncated escape, such as "%zz" or a trailing "%4", makes decode
			// return an empty string.
			result = "";
		}
		return result;
	}

	private static byte[] unescape(final byte[] src) throws Exception {
		if (src == null) {
			return null;
		}
		final ByteArrayOutputStream tmp = new ByteArrayOutputStream();
		for (int i = 0; i < src.length; ++i) {
			final byte b;
			if ((b = src[i]) == 43) {
				tmp.write(32);
			} else if (b == 37) {
				try {
					final int d1 = Character.digit((char) src[++i], 16);
					final int d2 = Character.digit((char) src[++i], 16);
					if (d1 == -1 || d2 == -1) {
						throw new Exception("Invalid URL encoding");
					}
					// Combines the two hex digits. For example, "%41" gives (4 << 4) + 1 = 65.
					tmp.write((char) (d1 << 4) + d2);
				} catch (ArrayIndexOutOfBoundsException e) {
					throw new Exception("Invalid URL encoding");
				}
			} else {
				tmp.write(b);
			}
		}

		return tmp.toByteArray();
	}

	public static final byte[] encode(final byte[] src) {
		if (src == null) {
			return null;
		}
		final boolean[] allowedChars = unreservedChars;
		final ByteArrayOutputStream tmp = new ByteArrayOutputStream();
		for (int i = 0; i < src.length; ++i) {
			int srcChar = src[i];
			// Java bytes are signed, so 256 is added before indexing the table. For example, -61
			// becomes 195.
			if (srcChar < 0) {
				srcChar += 256;
			}
			if (allowedChars[srcChar]) {
				if (srcChar == 32) {
					srcChar = 43;
				}
				tmp.write(srcChar);
			} else {
				tmp.write(37);
				// Example: 195 splits into 12 and 3. toHexChar gives 'c' and '3', which uppercase
				// to "%C3".
				final char ch1 = Character.toUpperCase(toHexChar(srcChar >> 4 & 0xF));
				final char ch2 = Character.toUpperCase(toHexChar(srcChar & 0xF));
				tmp.write(ch1);
				tmp.write(ch2);
			}
		}
		return tmp.toByteArray();
	}

	private static char toHexChar(final int i) {
		if (i >= 16 || i < 0) {
			return '\0';
		}
		if (i < 10) {
			return (char) (48 + i);
		}
		// 87 + 10 is 97, so values 10 to 15 map to 'a' to 'f'.
		return (char) (87 + i);
	}
}

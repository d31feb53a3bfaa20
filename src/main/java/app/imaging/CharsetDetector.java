/*
 * Guesses the character set of a byte array when no CHARACTER_SET hint is given. A single pass
 * tests three hypotheses at once: UTF-8, ISO-8859-1 and Shift_JIS. Each is dropped when a byte
 * breaks its rules, and the loop ends early once all three are gone. Statistics gathered along the
 * way, such as multi-byte sequence counts, katakana and double-byte run lengths, and uncommon
 * Latin-1 symbols, then choose between the survivors. The platform default charset, read once at
 * class load, both leans the choice toward Shift_JIS and serves as the last fallback.
 */
package app.imaging;

import com.google.zxing.DecodeHintType;
import java.nio.charset.Charset;
import java.util.Map;

public final class CharsetDetector {

	private static final String defaultCharset;
	private static final boolean isShiftJisOrEucJp;
	static {
		defaultCharset = Charset.defaultCharset().name();
		// True when the JVM's default charset is Shift_JIS or EUC-JP, which makes any input that
		// remains Shift_JIS-valid be reported as SJIS.
		isShiftJisOrEucJp = "Shift_JIS".equalsIgnoreCase(defaultCharset)
		                    || "EUC-JP".equalsIgnoreCase(defaultCharset);
	}

	public static String guessCharset(byte[] bytes, Map<DecodeHintType,?> hints) {
		if (hints != null) {
			// A hint wins outright, and the bytes are not examined at all.
			String hintedEncoding = (String) hints.get(DecodeHintType.CHARACTER_SET);
			if (hintedEncoding != null) {
				return hintedEncoding;
			}
		}
		int length = bytes.length;
		boolean checkSJIS = true;
		boolean checkISO88591 = true;
		boolean checkUTF8 = true;
		int maybeDoubleByteCount = 0;
		int maybeSingleByteKatakanaCount = 0;
		int sjisKatakanaCount = 0;
		int utf8BytesLeft = 0;
		int utf2ByteCount = 0;
		int utf3ByteCount = 0;
		int utf4ByteCount = 0;
		int maxSingleByteKatakanaCount = 0;
		int maxDoubleByteCount = 0;
		int sjisTrailBytesLeft = 0;
		int isoHighOtherCount = 0;
		// Requires more than three bytes, so a 3-byte input made up only of the BOM does not count
		// as one.
		boolean hasUTF8Bom = bytes.length > 3
		                && bytes[0] == (byte) 0Xef
		                && bytes[1] == (byte) 0Xbb
		                && bytes[2] == (byte) 0Xbf;
		for (int i = 0; i < length && (checkSJIS || checkISO88591 || checkUTF8); i++) {
			int value = bytes[i] & 0xFF;
			// UTF-8 stuff
			if (checkUTF8) {
				// A lead byte sets how many continuation bytes must follow: 110xxxxx expects 1,
				// 1110xxxx expects 2, 11110xxx expects 3, and 11111xxx or a stray 10xxxxxx rules
				// UTF-8 out. For example, C3 A9 counts as one 2-byte character.
				int isDataByte = value & 0x80;
				if (utf8BytesLeft > 0) {
					if (isDataByte != 0) {
						utf8BytesLeft--;
					} else {
						checkUTF8 = false;
					}
				} else {
					if (isDataByte != 0) {
						if ((value & 0x40) != 0) {
							utf8BytesLeft++;
							if ((value & 0x20) == 0) {
								utf2ByteCount++;
							} else {
								utf8BytesLeft++;
								if ((value & 0x10) == 0) {
									utf3ByteCount++;
								} else {
									utf8BytesLeft++;
									if ((value & 0x08) == 0) {
										utf4ByteCount++;
									} else {
										checkUTF8 = false;
									}
								}
							}
						} else {
							checkUTF8 = false;
						}
					}
				}
			}
			// ISO-8859-1 stuff
			if (checkISO88591) {
				// Bytes 0x80 to 0x9F rule out ISO-8859-1; 0xA0 to 0xBF, 0xD7 and 0xF7 are valid
				// but counted as rarely used symbols.
				if (value > 0x7F && value < 0xA0) {
					checkISO88591 = false;
				} else {
					if (value > 0x9F && (value < 0xC0 || value == 0xD7 || value == 0xF7)) {
						isoHighOtherCount++;
					}
				}
			}
			// Shift_JIS stuff
			if (checkSJIS) {
				if (sjisTrailBytesLeft > 0) {
					if (value < 0x40 || value == 0x7F || value > 0xFC) {
						checkSJIS = false;
					} else {
						sjisTrailBytesLeft--;
					}
				} else if (value == 0x80 || value == 0xA0 || value > 0xEF) {
					checkSJIS = false;
				} else if (value > 0xA0 && value < 0xE0) {
					sjisKatakanaCount++;
					maybeSingleByteKatakanaCount++;
					if (maybeSingleByteKatakanaCount > maxSingleByteKatakanaCount) {
						maxSingleByteKatakanaCount = maybeSingleByteKatakanaCount;
					}
					maybeDoubleByteCount = 0;
				} else if (value > 0x7F) {
					sjisTrailBytesLeft++;
					maybeDoubleByteCount++;
					if (maybeDoubleByteCount > maxDoubleByteCount) {
						maxDoubleByteCount = maybeDoubleByteCount;
					}
					maybeSingleByteKatakanaCount = 0;
				} else {
					maybeDoubleByteCount = 0;
					maybeSingleByteKatakanaCount = 0;
				}
			}
		}
		// An input that ends in the middle of a multi-byte sequence rules that encoding out.
		if (checkUTF8 && utf8BytesLeft > 0) {
			checkUTF8 = false;
		}
		if (checkSJIS && sjisTrailBytesLeft > 0) {
			checkSJIS = false;
		}
		// Easy -- if there is BOM or at least 1 valid not-single byte character (and no evidence it can't be UTF-8), done
		if (checkUTF8 && (hasUTF8Bom || utf2ByteCount + utf3ByteCount + utf4ByteCount > 0)) {
			return "UTF8";
		}
		// Easy -- if assuming Shift_JIS or EUC_JP, or at least 3 consecutive katakana or double-byte characters, done
		if (checkSJIS && (isShiftJisOrEucJp || maxSingleByteKatakanaCount >= 3 || maxDoubleByteCount >= 3)) {
			return "SJIS";
		}
		// Distinguishing Shift_JIS and ISO-8859-1 can be a little tough
		// prefer Shift_JIS unless ISO-8859-1 constraints satisfied
		if (checkISO88591 && checkSJIS) {
			// && binds tighter than ||, so this picks SJIS either for exactly two katakana in one
			// run or when rare Latin-1 symbols make up a tenth of the input; for example, 2 such
			// bytes in 20 gives 20 >= 20.
			if (maxSingleByteKatakanaCount == 2 && sjisKatakanaCount == 2 || isoHighOtherCount * 10 >= length) {
				return "SJIS";
			}
			return "ISO8859_1";
		}
		if (checkISO88591) {
			return "ISO8859_1";
		}
		if (checkSJIS) {
			return "SJIS";
		}
		if (checkUTF8) {
			return "UTF8";
		}
		// Reached only when every hypothesis failed.
		return defaultCharset;
	}


}

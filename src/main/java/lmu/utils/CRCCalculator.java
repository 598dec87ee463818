package lmu.utils;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class CRCCalculator {
	/** the CRC-32 of the UTF-8 bytes of s */
	public static long getCrc32(String s) {
		// The value is unsigned, in 0..2^32-1, which is why it is returned as a long.
		CRC32 crc = new CRC32();
		crc.update(s.getBytes(StandardCharsets.UTF_8));
		return crc.getValue();
	}
}

/*
 * Checks how long SMS text is split into parts with a header and how an int is packed into bytes.
 */
package cn.com.talrolor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpvMessageUtilityTest {

	@Test
	public void longSmsHeaderCarriesTotalAndSequence() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 150; i++) {
			text.append('字');
		}
		byte[][] parts = SPLongMsgTool.getMsgContent(text.toString());
		// 150 two-byte characters are split into 3 parts.
		assertEquals(3, parts.length);
		for (int i = 0; i < parts.length; i++) {
			// In every part, byte 4 holds the part count and byte 5 holds the 1-based sequence
			// number.
			assertEquals(3, parts[i][4]);
			assertEquals(i + 1, parts[i][5]);
		}
		// 0x0102 packed into 3 bytes gives big-endian 00 01 02.
		assertArrayEquals(new byte[]{0x00, 0x01, 0x02}, SpvMessageUtility.intToBytes(0x0102, 3));
	}
}

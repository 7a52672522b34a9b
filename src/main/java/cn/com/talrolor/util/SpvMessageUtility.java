package cn.com.talrolor.util;

public class SpvMessageUtility {

	/**
	 * The low bytes of value in network (big-endian) order, exactly len bytes long; bytes above
	 * the 4 of an int are 0. intToBytes(0x0102, 2) gives {0x01, 0x02}.
	 */
	public static byte[] intToBytes(int value, int len) {
		byte[] bytes = new byte[len];
		int v = value;
		for (int i = len - 1; i >= 0; i--) {
			bytes[i] = (byte) v;
			v >>>= 8;
		}
		return bytes;
	}
}

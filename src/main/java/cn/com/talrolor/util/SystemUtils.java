package cn.com.talrolor.util;

/**
 * Operating system checks from the os.name system property.
 */
public class SystemUtils {
	private static final String OS_NAME = System.getProperty("os.name", "");

	public static boolean isLinux() {
		return OS_NAME.startsWith("Linux");
	}

	public static boolean isMacOs() {
		return OS_NAME.startsWith("Mac");
	}
}

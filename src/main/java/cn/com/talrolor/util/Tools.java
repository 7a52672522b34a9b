package cn.com.talrolor.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class Tools {
	/** The text form of MySQL datetime values. */
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance(DATE_PATTERN);
	private static final DateTimeFormatter LOCAL_DATE_FORMAT = DateTimeFormatter.ofPattern(DATE_PATTERN);

	/**
	 * True when the value is neither null nor "".
	 */
	public static boolean notStringEmpty(String value) {
		return !StringUtil.isNullOrEmpty(value);
	}

	public static String date2Str(Date date) {
		return DATE_FORMAT.format(date);
	}

	public static String date2Str(LocalDateTime dateTime) {
		return dateTime.format(LOCAL_DATE_FORMAT);
	}

	/**
	 * True when the text holds a character outside the Basic Multilingual Plane (emoji and the
	 * like), which takes 4 bytes in UTF-8 and so needs utf8mb4 in MySQL. Null gives false.
	 */
	public static boolean containsEmoji(Object value) {
		if (value == null) {
			return false;
		}
		String text = value.toString();
		for (int i = 0; i < text.length(); i++) {
			if (Character.isSurrogate(text.charAt(i))) {
				return true;
			}
		}
		return false;
	}
}

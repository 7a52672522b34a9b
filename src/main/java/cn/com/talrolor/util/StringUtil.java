/*
 * Static helpers for blank checks, stripping a CN country prefix, and cutting a string at the last
 * occurrence of a marker.
 */
package cn.com.talrolor.util;

public final class StringUtil {

    /**
     * 判断字符串是否为空
     *
     * @param stringValue 字符串
     * @return boolean
     */
    public static boolean isEmpty(String stringValue) {
        return (stringValue == null || stringValue.trim().length() == 0);
    }

    /**
     * Unlike isEmpty, this does not trim: "  " counts as empty for isEmpty but not here.
     */
    public static boolean isNullOrEmpty(String stringValue) {
        if (stringValue == null || "".equals(stringValue)) {
            return true;
        }
        return false;
    }

    /**
     * 将null转为""
     */
    public static String nullToEmpty(String nullString) {
        // Whitespace-only input also becomes "", because isEmpty trims.
        if (isEmpty(nullString)) {
            return "";
        }
        return nullString;
    }

    public static String toRawNumber(String countryCode, String phoneNumber) {
        String rawNumberValue = "";
        // Only CN is handled and any other code returns "". For example "+8612345" gives "12345"
        // and "12345" is returned as is.
        if ("CN".equals(countryCode)) {
            if (phoneNumber.startsWith("86")) {
                rawNumberValue = phoneNumber.substring(2);
            } else if (phoneNumber.startsWith("+86")) {
                rawNumberValue = phoneNumber.substring(3);
            } else {
                rawNumberValue = phoneNumber;
            }
        }
        return rawNumberValue;
    }

    public static String getSubString(String str, String posStr) {
        // Returns the text after the last marker, e.g. ("a/b/c", "/") gives "c".
        return str.substring(str.lastIndexOf(posStr) + posStr.length());
    }

    public static String getPrefixSubString(String str, String posStr) {
        // Keeps the text up to and including the last marker, e.g. ("a/b/c", "/") gives "a/b/".
        return str.substring(0, str.lastIndexOf(posStr) + posStr.length());
    }

}

package cn.com.talrolor.util;

import org.apache.commons.lang.builder.EqualsBuilder;

public class ClassACompareClassB {

	/**
	 * True when both are null, or both are the same class (or one a subclass of the other) with
	 * equal values in every field.
	 */
	public static boolean compare(Object a, Object b) {
		return EqualsBuilder.reflectionEquals(a, b);
	}
}

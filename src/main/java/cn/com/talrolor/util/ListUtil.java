package cn.com.talrolor.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a list into consecutive chunks. Every chunk is a new list of its own (not a view), so a
 * caller may change one chunk without touching the others or the source.
 */
public class ListUtil {

	private static final int DEFAULT_SIZE = 1000;

	public static <T> List<List<T>> split(List<T> list) {
		return split(list, DEFAULT_SIZE);
	}

	public static <T> List<List<T>> split(List<T> list, int size) {
		List<List<T>> result = new ArrayList<List<T>>();
		for (int i = 0; i < list.size(); i += size) {
			result.add(new ArrayList<T>(list.subList(i, Math.min(i + size, list.size()))));
		}
		return result;
	}
}

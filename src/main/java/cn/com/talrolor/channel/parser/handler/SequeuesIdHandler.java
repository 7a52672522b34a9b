/*
 * Generates ids as a yyMMddHHmmss timestamp, server id "1" and a seven-digit counter shared by all
 * threads.
 */
package cn.com.talrolor.channel.parser.handler;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.time.FastDateFormat;

public class SequeuesIdHandler {

	private static FastDateFormat fdf = FastDateFormat.getInstance("yyMMddHHmmss");
	
	private static int begin = 1000000;

	private static int end = 9999999;

	private static AtomicInteger atint = new AtomicInteger(begin);

	private static String serverId = "1";

	public static String nextId() {

		int cur;
		do {
			cur = atint.get();
		} while (!atint.compareAndSet(cur, cur >= end ? begin : cur + 1));
		long v = cur;

		if (v > end) {

			atint.set(begin);
			v = begin;
		}

		String date = fdf.format(new Date());

		StringBuffer sb = new StringBuffer();

		sb.append(date).append(serverId).append(v);

		return sb.toString();
	}
}

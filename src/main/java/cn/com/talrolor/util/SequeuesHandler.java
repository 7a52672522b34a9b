package cn.com.talrolor.util;

import cn.com.talrolor.channel.parser.handler.SequeuesIdHandler;

/**
 * Task ids (yyMMddHHmmss + server id + counter), from the shared SequeuesIdHandler counter.
 */
public class SequeuesHandler {

	public static String nextId() {
		return SequeuesIdHandler.nextId();
	}
}

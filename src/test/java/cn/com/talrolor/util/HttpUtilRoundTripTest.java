/*
 * Runs HttpUtil and HttpClientUtil against an in-process HttpServer and checks the request each
 * one actually sends. The /api handler records the method, raw query, Content-Type, the appId
 * header and the body. It then replies with a fixed JSON body under the status held in status. The
 * server starts on a free port before each test and stops after it.
 */
package cn.com.talrolor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** HttpUtil / HttpClientUtil against a local server: the request forms the callers rely on. */
public class HttpUtilRoundTripTest {
	private HttpServer server;
	private String base;
	/**
	 * These fields are written on the server's handler thread and read on the test thread, hence
	 * volatile.
	 */
	private volatile String method, query, contentType, header, body;
	/**
	 * Tests change this before calling to control the reply status. It defaults to 200.
	 */
	private volatile int status = 200;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, and base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api", ex -> {
			method = ex.getRequestMethod();
			query = ex.getRequestURI().getRawQuery();
			contentType = ex.getRequestHeaders().getFirst("Content-Type");
			header = ex.getRequestHeaders().getFirst("appId");
			// The body is read fully before the reply is sent, so it is complete when the client
			// call returns.
			body = IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
			byte[] reply = "{\"code\":\"0\",\"msg\":\"成功\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, reply.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	@After
	public void stop() {
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	private static Map<String, String> parse(String rawQuery) throws Exception {
		Map<String, String> map = new HashMap<>();
		// Pairs are split on '&' and then on the first '=' only, before URL-decoding. A pair
		// without '=' would throw here.
		for (String pair : rawQuery.split("&")) {
			String[] kv = pair.split("=", 2);
			map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return map;
	}

	@Test
	public void getHttpDataSendsParamsAsQueryAndHeaders() throws Exception {
		Map<String, String> params = new LinkedHashMap<>();
		params.put("phones", "13800000000");
		// The value contains '&', '=', a space and Chinese text. It must arrive decoded exactly as
		// sent, so the client has to percent-encode it as one parameter.
		params.put("MessageContent", "告警 a&b=c");
		Map<String, String> headers = new HashMap<>();
		headers.put("appId", "app1");
		// The URL already has ?f=1, so params must be added to the existing query without losing
		// f.
		String resp = HttpUtil.getHttpData(base + "?f=1", params, headers);
		assertEquals("{\"code\":\"0\",\"msg\":\"成功\"}", resp);
		assertEquals("GET", method);
		Map<String, String> q = parse(query);
		assertEquals("1", q.get("f"));
		assertEquals("13800000000", q.get("phones"));
		assertEquals("告警 a&b=c", q.get("MessageContent"));
		assertEquals("app1", header);
	}

	@Test
	public void postJsonSendsJsonBodyWithHeaders() throws Exception {
		Map<String, String> headers = new HashMap<>();
		headers.put("appId", "acc");
		String json = "{\"mobiles\":\"密文\"}";
		String resp = HttpUtil.postHttpJsonDataHeader(base, json, "UTF-8", headers);
		assertTrue(resp.contains("成功"));
		assertEquals("POST", method);
		// The Content-Type value is passed as the assertion message so a failure shows what was
		// sent.
		assertTrue(contentType, contentType.toLowerCase().startsWith("application/json"));
		assertTrue(contentType, contentType.toLowerCase().contains("charset=utf-8"));
		assertEquals(json, body);
		assertEquals("acc", header);

		// postJson is called with null as its last argument and must still send the body
		// unchanged.
		assertTrue(HttpClientUtil.postJson(base, "{\"msgtype\":\"markdown\"}", null).contains("成功"));
		assertEquals("{\"msgtype\":\"markdown\"}", body);
	}

	@Test
	public void nonOkStatusGivesNull() throws Exception {
		status = 500;
		// With a 500 reply, postJson1 returns null instead of the body.
		assertNull(HttpClientUtil.postJson1(base, "{}", "UTF-8"));
		assertEquals("POST", method);
	}
}

package cn.com.talrolor.util;

import java.io.IOException;
import java.util.Map;

/**
 * JSON POSTs for the alarm webhooks and the portability lookup, sent through HttpUtil's shared
 * client. Both return the response body (null for a status other than 200).
 */
public class HttpClientUtil {

	/**
	 * POST of the JSON text as application/json in UTF-8, with the request headers (may be null).
	 */
	public static String postJson(String url, String json, Map<String, String> headers) throws IOException {
		return HttpUtil.postHttpJsonDataHeader(url, json, "UTF-8", headers);
	}

	/**
	 * POST of the JSON text as application/json in the given charset.
	 */
	public static String postJson1(String url, String json, String charset) throws IOException {
		return HttpUtil.postHttpJsonData(url, json, charset);
	}
}

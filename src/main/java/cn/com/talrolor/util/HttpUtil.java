package cn.com.talrolor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synchronous HTTP calls over one shared commons-httpclient client with pooled connections.
 * get* methods send a GET (getHttpData appends the parameter map to the URL as a UTF-8 encoded
 * query string); post* methods send the JSON text as an application/json body in the given
 * charset. Every method returns the response body of a 200 answer, read in the request charset
 * (UTF-8 for GET), and null for any other status. Connection and I/O errors are thrown.
 */
public class HttpUtil {
	private static Logger logger = LoggerFactory.getLogger(HttpUtil.class);
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;
	private static final String DEFAULT_CHARSET = "UTF-8";

	private static HttpClient client;

	/**
	 * The shared client, created on first call.
	 */
	public static synchronized HttpClient getInstance() {
		if (client == null) {
			MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
			HttpConnectionManagerParams params = manager.getParams();
			params.setConnectionTimeout(CONNECT_TIMEOUT);
			params.setSoTimeout(READ_TIMEOUT);
			params.setDefaultMaxConnectionsPerHost(50);
			params.setMaxTotalConnections(200);
			client = new HttpClient(manager);
		}
		return client;
	}

	/**
	 * GET of a URL that already carries its query string. A connect or read timeout gives the
	 * text "timeout".
	 */
	public static String get(String url) throws IOException {
		try {
			return execute(new GetMethod(url), null, DEFAULT_CHARSET);
		} catch (InterruptedIOException e) {
			logger.warn("http get timeout, url:" + url);
			return "timeout";
		}
	}

	/**
	 * GET of a URL that already carries its query string, with the given request headers.
	 */
	public static String getHttp(String url, Map<String, String> headers) throws IOException {
		return execute(new GetMethod(url), headers, DEFAULT_CHARSET);
	}

	public static String getHttpData(String url, Map<String, String> params) throws IOException {
		return getHttpData(url, params, null);
	}

	/**
	 * GET with the parameters appended to the URL as a query string, plus the request headers.
	 */
	public static String getHttpData(String url, Map<String, String> params, Map<String, String> headers)
			throws IOException {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			pairs.add(new NameValuePair(entry.getKey(), entry.getValue()));
		}
		String query = EncodingUtil.formUrlEncode(pairs.toArray(new NameValuePair[pairs.size()]), DEFAULT_CHARSET);
		String fullUrl = url + (url.contains("?") ? "&" : "?") + query;
		return execute(new GetMethod(fullUrl), headers, DEFAULT_CHARSET);
	}

	public static String postHttpJsonData(String url, String json, String charset) throws IOException {
		return postHttpJsonDataHeader(url, json, charset, null);
	}

	public static String postHttpJsonData2(String url, String json, String charset) throws IOException {
		return postHttpJsonDataHeader(url, json, charset, null);
	}

	/**
	 * POST of the JSON text as application/json in the given charset, with the request headers
	 * (may be null).
	 */
	public static String postHttpJsonDataHeader(String url, String json, String charset, Map<String, String> headers)
			throws IOException {
		PostMethod post = new PostMethod(url);
		post.setRequestEntity(new StringRequestEntity(json, "application/json", charset));
		return execute(post, headers, charset);
	}

	private static String execute(HttpMethodBase method, Map<String, String> headers, String charset)
			throws IOException {
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				method.setRequestHeader(header.getKey(), header.getValue());
			}
		}
		try {
			int status = getInstance().executeMethod(method);
			InputStream in = method.getResponseBodyAsStream();
			String body = in == null ? null : IOUtils.toString(in, charset);
			if (status != HttpStatus.SC_OK) {
				logger.warn("http status " + status + ", url:" + method.getURI() + ", body:" + body);
				return null;
			}
			return body;
		} finally {
			method.releaseConnection();
		}
	}
}

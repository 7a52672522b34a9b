/*
 * Looks up which carrier now serves a phone number by calling one of four external routing
 * services over HTTP, returning an int that stays 4 when the call fails or gives no usable answer.
 * Each method reads its endpoint (with a default URL) and credentials from SystemMessage, builds a
 * request, parses the JSON reply, and logs the request, response, result and two timings. The
 * Lingjing and Luhuan log text labels 1, 2 and 3 as mobile, unicom and telecom. The Luhuan method
 * also counts successful calls per spid in a daily Redis hash, and it alone catches every
 * exception and returns its current value.
 */
package cn.com.talrolor.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThirdPartyInterfaceCallsUtil {
	private static final Logger logger = LoggerFactory.getLogger(ThirdPartyInterfaceCallsUtil.class);
	/**
	 * FastDateFormat is thread-safe, so this one shared instance can build the daily key
	 * TI_<yyyyMMdd>_luhuan for concurrent callers.
	 */
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");

	/**
	 * Sends phones as request parameters with signed headers. When the reply code is "0" the
	 * result is the first element of the data array; otherwise it is 4. Parse failures propagate
	 * to the caller.
	 */
	public static int rountingNumber(String phones) throws Exception {
		Integer otype = 4;

		long startTime = System.currentTimeMillis();

		String url = SystemMessage.getString("rountintUrl1", "http://203.0.113.10:3330/api/netCheck");
		String appId = SystemMessage.getString("netCheckAppId");
		String appSecret = SystemMessage.getString("netCheckAppSecret");
		// The same millisecond timestamp goes into the header and into the MD5 of appId +
		// appSecret + timestamp, which lets the server recompute the sign.
		String timestamp = System.currentTimeMillis() + "";
		String sign = MD5Util.getMD5(appId + appSecret + timestamp);
		Map<String, String> header = new HashMap();
		header.put("appId", appId);
		header.put("timestamp", timestamp);
		header.put("sign", sign);

		Map<String, String> map = new HashMap();
		map.put("phones", phones);

		String resp = HttpUtil.getHttpData(url, map, header);
		// This marks the end of the HTTP round trip: t2 in the log is network time, and t1 is the
		// whole method.
		long endtime1 = System.currentTimeMillis();
		if (StringUtils.isNotBlank(resp)) {
			JSONObject rep = JSONObject.parseObject(resp);

			if ("0".equals(rep.getString("code"))) {
				String data = rep.getString("data");
				// Expects data to be a JSON array whose first element is a digit string, e.g.
				// ["2"] gives 2. An empty array or a non-string element throws.
				otype = Integer.valueOf((String) JSONArray.parseArray(data).get(0));
			}
		}

		long endTime = System.currentTimeMillis();

		logger.info("erxiang2 param：" + JSONObject.toJSONString(map) + ",resp:" + resp + ",result：" + otype + ",t1:"
				+ (endTime - startTime) + "ms,t2:：" + (endtime1 - startTime) + "ms");
		return otype;
	}

	/**
	 * Posts user, pwd and mobile as a JSON body, with no signing. On code "0" the numeric string
	 * in result becomes the return value.
	 */
	public static int rountingNumberErXiang(String phones) throws Exception {
		Integer otype = 4;

		long startTime = System.currentTimeMillis();

		String url = SystemMessage.getString("rountintUrl2", "http://q.vendor-b.example:8888/x");
		String appId = SystemMessage.getString("user");
		String appSecret = SystemMessage.getString("pwd");

		JSONObject map = new JSONObject();
		map.put("user", appId);
		map.put("pwd", appSecret);
		map.put("mobile", phones);

		String resp = HttpUtil.postHttpJsonData(url, map.toJSONString(), "utf-8");
		long endtime1 = System.currentTimeMillis();
		if (StringUtils.isNotBlank(resp)) {
			JSONObject rep = JSONObject.parseObject(resp);

			if ("0".equals(rep.getString("code"))) {
				otype = Integer.valueOf(rep.getString("result"));
			}
		}

		long endTime = System.currentTimeMillis();

		// the password is kept out of the log
		JSONObject logMap = new JSONObject();
		logMap.putAll(map);
		logMap.remove("pwd");
		logger.info("erxiang2 param：" + logMap.toJSONString() + ",resp:" + resp + ",result：" + otype + ",t1:"
				+ (endTime - startTime) + "ms,t2:：" + (endtime1 - startTime) + "ms");
		return otype;
	}

	/**
	 * Signs like rountingNumber but puts appId, timestamp and sign in the JSON body. Success here
	 * is Code "200", with capitalised keys.
	 */
	public static int rountingNumberLingJing(String phones) throws Exception {
		Integer otype = 4;
		long startTime = System.currentTimeMillis();

		String url = SystemMessage.getString("rountintUrl3", "http://api.vendor-c.example:8080/mobile/switch/json");
		String appId = SystemMessage.getString("appId");
		String appSecret = SystemMessage.getString("secretkey");
		String timestamp = System.currentTimeMillis() + "";
		String sign = MD5Util.getMD5(appId + appSecret + timestamp);

		JSONObject map = new JSONObject();
		map.put("appId", appId);
		map.put("timestamp", timestamp);
		map.put("sign", sign);
		map.put("phones", phones);

		String resp = HttpUtil.postHttpJsonData(url, map.toJSONString(), "utf-8");
		long endtime1 = System.currentTimeMillis();
		if (StringUtils.isNotBlank(resp)) {
			JSONObject rep = JSONObject.parseObject(resp);

			if ("200".equals(rep.getString("Code"))) {
				JSONObject json = rep.getJSONObject("Data");
				JSONArray cmcc = json.getJSONArray("Cmcc");//移动
				JSONArray cuq = json.getJSONArray("Cuq");//联通
				JSONArray ctc = json.getJSONArray("Ctc");//电信
				// The checks run in order and later ones overwrite earlier ones: if both Cmcc and
				// Ctc are non-empty the result is 3. All three arrays must be present in Data, or
				// this throws.
				if (cmcc.size() > 0) {
					otype = 1;
				}
				if (cuq.size() > 0) {
					otype = 2;
				}
				if (ctc.size() > 0) {
					otype = 3;
				}
			}
		}

		long endTime = System.currentTimeMillis();

		logger.info("lingjing param：" + map.toJSONString() + ",resp:" + resp + ",transfer result(1mobile，2unicom，3telecom)：" + otype + ",t1:"
				+ (endTime - startTime) + "ms,t2:：" + (endtime1 - startTime) + "ms");
		return otype;
	}
	
	/**
	 * Unlike the other methods this one takes spid for usage counting and declares no exception:
	 * any failure is logged and the current coverType is returned.
	 */
	public static int rountingNumberLuhuan(String phones, String spid) {
		  Integer coverType = 4;
		  long startTime = 0L;
	  	try {
	      startTime = System.currentTimeMillis();
	      String url = SystemMessage.getString("rountintUrl_luhuan", "http://203.0.113.20:9120/sms/Api/PhoneNumberTransfer");
	      
	      String spCode = SystemMessage.getString("luhuan_spcode");
	      String loginName = SystemMessage.getString("luhuan_loginname");
	      String password = SystemMessage.getString("luhuan_password");
	      
	      JSONObject map = new JSONObject();
	      map.put("SpCode", spCode);
	      map.put("LoginName", loginName);
	      map.put("Password", password);
	      map.put("Phone", phones);
	      
	      String resp = HttpClientUtil.postJson1(url, map.toJSONString(), "UTF-8");
	      long endtime1 = System.currentTimeMillis();
	      if (StringUtils.isNotBlank(resp)) {
	        JSONObject rep = JSONObject.parseObject(resp);
	        if ("0".equals(rep.getString("code"))) { // 返回数据code：0表示成功 其它失败
	        	// Counts this spid's successful calls for today. A count of 1 means its first
	        	// success today, so the hash gets a 5184000-second (60-day) expiry.
	        	long i = JedisUtil.hincby("TI_" + sdf.format(new Date()) + "_luhuan", spid, 1L);
	        	if (i == 1L) {
	        		JedisUtil.expire("TI_" + sdf.format(new Date()) + "_luhuan", 5184000);
	        	}
	        	
	        	String dataStr = rep.getString("data");
	        	if (dataStr != null && !"".equals(dataStr)) {
	        		JSONObject data = JSONObject.parseObject(dataStr);
	        		// Every entry is visited and the last one whose transfer is 1, 2 or 3 decides;
	        		// other values leave coverType unchanged. An entry without transfer throws
	        		// into the catch below.
	        		for (Map.Entry entry : data.entrySet()) {
	        			JSONObject value =  JSONObject.parseObject(entry.getValue().toString());
	        			String type = value.getString("transfer");
	        			
	        			if (type.equals("1")) {
	        				coverType = 1;
	        			} else if (type.equals("2")) {
	        				coverType = 2;
	        			} else if (type.equals("3")) {
	        				coverType = 3;
	        			}
					}
	        	}
	        }
	      } 
	      long endTime = System.currentTimeMillis();
	      // the password is kept out of the log
	      JSONObject logMap = new JSONObject();
	      logMap.putAll(map);
	      logMap.remove("Password");
	      logger.info("luhuan param：" + logMap.toJSONString() + ",resp:" + resp
				+ ",transfer result(1mobile，2unicom，3telcom)：" + coverType + ",t1:"
				+ (endTime - startTime) + "ms,t2:：" + (endtime1 - startTime) + "ms");
	    } catch (Exception e) {
	      // coverType keeps whatever value it had reached before the failure, 4 if none.
	      logger.error("luhuan error!" + e.getMessage(), e);
	    } 
	    return coverType;
	  }

}

/*
 * Turns one JSON short-URL visit log line into a record whose keys are upper-cased, adding MDNTYPE
 * by matching the number against three configured patterns. A record without a usable SPID is
 * dropped. Otherwise processLine sends it to the intercept DAO when the user agent contains a
 * configured keyword or the IP is blacklisted, and to the regular visit DAO in all other cases.
 * Lines whose processing fails or throws are appended to a failure file through the instance's
 * FileIntervalWriter. getIpArea separately resolves an IP through a Redis, database and utility
 * lookup chain.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.ShortUrlVisitDAO;
import cn.com.talrolor.channel.dao.ShortUrlVisitInterceptDAO;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.IPAreaValidUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShortUrlVisitLogParser extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(ShortUrlVisitLogParser.class);
	private static String shorturl_fail_path = SystemMessage.getString("shorturl_fail_path","/data/flume/fail/visit");
	private FileIntervalWriter writer = new FileIntervalWriter(shorturl_fail_path,"shorturl_fail_");
	
	
	private static String lt_reg = SystemMessage.getString("lt_reg");
	private static String yd_reg = SystemMessage.getString("yd_reg");
	private static String dx_reg = SystemMessage.getString("dx_reg");
	
	/**
	 * Patterns are compiled once at class load from the lt_reg, yd_reg and dx_reg settings, so
	 * changing those settings needs a restart.
	 */
	private static Pattern lt = Pattern.compile(lt_reg);
	private static Pattern yd = Pattern.compile(yd_reg);
	private static Pattern dx = Pattern.compile(dx_reg);


	protected static int CACHE_FIVE_MIN = 20;
	protected static int CACHE_TWENTY_MIN = 20;

	@Override
	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();
			Map json = JSON.parseObject(msg);
			Map obj = new HashMap();
			if(json!=null) {
				Set keys = json.keySet();
				Iterator it = keys.iterator();
				while(it.hasNext()) {						
					String key = (String) it.next();
					// MDNTYPE is computed when the key matches MDN in any case; a null number
					// makes isValid throw, which the outer catch sends to the failure file.
					if("MDN".equals(key.toUpperCase())) {
						String mdn = (String) json.get(key);

						//只考虑了国内号码的情况
						String mdnType = String.valueOf(isValid(mdn));
						obj.put("MDNTYPE", mdnType);
					}
					// Keys that differ only in case collapse to one upper-cased key, and the one
					// iterated last wins.
					obj.put(key.toUpperCase(), json.get(key));
				}
			}

			String spId = (String) obj.get("SPID");

			// The literal text "null" is treated as a missing SPID; such lines are only logged,
			// never written to the failure file.
			if(spId==null||"".equals(spId)||"null".equals(spId)) {
				logger.warn("process line "+msg+" spid in null");
				return;
			}

			// Result 0 means stored and 1 means failed and is written to the failure file; 2 would
			// also be dropped without a write, though processLine returns only 0 or 1.
			int result = processLine(obj);
			if(result==0){
				long duration = System.currentTimeMillis() - begin;
				logger.info("result:"+result+",process line "+msg+" (" + duration + "ms)");

				return;
			}
			else {
				long duration = System.currentTimeMillis() - begin;
				logger.info("result:"+result+",process line "+msg+" (" + duration + "ms)");
				if(result==2){

					return;
				}
				writer.writeRecord(msg);
			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(), e);
			writer.writeRecord(msg);
		} 
	}
	@Override
	public void parseMsgs(List<String> msgs) {
		if(msgs!=null) {
			for(int i=0;i<msgs.size();i++) {
				String msg = msgs.get(i);
				parseMsg(msg);
			}
		}
	}
	/**
	 * Returns 0 when a DAO reports success or when the record is null or empty, and 1 when the DAO
	 * returns false or anything throws.
	 */
	@SuppressWarnings({ "rawtypes", "unused"})
	public int processLine(Map record){
		int result = 0;
		try {
			if(record!=null&&record.size()>0) {

				ShortUrlVisitDAO shortUrlVisitDbHandler = new ShortUrlVisitDAO();
				ShortUrlVisitInterceptDAO dao = new ShortUrlVisitInterceptDAO();
				String ua = (String)record.get("UA");
				boolean b = false;
				if(validUa(ua)) {
					logger.warn("blackua"+ua);
					b = dao.process(record);
				}else {

					String ip = (String)record.get("IP");
					// IPREGION is reset to an empty string before either DAO sees the record; the
					// IP blacklist is checked only when the user agent passed.
					record.put("IPREGION", "");
					if(shortUrlVisitDbHandler.checkIp(ip)) {
						logger.warn("blackip"+ip);
						b = dao.process(record);
					}else{
						b = shortUrlVisitDbHandler.process(record);
					}
				}



				if (b) {
					result = 0;
				} else {
					result = 1;

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.warn("process line error: " + e);
		}
		return result;
	}

	/**
	 * Tests the carrier patterns in order lt, yd, dx and returns 1, 2 or 3 for the first full
	 * match, or 0 when none matches.
	 */
	public static  int isValid(String mdn){
		if(lt.matcher(mdn).matches()) {
			return 1;
		}
		if(yd.matcher(mdn).matches()) {
			return 2;
		}
		if(dx.matcher(mdn).matches()){
			return 3;
		}
		return 0;
	}

	/**
	 * Reads ua_keyword on every call and splits it on the literal "%,%". The agent is lower-cased
	 * but the keywords are not, so only lower-case keywords can match. A null agent throws, which
	 * processLine turns into result 1.
	 */
	public static boolean validUa(String ua) {
		String ua_keyword = SystemMessage.getString("ua_keyword");
		String[] ualist = ua_keyword.split("%,%");
		if(ualist!=null&&ualist.length>0) {
			for(int i=0;i<ualist.length;i++) {
				if(ua.toLowerCase().contains(ualist[i])) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Tries the Redis cache, then the database, then IPAreaValidUtil, and accepts only a result
	 * with a non-empty province. Hits are cached for CACHE_TWENTY_MIN * 60 = 1200. Only results from
	 * IPAreaValidUtil are also pushed to visit_ip.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public IPArea getIpArea(String ip) {

		String key = "ip_" + ip;
		try {
			IPArea ipArea = (IPArea) JedisUtil.getObject( key);
			if (ipArea != null && ipArea.getProvince()!=null && !"".equals(ipArea.getProvince())) {
				return ipArea;
			}
			ipArea = ShortUrlVisitDAO.getIpArea(ip);
			if (ipArea != null && ipArea.getProvince()!=null && !"".equals(ipArea.getProvince())) {
				JedisUtil.setObject(key, ipArea, CACHE_TWENTY_MIN * 60);
				return ipArea;
			}
			ipArea = IPAreaValidUtil.getIprea(ip);
			if (ipArea != null && ipArea.getProvince()!=null && !"".equals(ipArea.getProvince())) {

				JedisUtil.setObject(key, ipArea, CACHE_TWENTY_MIN * 60);

				JedisUtil.lpush("visit_ip", JSON.toJSONString(ipArea));
				return ipArea;
			}

			return null;

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	/**
	 * diff is ignored; the message is handled exactly like the single-argument form.
	 */
	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);

	}



}

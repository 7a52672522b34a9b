/*
 * Processes resend-arrival records. Each message is parsed into a map, missing fields are filled
 * in, the record is stored through SmsArriveReSendDAO, and a count per error code is added in
 * Redis for the current time window. parseMsgs and the two-argument parseMsg both go through
 * parseMsg, which calls processLine. processLine changes the record map in place, so the derived
 * OTYPE, PROVINCE, SIGN and NUM values are what both the DAO and smsAgainErrcodeSummary see. The
 * summary writes one hash per interval bucket and also registers each bucket timestamp in a shared
 * flag hash.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsArriveReSendDAO;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.ReplaceSignUtil;
import cn.com.talrolor.util.SystemMessage;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgainSendArriveInsertLogParser extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(AgainSendArriveInsertLogParser.class);
	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
	private static String mq_type = SystemMessage.getString("mq_type");
	/**
	 * Width in seconds of each Redis summary bucket; 30 unless configured.
	 */
	private static final Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
	
	@SuppressWarnings({ "rawtypes" })
	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();
			Map obj = parse(msg);
			String spId = (String) obj.get("SPID");
			int result = 0;
			result = processLine(obj, msg);
			// processLine returns 0 on a successful insert, so only failed records (result 1)
			// reach the timing log below. An exception from parse is logged together with the raw
			// message.
			if (result == 0) {
				return;
			}
			long duration = System.currentTimeMillis() - begin;
			logger.info("result:" + result + ",process line " + msg + " (" + duration + "ms)");
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

	@SuppressWarnings("rawtypes")
	public void parseMsgs(List<String> msgs) {
		if (msgs != null) {
			for (int i = 0; i < msgs.size(); i++) {
				String msg = msgs.get(i);
				parseMsg(msg);
			}
		}
	}

	@SuppressWarnings({ "rawtypes" })
	public int processLine(Map record, String msg) {
		int result = 0;

		try {
			if (record != null && record.size() > 0) {
				SmsArriveReSendDAO arriveDbHandler = new SmsArriveReSendDAO();

				String mdn = (String) record.get("MDN");
				// OTYPE and PROVINCE are derived only when they are absent, so values already in
				// the message are kept.
				if (!record.containsKey("OTYPE")) {
					int otype = mdnRegexUtil.isValid(mdn);
					record.put("OTYPE", String.valueOf(otype));
				}

				if (!record.containsKey("PROVINCE")) {
					String province = "未知";
					// A province lookup needs more than 7 characters and uses the first 7: for
					// example, "13812345678" looks up "1381234". Null, empty or shorter numbers
					// keep the 未知 default.
					if (mdn != null && !"".equals(mdn) && mdn.length() > 7) {
						province = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
					}
					record.put("PROVINCE", province);
				}

				if (record.containsKey("CONTENT")) {
					String content = (String) record.get("CONTENT");
					// SIGN is extracted from a non-empty CONTENT only when it is not supplied.
					// Storing it here means smsAgainErrcodeSummary reads it instead of extracting
					// it again.
					if (!record.containsKey("SIGN")) {
						if (content != null && !"".equals(content)) {
							String sign = ReplaceSignUtil.getContainsSign(content);
							record.put("SIGN", sign);
						}
					}
				}

				// 把num截取2位存放
				String num = (String) record.get("NUM");
				// Values longer than two characters are cut, so "123" becomes "12". Null values
				// and values of one or two characters pass through unchanged.
				if (num != null && num.length() > 2) {
					num = num.substring(0, 2);
					record.put("NUM", num);
				}

				boolean b = arriveDbHandler.process(record);
				logger.info("插入重提记录结果:"+b+",params:"+record);

				// 0 means inserted and 1 means the DAO reported failure. An exception anywhere in
				// this block also yields 1 through the catch.
				if (b) {
					result = 0;
				} else {
					result = 1;
				}
				
				// The summary runs whether or not the insert succeeded. It catches its own
				// exceptions, so it never changes result.
				smsAgainErrcodeSummary(record);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.error("process line error: " + e.getMessage(), e);
		}

		return result;
	}

	@SuppressWarnings("rawtypes")
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);
	}
	

	/**
	 * Adds the record's SIZES (or 1) to a Redis hash counter. The field is built from SP, task
	 * prefix, channel, sign and error code, inside a hash chosen by the current time bucket.
	 */
	public static void smsAgainErrcodeSummary(Map record) {
		
		try {
		    long now = System.currentTimeMillis();
			String spid = (String)record.get("SPID");
			String result = (String)record.get("RESULT");
			String taskid = (String)record.get("TASKID");
			String sizes = (String)record.get("SIZES");
			String errCode = (String)record.get("DESC");
	        String channelid = (String)record.get("CHANNELID");
			String sign = "【未知签名】";
			if(!record.containsKey("SIGN")){
				if (record.containsKey("CONTENT")) {
					String content = (String) record.get("CONTENT");
					sign = ReplaceSignUtil.getContainsSign(content);
				}
			}else{
				sign = (String)record.get("SIGN");
			}

			// Both checks are null-safe in this order, since "".equals(null) is false.
			if("".equals(errCode)||errCode==null){
				errCode = "未知错误码";
			}
			
			String stat_type = "againCode";
			
			// Floors the epoch seconds to a multiple of REDIS_SUMMARY_INTERVAL. With 30,
			// 1000000123 s gives 33333337*30 = 1000000110, so every record in the same 30-second
			// window increments the same hash.
			long pnow = (now/1000)/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
			String key = "again_errcode_sum_" + pnow;
			String key_flag = "again_errcode_sum_flag";
			StringBuffer sb1 = new StringBuffer();
			// append(taskid, 0, 6) takes the first six characters of TASKID. A null TASKID, or one
			// shorter than six characters, throws IndexOutOfBoundsException, and the catch skips
			// the whole summary. Example: SPID "100" and TASKID "ABCDEFGH" give
			// againCode_100_20ABCDEF_<channel>_<sign>_<code>.
			String spDayKey = sb1.append(stat_type).append("_").append(spid).append("_20").append(taskid, 0, 6).append("_").
					append(channelid).append("_").append(sign).append("_").append(errCode).toString();
			
			// Registers the bucket timestamp as a field of the flag hash, set to "0" on every
			// call.
			JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
			
			if(StringUtils.isNotBlank(sizes)){
				// A non-blank SIZES is used as the increment. A non-numeric value throws
				// NumberFormatException, which the catch logs, and no count is added.
				JedisUtil.hincby(key, spDayKey, Integer.valueOf(sizes));	
			}else{
				JedisUtil.hincby(key, spDayKey, 1L);	
			}
			
			
		} catch (Exception e) {

			logger.warn("smsSpErrcodeSummary error: " + e);
		}
	}

}

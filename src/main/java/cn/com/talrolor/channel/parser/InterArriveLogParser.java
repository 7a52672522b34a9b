/*
 * Consumes international SMS delivery-report log lines and feeds them into queues and Redis
 * statistics. parseMsg parses each line into a field map. A line without a usable SPID is matched
 * to a SendRequest cached in Redis database 6 and republished as a complete report through
 * writeReport. A line with SPID is deduplicated with a Redis counter, queued by putQ to RocketMQ
 * or a Redis list, and written to a failure file if queueing fails. The static sms* methods turn a
 * parsed record into Redis counters, mostly hash fields under a key suffixed by the current time
 * bucket, with a matching *_flag hash marking each bucket written; mq_type, read once at class
 * load, picks MQ or Redis list for both queueing and report publishing.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsArriveTimeOutDAO;
import cn.com.talrolor.channel.parser.handler.ChannelErrorCodeHandler;
import cn.com.talrolor.channel.parser.handler.SendToMQHandler;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.channel.parser.handler.SpSmsAlarmAutoSwitchHandler;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.util.CountryCodeHandler;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.ReplaceSignUtil;
import cn.com.talrolor.util.SystemMessage;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Pipeline;

public class InterArriveLogParser extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(InterArriveLogParser.class);
	/**
	 * Directory for lines that processLine reports as failed; the config key is read once during
	 * class initialization, with a built-in default when unset.
	 */
	private static String arrive_fail_path = SystemMessage.getString("inter_arrive_fail_path", "/data/flume/fail/inter_arrive/");
	// 用于记录错误信息和补发信息
	private FileIntervalWriter writer = new FileIntervalWriter(arrive_fail_path, "arrive_fail_");
	/**
	 * Width in seconds of the time buckets used by most summary keys; a record counted at epoch
	 * second 1,000,000,047 with the default 30 lands in bucket 1,000,000,020, because integer
	 * division drops the remainder before multiplying back.
	 */
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30); 
	/**
	 * Set by the static block only when mq_type is "rocket"; every call on it sits behind the same
	 * check, so with any other mq_type it stays null and is never touched.
	 */
	private static SendToMQHandler sendToMQHandler = null;
	private static String mq_type =SystemMessage.getString("mq_type");
	/**
	 * One instance shared by all parsers of this class; putQ hands it the raw line for api and
	 * cmpp sources.
	 */
	private static ApiArriveLogParser apiArriveLogParser = new ApiArriveLogParser();
	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
	/**
	 * Minute-resolution format used for the channel alarm key and the delay summary field.
	 */
	private static FastDateFormat fst1 = FastDateFormat.getInstance("yyyyMMddHHmm");
	/**
	 * Second-resolution format for the ARRIVE_TIME that getReportString stamps with the current
	 * clock.
	 */
	public static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	@Override
	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();
			Map obj = parse(msg);
			
			String sn = (String) obj.get("SN");
			// An SN longer than 100 characters is logged with its whole line and blanked in the
			// parsed map only; the raw msg that putQ forwards and the failure writer stores still
			// carries the original SN.
			if(sn != null && sn.length() > 100) {
				logger.info(msg);
				sn = "";
				obj.put("SN", sn);
			}
			// s1 is parse time in milliseconds, reported together with total time d3 in the
			// success log.
			long s1 = System.currentTimeMillis() - begin;
			String spId = (String) obj.get("SPID");
			// No usable SPID (null, empty or the literal text "null") marks a bare status report
			// whose sender fields must come from the cached send request.
			if(spId == null || "".equals(spId) || "null".equals(spId)) {
				String channelId = (String) obj.get("CHANNELID");
				String messageid = (String) obj.get("MESSAGEID"); 
				// Cache key built from channel and message id, e.g. channel 3 and message 77 give
				// "arv_3_77"; a null value appears as the text "null".
				String arrive_key = "arv_" + channelId + "_" + messageid;
				String callMdn = "";
				// The SendRequest is read from Redis database 6; a miss means no matching send is
				// known.
				SendRequest sendRequest = (SendRequest) JedisUtil.getObject(6, arrive_key);
				if (sendRequest != null) {
					// callMdn starts empty, so it takes the cached request's value.
					if (callMdn == null || "".equals(callMdn)) {
						callMdn = sendRequest.getCallMdn();
					}
					String taskId = sendRequest.getTaskId();
					String spId1 = sendRequest.getSpId();
					String mdn1 = sendRequest.getMdn();
					String stat = (String) obj.get("DESC");
					logger.info("spId:" + spId1 + ",taskId:" + taskId + ",mdn: " + mdn1 + ", callMdn: " + callMdn + ", msgID: " + messageid + ", stat: " + stat);
					// The report is published before the cache entry is deleted; after deletion a
					// second report for the same channel and message misses the cache and goes to
					// the timeout file instead.
					writeReport(sendRequest, obj);
					JedisUtil.del(6, arrive_key);
					callMdn = sendRequest.getCallMdn();
				}else {
					// Unmatched reports are kept as raw, unchanged lines in the timeout file.
					writer1.writeRecord(msg);
				}
				// This path returns before deduplication and queueing, whether or not the cache
				// matched.
				return;
			}
			
			StringBuffer sb = new StringBuffer();
			// Deduplication key, e.g. TASKID t1, MDN m1, NUM 1, MESSAGEID 77, CHANNELID 3 give
			// "zi_t1_m1_1_773"; message id and channel id are joined without a separator, and null
			// fields appear as "null".
			sb.append("zi_").append((String) obj.get("TASKID")).append("_").append((String) obj.get("MDN"))
							.append("_").append((String) obj.get("NUM")).append("_").append((String) obj.get("MESSAGEID"))
							.append((String) obj.get("CHANNELID"));
			String msgId = sb.toString();
			// The first sighting makes the counter 1; the expiry of repeat_cache_time minutes
			// (3600 s by default) is reset on every sighting, so repeats keep extending the
			// window. The database index is an inherited constant.
			Long flag = JedisUtil.incr(REDIS_MSGID_DATABASE_NUM_SUBMIT, msgId);
			JedisUtil.expire(REDIS_MSGID_DATABASE_NUM_SUBMIT, msgId, repeat_cache_time * 60);
			// Any count above 1 means the same key was seen within the window, so the line is
			// logged as a repeat and dropped.
			if(flag > 1l) {
				logger.info(msg + "|repeat");
				return;
			}
			String channelId = (String) obj.get("CHANNELID");
			// processLine returns 0 when queued or when the map is empty, 1 when queueing fails or
			// throws.
			int result = processLine(obj, msg);
			long d3 = System.currentTimeMillis() - begin;
			if (result != 0) {
				long duration = System.currentTimeMillis() - begin;
				logger.info("result:" + result + ",process line " + msg + " (" + duration + "ms)");
				// Each carriage return and line feed becomes a form feed so a multi-line message
				// stays one record in the failure file; "\r\n" turns into two form feeds.
				String newMsg = msg.replaceAll("\r\n", "\f\f").replaceAll("\n", "\f").replaceAll("\r", "\f");
				writer.writeRecord(newMsg);
			}else {
				logger.info("cId:"+channelId+",result:" + result + ",line:" + msgId + " (" + s1 + "," + d3 + "ms)");
			}
			
		} catch (Exception e) {
			// Any exception, including a failed parse or Redis call, ends processing of this line
			// only; nothing is rethrown to parseMsgs.
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
	
	/**
	 * Instance field that reads the static arrive_timeout_path, which class initialization assigns
	 * before any instance exists; that config key has no default here.
	 */
	private FileIntervalWriter writer1 = new FileIntervalWriter(arrive_timeout_path, "arrive_timeout1_");
	
	@Override
	public void parseMsgs(List<String> msgs) {
		if (msgs != null) {
			for (int i = 0; i < msgs.size(); i++) {
				String msg = msgs.get(i);
				parseMsg(msg);
			}
		}
	}


	/**
	 * Wraps putQ into a status code for parseMsg; a null or empty record counts as success without
	 * anything being queued.
	 */
	public int processLine(Map record, String msg) {
		int result = 0;
		try {
			if ((record != null) && (record.size() > 0)) {
				boolean b = putQ(record, msg);
				if (b)
					result = 0;
				else
					result = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.warn("process line error: " + e);
		}
		return result;
	}
	/**
	 * Queues the raw line rather than the map. Returns false only when the MQ send reports failure
	 * or an exception occurs; the Redis list path reports success once lpush returns.
	 */
	public boolean putQ(Map record, String msg){
		try {
			boolean flag = false;
			boolean apiflag = false;
			String spId = (String) record.get("SPID");
			String source = (String) record.get("SOURCE");
			Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
			
			// A record with no SOURCE is not passed to the API parser but is still queued.
			if(source != null && (source.contains("api")||"cmpp".equals(source))) {
				// The API parser runs first and its outcome does not affect the return value; the
				// line is still queued below.
				apiArriveLogParser.parseMsg(msg);
			}
			
			// apiflag is true on every path that reaches the check, so the result rests on flag
			// alone.
			apiflag = true;
			String topic = "inter_platform_arrive";
			Integer queueFlag = 0;
			// With RocketMQ the message key is TASKID_MDN_NUM, e.g. "t1_m1_1"; queueFlag stays 0
			// and is logged as "a:" to show which path was taken.
			if ("rocket".equals(mq_type)) {
				StringBuffer sb = new StringBuffer();
				sb.append((String)record.get("TASKID")).append("_")
				.append((String)record.get("MDN")).append("_")
				.append((String)record.get("NUM"));
				String key = sb.toString();
				flag = sendToMQHandler.send3(msg, topic, "arrive", key);
			}else {
				queueFlag = 1;
				// Non-rocket mode pushes the line onto the Redis list in database 0.
				JedisUtil.lpush(0, topic, msg);
				flag = true;
				apiflag = true;
			}
			logger.info("a:"+queueFlag+",flag:"+flag+",apiflag:"+apiflag+",topic:"+topic+",msg:"+msg);
			if(!flag || !apiflag) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(msg + "_" + e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Writes one record through a new SmsArriveTimeOutDAO per call; returns 0 on success or for an
	 * empty record, 1 when the DAO reports false or throws.
	 */
	public int processLineTimeout(Map record) {
		int result = 0;
		try {
			if ((record != null) && (record.size() > 0)) {
				SmsArriveTimeOutDAO arriveDbHandler = new SmsArriveTimeOutDAO();
				boolean b = arriveDbHandler.process(record);
				if (b)
					result = 0;
				else
					result = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.warn("process line error: " + e);
		}
		return result;
	}
	
	/**
	 * Copies every map entry into a Mongo document and inserts it into the sms_arrive_timeout
	 * collection; returns 1 only when an exception escapes, as the insert's result is not
	 * inspected.
	 */
	public int processLineTimeoutMongoDB(Map record) {
		int result = 0;
		try {
			if ((record != null) && (record.size() > 0)) {
				DBObject obj = new BasicDBObject();
				obj.putAll(record); 
				MongoDBManager.getInstance().insert("sms_arrive_timeout", obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.warn("process line error: " + e);
		}
		return result;
	}
	
	/**
	 * Bucket width in seconds for the sign summary only, default 60, read at class load like the
	 * other settings.
	 */
	private static Integer REDIS_SIGN_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.sign.summary.interval", 60); 
	private static String arrive_timeout_path = SystemMessage.getString("arrive_timeout_path");
	/**
	 * Deduplication window in minutes; parseMsg multiplies it by 60 for the Redis expiry.
	 */
	private static Integer repeat_cache_time = SystemMessage.getInteger("repeat_cache_time", 60);
	private static CountryCodeHandler countryUtil = CountryCodeHandler.getInstance();
	static {
		if ("rocket".equals(mq_type)) {
			sendToMQHandler = SendToMQHandler.getInstance();
		}
	}
	
	/**
	 * Counts a record per result, SP, channel, country and taskid prefix in the country_sum
	 * bucket, queued on the caller's pipeline, which sends nothing until the caller syncs it. Then
	 * it checks three alarm configurations; those alarm counters are written straight through
	 * JedisUtil, so they take effect even if the pipeline is never synced.
	 */
	public static void smsSpChannelSummary(Map record, Pipeline pipeline){
		try {
			long begin = System.currentTimeMillis();
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String source = (String) record.get("SOURCE");
			String stat_type = "";
			if("0".equals(result)) {
				stat_type = "as";
			}else {
				stat_type = "af";
			}
			
			StringBuffer sb1 = new StringBuffer();
			
			String countrycode = "未知";
			// Only numbers longer than 7 characters get a country lookup; shorter, empty or
			// missing numbers keep the placeholder country text.
			if(mdn != null&&!"".equals(mdn)&&mdn.length()>7){
				countrycode = countryUtil.getMdnCountry(mdn);
			}
			
			long pnow = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
			String key = "country_sum_" + pnow;
			String key_flag = "country_sum_flag";
			// Field example: RESULT "0", SPID s1, CHANNELID c9, country X and TASKID starting
			// "abcdefgh" give "as_s1_c9_X_20abcdef". A TASKID under six characters throws here,
			// and the catch skips all counting and alarms for the record.
			String spDayKey = sb1.append(stat_type).append("_")
					.append(spid).append("_").append(channelid).append("_").append(countrycode)
					.append("_20").append(taskid.substring(0, 6)).toString();
			
			// Marks bucket pnow in the flag hash with value "0", queued before the increment on
			// the same pipeline.
			pipeline.hset(key_flag, String.valueOf(pnow), "0");
			
			pipeline.hincrBy(key, spDayKey, 1l);
			logger.info("taskid:"+taskid+",key:"+spDayKey+",pnow:"+pnow+",provc_sum");
			
			// SP alarm counting happens only when the SP's config has alarm_flag "1"; a SPID
			// unknown to SpInfoHandler skips it.
			Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spid));
			if(spInfo != null) {
				//成功或失败短信告警
				String alarm_flag = spInfo.get("alarm_flag");
				if("1".equals(alarm_flag)) {
					smsSpAlarm(record);
				}
			}
			//通道成功或失败报告告警
			Map<String,Map<String,String>> channelAlarmConfigMap = ChannelArriveAlarmParser.getChannelAlarmConfigMap();
			// Channel alarm counting needs a non-null config map that contains this channel id.
			if(channelAlarmConfigMap != null) {
				if (null!=channelAlarmConfigMap.get(channelid)) {
					smsChannelAlarm(record);
				}
			}
			//spId下指定通道全开关
			SpSmsAlarmAutoSwitchHandler spSmsAlarmAutoSwitchHandler = SpSmsAlarmAutoSwitchParser.getSwitchHandlerMap().get(spid+"-"+channelid);
			logger.debug("本次获取map的key:{}",spid+"-"+channelid);
			// The per-SP-and-channel switch is looked up under "spid-channelid", e.g. "s1-c9", and
			// counts only when its config's overFlag equals 1.
			if(null!=spSmsAlarmAutoSwitchHandler && spSmsAlarmAutoSwitchHandler.getAutoSwitchConfigEntity().getOverFlag() == 1) {
				smsSpidChannelAlarm(record);
			}
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e.getMessage(),e);
		}
	}
	
	
	private static FastDateFormat fst = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Counts a record per result, channel, send day, SP, COUNTRYCODE and PRICE in the pa_day_sum
	 * bucket on the caller's pipeline. The day comes from SENDTIME when present, otherwise today.
	 */
	public static void smsChannelSummary(Map record, Pipeline pipeline){
		try {
			long begin = System.currentTimeMillis();
			String channelid = (String) record.get("CHANNELID");
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String sendtime = (String) record.get("SENDTIME");
			String time = fst.format(new Date());
			if(sendtime != null && !"".equals(sendtime)) {
				long lsendtime = 0;
				try {
					// SENDTIME is first read as epoch milliseconds; if not numeric it is parsed
					// with either pattern, and text matching neither throws a ParseException that
					// the outer catch logs, so the record is not counted.
					lsendtime = Long.valueOf(sendtime);
				} catch (NumberFormatException e) {
					String parsePatterns[] = { "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss" };
					Date d = DateUtils.parseDate(sendtime, parsePatterns);
					lsendtime = d.getTime();
				}
				time = fst.format(lsendtime);
			}
			String price = (String) record.get("PRICE");
			String interCode = (String) record.get("COUNTRYCODE");
			String stat_type = "";
			if("0".equals(result)) {
				stat_type = "as";
			}else {
				stat_type = "af";
			}
			long pnow = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
			String spId = (String)record.get("SPID");
			String key = "pa_day_sum_" + pnow;
			String key_flag = "pa_day_sum_flag";
			StringBuffer sb1 = new StringBuffer();
			// Example: RESULT "1", channel c9, day D, SPID s1, COUNTRYCODE 86, PRICE 5 give
			// "af_c9_D_s1_86_5_2"; missing fields appear as "null".
			String spDayKey = sb1.append(stat_type).append("_")
					.append(channelid).append("_").append(time)
					.append("_").append(spId)
					.append("_").append(interCode)
					.append("_").append(price)
					.append("_").append("2")
					.toString();
			pipeline.hset(key_flag, String.valueOf(pnow), "0");
			pipeline.hincrBy(key, spDayKey, 1l);
			logger.info(time+",taskid:"+taskid+",mdn:"+mdn+",key:"+spDayKey+",pnow:"+pnow+",channel_sum");
			
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}
	
	/**
	 * Same day and key scheme as smsChannelSummary for resent messages, with prefixes ras/raf and
	 * no SPID segment, written directly through JedisUtil rather than a pipeline. Its fields share
	 * the pa_day_sum bucket key with smsChannelSummary and differ by prefix and segment count.
	 */
	public static void smsChannelReSendSummary(Map record){
		try {
			long begin = System.currentTimeMillis();
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String source = (String) record.get("SOURCE");
			String sendtime = (String) record.get("SENDTIME");
			String time = fst.format(new Date());
			if(sendtime != null && !"".equals(sendtime)) {
				long lsendtime = 0;
				try {
					lsendtime = Long.valueOf(sendtime);
				} catch (NumberFormatException e) {
					String parsePatterns[] = { "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss" };
					Date d = DateUtils.parseDate(sendtime, parsePatterns);
					lsendtime = d.getTime();
				}
				time = fst.format(lsendtime);
			}
			String price = (String) record.get("PRICE");
			String interCode = (String) record.get("COUNTRYCODE");
			String stat_type = "";
			if("0".equals(result)) {
				stat_type = "ras";
			}else {
				stat_type = "raf";
			}
			long pnow = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
			
			String key = "pa_day_sum_" + pnow;
			String key_flag = "pa_day_sum_flag";
			StringBuffer sb1 = new StringBuffer();
			String spDayKey = sb1.append(stat_type).append("_")
					.append(channelid).append("_").append(time)
					.append("_").append(interCode)
					.append("_").append(price)
					.append("_").append("2")
					.toString();
			JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
			JedisUtil.hincby(key, spDayKey, 1);
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}
	
	/**
	 * Like smsChannelReSendSummary but counts under the channel passed in rather than the record's
	 * CHANNELID, with prefixes bras/braf.
	 */
	public static void smsChannelBeReSendSummary(Map record, String resend_channelId){
		try {
			String channelid = resend_channelId;
			String result = (String) record.get("RESULT");
			String sendtime = (String) record.get("SENDTIME");
			String time = fst.format(new Date());
			if(sendtime != null && !"".equals(sendtime)) {
				long lsendtime = 0;
				try {
					lsendtime = Long.valueOf(sendtime);
				} catch (NumberFormatException e) {
					String parsePatterns[] = { "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss" };
					Date d = DateUtils.parseDate(sendtime, parsePatterns);
					lsendtime = d.getTime();
				}
				time = fst.format(lsendtime);
			}
			String price = (String) record.get("PRICE");
			String interCode = (String) record.get("COUNTRYCODE");
			String stat_type = "";
			if("0".equals(result)) {
				stat_type = "bras";
			}else {
				stat_type = "braf";
			}
			long pnow = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
			
			String key = "pa_day_sum_" + pnow;
			String key_flag = "pa_day_sum_flag";
			StringBuffer sb1 = new StringBuffer();
			String spDayKey = sb1.append(stat_type).append("_")
					.append(channelid).append("_").append(time)
					.append("_").append(interCode)
					.append("_").append(price)
					.append("_").append("2")
					.toString();
			JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
			JedisUtil.hincby(key, spDayKey, 1);
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}
	
	/**
	 * Counts SP results per SP and the first ten TASKID characters in a plain Redis counter, e.g.
	 * "sp_af_s1_20" followed by those ten characters.
	 */
	public static void smsSpAlarm(Map record){
		try {
			String spid = (String) record.get("SPID");
			String taskid = (String) record.get("TASKID");
			String result = (String) record.get("RESULT");
			String stat_type = "";
			if("0".equals(result)) {
				stat_type="sp_as";
			}else {
				stat_type ="sp_af";
			}
			StringBuffer sb1 = new StringBuffer();
			String spDayKey = sb1.append(stat_type).append("_")
					.append(spid).append("_20").append(taskid.substring(0, 10)).toString();
			long v = JedisUtil.incr(spDayKey);
			// Expiry of 7200 seconds is set only when the counter is created, so the counter lives
			// two hours from its first increment however often it is hit later.
			if(v == 1) {
				JedisUtil.expire(spDayKey, 7200);
			}
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}
	/**
	 * Counts per SP, channel and send day in the single hash spid_channel, which this code never
	 * expires.
	 */
	public static void smsSpidChannelAlarm(Map record){
		logger.info("smsSpidChannelAlarm:{}",record.toString());
		try {
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			String result = (String) record.get("RESULT");
			String stat_type = "";
			if("0".equals(result)) {
				stat_type="sp_as";
			}else {
				stat_type ="sp_af";
			}
			// This method reads SEND_TIME, not SENDTIME, and tries the compact pattern first; text
			// matching neither pattern ends in the catch without counting.
			String send_time = (String)record.get("SEND_TIME");
			String time = fst.format(new Date());
			if(send_time != null&&!"".equals(send_time)) {
				String parsePatterns[] = { "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"};
				Date d = DateUtils.parseDate(send_time, parsePatterns);
				time = fst.format(d);
			}
			String key = "spid_channel";
			StringBuffer sb1 = new StringBuffer();
			String spDayKey = sb1.append(stat_type).append("_")
					.append(spid).append("_").append(channelid).append("_").append(time).toString();
			logger.info("key:{}",spDayKey);
			JedisUtil.hincby(key, spDayKey, 1);
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}
	/**
	 * Counts channel results per minute in a plain Redis counter with the same two-hour expiry
	 * rule as smsSpAlarm.
	 */
	public static void smsChannelAlarm(Map record){
		try {
			String channelid = (String) record.get("CHANNELID");
			String taskid = (String) record.get("TASKID");
			String result = (String) record.get("RESULT");
			String stat_type = "";
			if("0".equals(result)) {
				stat_type="cha_as";
			}else {
				stat_type ="cha_af";
			}
			StringBuffer sb1 = new StringBuffer();
			String sendtime = (String) record.get("SENDTIME");
			// The default minute is "20" plus the first ten TASKID characters; it is computed
			// before SENDTIME is checked, so a TASKID shorter than ten characters aborts counting
			// even when SENDTIME is present.
			String min = "20"+taskid.substring(0, 10);
			if(sendtime != null && !"".equals(sendtime)){
				// SENDTIME here must be epoch milliseconds; a text date throws
				// NumberFormatException and the record is not counted.
				Date sendDate = new Date(Long.valueOf(sendtime));
				min = fst1.format(sendDate);
			}
			String spDayKey = sb1.append(stat_type).append("_")
					.append(channelid).append("_").append(min).toString();
			long v = JedisUtil.incr(spDayKey);
			if(v == 1) {
				JedisUtil.expire(spDayKey, 7200);
			}
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}
	
	/**
	 * Counts delivery delay per result, delay band, SP, channel and send minute in the
	 * inter_deley_sum bucket on the caller's pipeline.
	 */
	public static void smsSpChannelDelay(Map record,Pipeline pipeline){
		try {
			long begin = System.currentTimeMillis();
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			String taskid = (String) record.get("TASKID");
			String sendtime = (String) record.get("SENDTIME");;
			String arrive_time = (String) record.get("ARRIVE_TIME");
			String result = (String) record.get("RESULT");
			long lsendtime = 0;
			String parsePatterns[] = { "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss" };
			try {
				lsendtime = Long.valueOf(sendtime);
			} catch (NumberFormatException e) {
				// A non-numeric SENDTIME is logged as an error before the fallback parse, even
				// when the fallback then succeeds.
				logger.error(record + "_" + e.getMessage(), e);
				Date d = DateUtils.parseDate(sendtime, parsePatterns);
				lsendtime = d.getTime();
			}
			// ARRIVE_TIME must match one of the patterns; a missing or unparsable value ends in
			// the catch and nothing is counted.
			Date arrivetime = DateUtils.parseDate(arrive_time, parsePatterns);
			String stat_type = "";
			// Delay bands in seconds, upper bound inclusive: 7 s gives "10", exactly 5 s gives
			// "5", 61 s gives "other", and negative delays fall in "5". Integer division
			// truncates, so 5,999 ms counts as 5 s.
			long duration = (arrivetime.getTime()-lsendtime)/1000;
			if(duration<=5){
				stat_type = "5";
			}else if(duration>5&&duration<=10){
				stat_type = "10";
			}else if(duration>10&&duration<=20){
				stat_type = "20";
			}else if(duration>20&&duration<=30){
				stat_type = "30";
			}else if(duration>30&&duration<=60){
				stat_type = "60";
			}else{
				stat_type = "other";
			}
			long pnow = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
			String report_result = "";
			if("0".equals(result)) {
				report_result="as";
			}else {
				report_result ="af";
			}
			String key = "inter_deley_sum_" + pnow;
			// The field's time segment is the send minute, not the arrival minute.
			String delayAppendTime = fst1.format(lsendtime);
			StringBuffer sb1 = new StringBuffer();
			String spDayKey = sb1.append(report_result).append("_").append(stat_type).append("_")
					.append(spid).append("_").append(channelid)
					.append("_").append(delayAppendTime)
					.toString();
			pipeline.hset("inter_deley_sum_flag", String.valueOf(pnow), "0");
			pipeline.hincrBy(key, spDayKey, 1l);
			
		} catch (Exception e) {
			logger.warn("smsSpChannelDelay error: " + record+e.getMessage(),e);
		}
	}
	
	/**
	 * Records per-task counts for sources other than interapi, per-SP counts for all sources, and
	 * for failed reports of eligible SPs a refund amount, all queued on the caller's pipeline.
	 */
	public static void smsSendTaskSummary(Map record,Pipeline pipeline){
		try {
			long begin = System.currentTimeMillis();
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String source = (String) record.get("SOURCE");
			String spId = (String) record.get("SPID");
			String mdn = (String) record.get("MDN");
			String num = (String) record.get("NUM");
			String price = (String) record.get("PRICE");
			String channelid = (String) record.get("CHANNELID");
			String stat_type = "";
			StringBuffer sb = new StringBuffer();
			
			if("0".equals(result)) {
				stat_type="as";
			}else {
				stat_type ="af";
			}
			
			//非 interapi 来源按任务汇总
			if(!"interapi".equals(source)) {
				long pnow = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
				// Example field "af_t1" under web_ts_<bucket>; TASKID is used whole here.
				String field = sb.append(stat_type).append("_").append(taskid).toString();
				String key = "web_ts_" + pnow;
				
				pipeline.hincrBy(key, field, 1l);
				pipeline.hset("web_send_task_summary_flag", String.valueOf(pnow), "0");
				logger.info("key: "+key+",field:" + field+
						"("+(System.currentTimeMillis() - begin) + "ms)");
			}
			
			long pnow = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
			String key = "inter_sp_sum_" + pnow;
			String key_flag = "inter_sp_sum_flag";
			StringBuffer sb1 = new StringBuffer();
			// Field is result, SPID and "20" plus the first six TASKID characters; a shorter
			// TASKID throws here after the task count above was already queued, and the refund
			// step is skipped.
			String spDayKey = sb1.append(stat_type).append("_")
					.append(spId).append("_20").append(taskid.substring(0, 6)).toString();
			
			pipeline.hincrBy(key, spDayKey, 1l);
			pipeline.hset(key_flag, String.valueOf(pnow), "0");
			
			
			Map<String, String> spinfo = SpInfoHandler.getInstance().getSpIdMap()
					.get(spId);
			if(spinfo != null) {
				String return_fee_type = spinfo.get("return_fee_type");
				String is_api_billing = spinfo.get("is_api_billing");
				String sa_id = spinfo.get("sa_id");
				// A refund needs all three: return_fee_type "2", a RESULT other than "0", and
				// is_api_billing other than "1"; an SP missing from SpInfoHandler gets no refund.
				if("2".equals(return_fee_type)&&"0".equals(result)==false&&!"1".equals(is_api_billing)){
					String fail_retrun = spinfo.get("fail_retrun");
					if(price != null && !"".equals(price)) {
						String return_feekey = "";
						String sp_return_money_flag = "";
						//未配置 fail_retrun 时直接返还，否则走延迟返还
						if(fail_retrun == null || "".equals(fail_retrun) || "0".equals(fail_retrun)) {
							// fail_retrun unset, empty or "0" refunds immediately into
							// rmoney_<bucket>; other values go to delay_rmoney_<bucket>, except
							// "4" with a channel other than "0", which logs.
							return_feekey = "rmoney_" + pnow;
							sp_return_money_flag = "sp_return_money_flag";
						}else {
							if(fail_retrun != null && "4".equals(fail_retrun) && !"0".equals(channelid)) {
								logger.info("fail_retrun 提交成功，到达失败金额不返回,");
							}else {
								return_feekey = "delay_rmoney_" + pnow;
								sp_return_money_flag = "delay_sp_return_money_flag";
							}
						}
						String fieldkey = spId;
						// The refund adds PRICE as a whole number to the SP's field, e.g. PRICE
						// "12" adds 12; a non-integer PRICE throws and the catch drops the refund
						// while the counts queued above stay on the pipeline.
						pipeline.hincrBy(return_feekey, fieldkey, Long.valueOf(price));
						pipeline.hset(sp_return_money_flag, String.valueOf(pnow), "0");
						logger.info(return_feekey+","+spId+","+taskid+","+mdn+","+price+",rmoney"
								+ "("+(System.currentTimeMillis() - begin) + "ms)");
					}else {
						logger.info("短信单价为空，返还失败" + record.toString());
					}
				}
			}
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}
	
	/**
	 * Counts per result, SP, channel, OTYPE, sign and TASKID prefix in the signc_sum bucket,
	 * written directly through JedisUtil, with REDIS_SIGN_SUMMARY_INTERVAL as the bucket width.
	 */
	public static void smsSpSignSummary(Map record){
		try {
			long begin = System.currentTimeMillis();
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String source = (String) record.get("SOURCE");
			String sign = "【未知签名】";
			// A SIGN key wins even when its value is null; otherwise the sign is extracted from
			// CONTENT, and with neither key the placeholder sign text is kept.
			if(!record.containsKey("SIGN")) {
				if(record.containsKey("CONTENT")) {
					String content = (String) record.get("CONTENT");
					sign = ReplaceSignUtil.getContainsSign(content);
				}
			}else {
				sign = (String)record.get("SIGN");
			}
			String stat_type = "";
			if("0".equals(result)) {
				stat_type = "as";
			}else {
				stat_type = "af";
			}
			
			StringBuffer sb1 = new StringBuffer();
			
			// OTYPE must be an integer string; a missing or non-numeric value throws and the
			// record is not counted.
			Integer otype = Integer.parseInt((String)record.get("OTYPE"));
			
			
			long pnow = System.currentTimeMillis()/1000/REDIS_SIGN_SUMMARY_INTERVAL*REDIS_SIGN_SUMMARY_INTERVAL;
			String key = "signc_sum_" + pnow;
			String key_flag = "signc_sum_flag";
			String spDayKey = sb1.append(stat_type).append("_")
					.append(spid).append("_").append(channelid).append("_")
					.append(otype).append("_").append(sign).append("_20").append(taskid.substring(0, 6)).toString();
			
			JedisUtil.hincby(key, spDayKey, 1l);
			JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
			long du = System.currentTimeMillis() - begin;
			logger.info("smsSpSignSummary spDayKey:" + spDayKey+
					",time:" + du + "(ms)");
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}
	
	/**
	 * Counts per result, SP, TASKID prefix and UID in the sp_uid_sum bucket, directly through
	 * JedisUtil.
	 */
	public static void smsSpUidSummary(Map record){
		try {
			long begin = System.currentTimeMillis();
			String spid = (String) record.get("SPID");
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String source = (String) record.get("SOURCE");
			String uid = "0";
			// UID defaults to "0" only when the key is absent; a present null value appears as
			// "null".
			if(record.containsKey("UID")) {
				uid = (String) record.get("UID");
			}
			
			String stat_type = "";
			if("0".equals(result)) {
				stat_type = "as";
			}else {
				stat_type = "af";
			}
			
			
			long pnow = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
			String key = "sp_uid_sum_" + pnow;
			String key_flag = "sp_uid_sum_flag";
			StringBuffer sb1 = new StringBuffer();
			String spDayKey = sb1.append(stat_type).append("_")
					.append(spid).append("_20").append(taskid.substring(0, 6))
					.append("_").append(uid)
					.toString();
			JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
			
			JedisUtil.hincby(key, spDayKey, 1l);
			long l1 = System.currentTimeMillis() - begin;
		} catch (Exception e) {
			logger.warn("smsSpUidSummary error: " + e);
		}
	}
	
	/**
	 * Counts every report, whatever its RESULT, per SP, TASKID prefix, channel, sign, destination
	 * country and error code in the sp_errcode_sum bucket on the caller's pipeline, then hands the
	 * channel, error code and CALLMDN to ChannelErrorCodeHandler.sendAlarm.
	 */
	public static void smsSpErrcodeSummary(Map record,Pipeline pipeline){
		try {
			String spid = (String) record.get("SPID");
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String source = (String) record.get("SOURCE");
			String errCode = (String) record.get("DESC");
			String channelid = (String) record.get("CHANNELID");
			String MDN = (String) record.get("MDN");
			String CALLMDN = (String) record.get("CALLMDN");
			// Unlike smsSpChannelSummary, the country lookup here runs without a length check on
			// MDN.
			String mdnCountry = countryUtil.getMdnCountry(MDN);
			String sign = "【未知签名】";
			if(!record.containsKey("SIGN")) {
				if(record.containsKey("CONTENT")) {
					String content = (String) record.get("CONTENT");
					sign = ReplaceSignUtil.getContainsSign(content);
				}
			}else {
				sign = (String)record.get("SIGN");
			}
			// DESC is the error code; null or empty becomes a placeholder text so the field always
			// has that segment.
			if("".equals(errCode)||errCode==null) {
				errCode = "未知错误码";
			}
			String stat_type = "allnumber";
			long pnow = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
			String key = "sp_errcode_sum_" + pnow;
			String key_flag = "sp_errcode_sum_flag";
			StringBuffer sb1 = new StringBuffer();
			String spDayKey = sb1.append(stat_type).append("_")
					.append(spid).append("_20").append(taskid.substring(0, 6))
					.append("_").append(channelid)
					.append("_").append(sign)
					.append("_").append(mdnCountry)
					.append("_").append(errCode)
					.append("_").append("4")
					.toString();
			pipeline.hset(key_flag, String.valueOf(pnow), "0");
			pipeline.hincrBy(key, spDayKey, 1l);
			// A new handler is created per record, and sendAlarm runs only after the counters were
			// queued; an exception in the counting steps skips the alarm.
			ChannelErrorCodeHandler channelErrorCodeHandler = new ChannelErrorCodeHandler();
			channelErrorCodeHandler.sendAlarm(channelid, errCode, CALLMDN);
		} catch (Exception e) {
			logger.warn("smsSpErrcodeSummary error: " + e);
		}
	}
	
	/**
	 * The diff argument is ignored; both overloads behave the same.
	 */
	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);
	}
	/**
	 * Publishes the rebuilt report on the inter_report topic or Redis list; a false MQ result is
	 * only logged, and exceptions from sending are logged and not rethrown.
	 */
	public static void writeReport(SendRequest sendRequest, Map deliverReport) {
		// Building the string happens outside the try, so an exception there reaches the caller,
		// whose catch in parseMsg then skips deleting the cache entry.
		String msgs = getReportString(sendRequest, deliverReport);
		try {
			if ("rocket".equals(mq_type)) {
				boolean send_result = sendToMQHandler.send2(msgs, "inter_report", "report");
				if (!send_result) {
					logger.info("send_result:" + send_result + ",report_topic:" + msgs);
				}
			} else {
				JedisUtil.lpush(0, "inter_report", msgs);
			}
		} catch (Exception e) {
			logger.error(msgs + "_" + e.getMessage(), e);
		}
	}
	
	/**
	 * Builds a tab-separated list of KEY=VALUE pairs: sender fields come from the cached
	 * SendRequest, and only MESSAGEID and DESC come from the report map.
	 */
	public static String getReportString(SendRequest sendRequest, Map report) {
		StringBuffer buff = new StringBuffer();
		String spid = sendRequest.getSpId();
		buff.append("SPID=");
		buff.append(spid);
		buff.append("\t");
		
		String msgId = report.get("MESSAGEID")==null?"":(String) report.get("MESSAGEID");
		buff.append("MESSAGEID=");
		buff.append(msgId);
		buff.append("\t");
		
		buff.append("CHANNELID=");
		buff.append(sendRequest.getChannelId());
		buff.append("\t");
		
		String callMdn = sendRequest.getCallMdn();


		//状态报告包括被叫号码
		buff.append("CALLMDN=");
		buff.append(callMdn);
		buff.append("\t");
		
		String mdn = sendRequest.getMdn();
		buff.append("MDN=");
		buff.append(mdn);
		buff.append("\t");
		
		
		buff.append("NUM=");
		buff.append(sendRequest.getNum());
		buff.append("\t");
		
		// 接收状态报告
		String stat = (String) report.get("DESC");
		// RESULT is 0 only for DESC exactly "DELIVRD"; any other value, including null, gives 1,
		// and DESC is written as is.
		if("DELIVRD".equals(stat)) {
			buff.append("RESULT=0");
			buff.append("\t");
		}else {
			buff.append("RESULT=1");
			buff.append("\t");
		}
		buff.append("DESC=");
		buff.append(stat);
		buff.append("\t");
		
		// 状态报告里包括有到达时间
		buff.append("ARRIVE_TIME=");
		// ARRIVE_TIME is the time this string is built, not a time carried in the report.
		buff.append(REPORT_FORMAT.format(new Date()));
		buff.append("\t");
		
		
		String taskid = sendRequest.getTaskId();
		buff.append("TASKID=");
		buff.append(taskid);
		buff.append("\t");
		
		
		int size = sendRequest.getSize();
		buff.append("SIZES=");
		buff.append(size);
		buff.append("\t");
		
		long sendTime = sendRequest.getSendTime();
		buff.append("SENDTIME=");
		buff.append(sendTime);
		buff.append("\t");
		
		String content = sendRequest.getContent();
		if(content != null && !"".equals(content)) {
			buff.append("CONTENT=");
			content = sendRequest.getContent();
			// Tabs are stripped from CONTENT so it cannot split the tab-separated fields; null or
			// empty content is left out.
			buff.append(content.replaceAll("\t", ""));
			buff.append("\t");
		}
		
		String sn = sendRequest.getSn();
		if(sn != null && !"".equals(sn)) {
			// SN and SOURCE put their tab before the pair rather than after, and each is left out
			// when null or empty.
			buff.append("\t");
			buff.append("SN=");
			buff.append(sn);
		}
		
		String source = sendRequest.getSource();
		if(source != null && !"".equals(source)) {
			buff.append("\t");
			buff.append("SOURCE=");
			buff.append(source);
		}
		return buff.toString();
	}
}

/*
 * Processes delivery-report log lines after the inherited parse turns each into a map. Lines with
 * an SPID are deduplicated through a Redis counter, and first-seen reports within the repeat
 * window are enriched and stored through InterArriveDAO, then counted in Redis summaries; older
 * reports go to a timeout store chosen by userMongoFlag. Lines without an SPID are matched to a
 * SendRequest cached in Redis database 6 by channel and message id; matches are reported and their
 * key deleted, while unmatched lines go to the timeout file. Lines that fail to store go to a fail
 * file and release their dedup key so a replay is not treated as a repeat.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.InterArriveDAO;
import cn.com.talrolor.channel.dao.SmsArriveDAO;
import cn.com.talrolor.channel.dao.SmsArriveTimeOutDAO;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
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

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class InterArriveInsertLogParser extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(InterArriveInsertLogParser.class);

	private static String insert_arrive_fail_path = SystemMessage.getString("inter_insert_arrive_fail_path",
			"/data/flume/fail/inter_insert_arrive/");
	private FileIntervalWriter writer = new FileIntervalWriter(insert_arrive_fail_path, "arrive_fail_");

	/**
	 * Minutes, default 1440 (one day); used both as the Redis key lifetime (1440 * 60 = 86400 s)
	 * and as the maximum report age (1440 * 60 * 1000 = 86,400,000 ms).
	 */
	private static Integer repeat_cache_time = SystemMessage.getInteger("repeat_cache_time", 1440);

	private static String arrive_timeout_path = SystemMessage.getString("arrive_timeout_path");
	/**
	 * Receives lines without an SPID whose cached send record is not found.
	 */
	private FileIntervalWriter writer1 = new FileIntervalWriter(arrive_timeout_path, "arrive_timeout_");

	/**
	 * "1" sends timed-out reports to MongoDB; any other value sends them to SmsArriveTimeOutDAO.
	 */
	private static String userMongoFlag = SystemMessage.getString("userMongoFlag");

	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();

	private static String hl_mongodbflag = SystemMessage.getString("hl_mongodbflag", "0");

	private static MongoDBManager manager = MongoDBManager.getInstance();

	private static CountryCodeHandler countryUtil = CountryCodeHandler.getInstance();

	@Override
	public void parseMsg(String msg) {
		String msgId = null;
		try {
			long begin = System.currentTimeMillis();
			Map obj = parse(msg);
			String spId = (String) obj.get("SPID");
			String sn = (String) obj.get("SN");
			// An SN longer than 100 characters is logged and blanked, both locally and in the map
			// that is stored.
			if (sn != null && sn.length() > 100) {
				logger.info(msg);
				sn = "";
				obj.put("SN", sn);
			}

			// 去重逻辑
			if (spId != null && !"".equals(spId) && !"null".equals(spId)) {
				// The key is c_TASKID_MDN_NUMMESSAGEID_SPID, with NUM and MESSAGEID joined without
				// a separator; TASKID t1, MDN 139, NUM 1, MESSAGEID m9 and SPID 5 give
				// "c_t1_139_1m9_5". A missing field is appended as the text "null".
				StringBuffer sb = new StringBuffer();
				sb.append("c_").append((String) obj.get("TASKID")).append("_").append((String) obj.get("MDN"))
						.append("_").append((String) obj.get("NUM")).append((String) obj.get("MESSAGEID")).append("_")
						.append(spId);
				msgId = sb.toString();
				// 此处去重时间默认为一天
				Long flag = JedisUtil.incr(REDIS_MSGID_DATABASE_NUM_, msgId);
				// The expiry is reset on every arrival, so a repeat seen inside the window also
				// extends it.
				JedisUtil.expire(REDIS_MSGID_DATABASE_NUM_, msgId, repeat_cache_time * 60);
				if (flag > 1) { // 说明已经处理过了该任务，直接跳过即可
					logger.info(msgId + " is repeat");
					return;
				} else {
					String sendtime = (String) obj.get("SENDTIME");
					long now = System.currentTimeMillis();
					long lsendtime = 0;
					// SENDTIME is read as epoch milliseconds first and as date text only if that
					// fails; a null SENDTIME fails both, and the outer catch then writes the line
					// to the fail file.
					try {
						lsendtime = Long.valueOf(sendtime);
					} catch (NumberFormatException e) {
						logger.error(msg + "_" + e.getMessage(), e);
						Date d = DateUtils.parseDate(sendtime, new String[] { "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss" });
						lsendtime = d.getTime();
					}
					// For example, with the default window a report sent 25 hours ago (90,000,000
					// ms > 86,400,000 ms) takes the timeout branch.
					boolean flag1 = sendtime != null && now - lsendtime < repeat_cache_time * 60 * 1000;
					if (flag1) {
						Map<String, String> spInfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
						int result = 0;
						result = processLine(obj, msg);
						if (result != 0) {
							long duration = System.currentTimeMillis() - begin;
							logger.info("result:" + result + ",process line " + msg + " (" + duration + "ms)");
							// 1 入库失败，直接放到入库路径下 2、重复的日志，不用处理，直接跳过
							if (result == 2) {
								// A duplicate found in the database keeps its Redis key, unlike
								// the writeFail path, which releases it.
								return;
							} else {
								writeFail(msgId, msg);
							}
						} else {
							// Summaries are counted only after the record is stored, so a failed
							// store is not counted.
							doRedisPipelineSummary(obj);
						}
					} else {
						int timeoutResult;
						if ("1".equals(userMongoFlag)) {
							// The "f" field set to "1" is stored only with MongoDB timeout
							// records.
							obj.put("f", "1");
							timeoutResult = processLineTimeoutMongoDB(obj);
						} else {
							timeoutResult = processLineTimeout(obj);
						}
						if (timeoutResult != 0) {
							writeFail(msgId, msg);
						}
					}
				}
			} else {
				String channelId = (String) obj.get("CHANNELID");
				String messageid = (String) obj.get("MESSAGEID");
				// Cached send requests live in Redis database 6 under "arv_" + CHANNELID + "_" +
				// MESSAGEID.
				String arrive_key = "arv_" + channelId + "_" + messageid;
				String callMdn = "";
				SendRequest sendRequest = (SendRequest) JedisUtil.getObject(6, arrive_key);
				if (sendRequest != null) {
					if (callMdn == null || "".equals(callMdn))
						callMdn = sendRequest.getCallMdn();
					String taskId = sendRequest.getTaskId();
					String spId1 = sendRequest.getSpId();
					String mdn1 = sendRequest.getMdn();
					String stat = (String) obj.get("DESC");
					logger.info("spId:" + spId1 + ",taskId:" + taskId + ",mdn: " + mdn1 + ", callMdn: " + callMdn
							+ ", msgID: " + messageid + ", stat: " + stat);
					InterArriveLogParser.writeReport(sendRequest, obj);
					// The key is deleted once reported, so a later report for the same message
					// finds nothing and goes to the timeout file.
					JedisUtil.del(6, new String[] { arrive_key });
					callMdn = sendRequest.getCallMdn();
				} else {
					// Line breaks become form feeds, as in writeFail, so each record stays on one
					// line.
					String newMsg = msg.replaceAll("\r\n", "\f\f").replaceAll("\n", "\f").replaceAll("\r", "\f");
					writer1.writeRecord(newMsg);
				}
			}
		} catch (Exception e) {
			// Any exception, including a failed date parse, ends here; msgId is still null if the
			// line failed before the dedup key was built, so only the fail file is written.
			logger.error(msg + "_" + e.getMessage(), e);
			writeFail(msgId, msg);
		}
	}

	/**
	 * A line that was not stored goes to the fail file, every line break character becoming one
	 * form feed so that each record stays one line. Its dedup key, when one was taken, is then
	 * removed so that replaying the fail file is not rejected as a repeat.
	 */
	private void writeFail(String msgId, String msg) {
		writer.writeRecord(msg.replaceAll("\r\n", "\f\f").replaceAll("\n", "\f").replaceAll("\r", "\f"));
		if (msgId != null) {
			try {
				JedisUtil.del(REDIS_MSGID_DATABASE_NUM_, new String[] { msgId });
			} catch (Exception e) {
				logger.error(msgId + "_" + e.getMessage(), e);
			}
		}
	}

	/**
	 * Queues the five summary updates on one pipeline and sends them in a single sync. Errors are
	 * only logged: the record is already stored, so a failure here loses counters but never writes
	 * the fail file. The finally block returns the pipeline and the connection even when a summary
	 * call throws.
	 */
	private void doRedisPipelineSummary(Map obj) {
		Jedis jedis = null;
		Pipeline pipeline = null;
		try {
			jedis = JedisUtil.getJedis();
			pipeline = jedis.pipelined();
			InterArriveLogParser.smsSendTaskSummary(obj, pipeline);
			InterArriveLogParser.smsSpChannelSummary(obj, pipeline);
			InterArriveLogParser.smsChannelSummary(obj, pipeline);
			InterArriveLogParser.smsSpChannelDelay(obj, pipeline);
			InterArriveLogParser.smsSpErrcodeSummary(obj, pipeline);
			pipeline.sync();
		} catch (Exception e) {
			logger.error("redis pipeline error:" + e.getMessage(), e);
		} finally {
			if (pipeline != null) {
				try {
					pipeline.close();
				} catch (IOException e) {
					logger.error("pipeline close error:" + e.getMessage(), e);
				}
			}
			if (jedis != null)
				JedisUtil.closeJedis(jedis);
		}
	}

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
	 * Returns 0 when the record is stored or is null or empty, 1 when the DAO rejects it or
	 * anything throws, and 2 when the BUFA check finds a duplicate. The record map is changed in
	 * place before storing, so callers see the added fields.
	 */
	public int processLine(Map record, String msg) {
		int result = 0;
		try {
			if (record != null && record.size() > 0) {
				InterArriveDAO arriveDbHandler = new InterArriveDAO();
				boolean b = false;
				String num = (String) record.get("NUM");
				// NUM is cut to two characters, so "123" becomes "12", before the repeat check,
				// which must look for the value as it is stored.
				if (num != null && num.length() > 2) {
					num = num.substring(0, 2);
					record.put("NUM", num);
				}
				String bufa = (String) record.get("BUFA");
				// The database repeat check runs only when BUFA is "1"; a false result from
				// checkRepeat means the record is a duplicate.
				if ("1".equals(bufa)) {// 说明BUFA被占用
					b = arriveDbHandler.checkRepeat(record);
					if (!b) { // 重复日志
						result = 2;
						return result;
					}
				}
				String mdn = (String) record.get("MDN");

				if (!record.containsKey("COUNTRYCODE")) {
					String countrycode = "未知";
					// Only an MDN longer than seven characters is looked up; otherwise the stored
					// country code is the literal "未知".
					if (mdn != null && !"".equals(mdn) && mdn.length() > 7) {
						// 获取国家码
						countrycode = countryUtil.getMdnCountry(mdn);
					}
					record.put("COUNTRYCODE", countrycode);
				}
				if (!record.containsKey("SN")) {
					record.put("SN", "");
				}
				// 对签名重新赋值
				if (record.containsKey("CONTENT")) {
					String content = (String) record.get("CONTENT");
					if (!record.containsKey("SIGN") && content != null && !"".equals(content)) {
						String sign = ReplaceSignUtil.getContainsSign(content);
						record.put("SIGN", sign);
					}
				}
				String uid = (String) record.get("UID");
				// A blank UID, or one holding the text "null", is stored as "0".
				if (StringUtils.isBlank(uid) || "null".equals(uid)) {
					record.put("UID", "0");
				}
				try {
					if (record.containsKey("SENDTIME")) {
						String sendtime = (String) record.get("SENDTIME");
						String arrive_time = (String) record.get("ARRIVE_TIME");
						// Each time is cut to whole seconds before subtracting: SENDTIME 1,000,500
						// ms and arrival 1,010,900 ms give 1010 - 1000 = 10. A SENDTIME in date
						// form makes Long.valueOf throw, so DURATION is left out but the record is
						// still stored.
						Date d = DateUtils.parseDate(arrive_time, new String[] { "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss" });
						long DURATION = (d.getTime() / 1000) - (Long.valueOf(sendtime) / 1000);
						record.put("DURATION", DURATION + "");
					}
				} catch (Exception e) {
					logger.error("DURATION:" + e.getMessage());
				}

				b = arriveDbHandler.process(record);
				if (b) {
					result = 0;
				} else {
					result = 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.error("process line error: " + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Passes ten fields of the record to SmsArriveDAO.updateSubmit and returns 0 when it reports
	 * success, 1 when it reports failure or throws.
	 */
	public int processLineToMongoDb(Map record, String msg) {
		int result = 0;
		try {
			if (record != null && record.size() > 0) {
				SmsArriveDAO arriveDbHandler = new SmsArriveDAO();
				boolean b = false;
				long s = System.currentTimeMillis();
				String content = (String) record.get("CONTENT");
				String mdn = (String) record.get("MDN");
				String spId = (String) record.get("SPID");
				String channelid = (String) record.get("CHANNELID");
				String callmdn = (String) record.get("CALLMDN");
				String msgId = (String) record.get("MESSAGEID");
				String taskId = (String) record.get("TASKID");
				String num = (String) record.get("NUM");
				String arriveTime = (String) record.get("ARRIVE_TIME");
				String r_result = (String) record.get("RESULT");
				String desc = (String) record.get("DESC");

				b = arriveDbHandler.updateSubmit(taskId, spId, mdn, num, r_result, arriveTime, channelid, callmdn, msgId,
						desc);
				long e = System.currentTimeMillis() - s;
				if (b) {
					result = 0;
				} else {
					result = 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.warn(msg + "_" + e, e);
		}
		return result;
	}

	/**
	 * Copies every map entry into a BasicDBObject and inserts it into the "inter_arrive_timeout"
	 * collection; returns 1 only when the insert throws.
	 */
	public int processLineTimeoutMongoDB(Map record) {
		int result = 0;
		try {
			if (record != null && record.size() > 0) {
				DBObject obj = new BasicDBObject();
				obj.putAll(record);
				MongoDBManager.getInstance().insert("inter_arrive_timeout", obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.warn("process line error: " + e);
		}
		return result;
	}

	/**
	 * Returns 0 when the DAO stores the record or the record is empty, and 1 when it rejects the
	 * record or throws.
	 */
	public int processLineTimeout(Map record) {
		int result = 0;
		try {
			if (record != null && record.size() > 0) {
				SmsArriveTimeOutDAO arriveDbHandler = new SmsArriveTimeOutDAO();

				boolean b = arriveDbHandler.process(record);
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
	 * The diff argument is not used.
	 */
	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);
	}
}

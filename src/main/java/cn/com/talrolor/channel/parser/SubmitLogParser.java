/*
 * Processes submit log lines: each line becomes a field map, has its JSON-wrapped fields unpacked,
 * and is routed by its AGAIN_SEND flag, a forwarding-channel check and a Redis duplicate counter
 * before it is stored. Storage goes either straight through SmsSubmitDAO or, when
 * submit_batch_size is positive, onto a per-SP Redis list read by a RedisMqConsumer that is
 * created on first use and kept in the static redisMqConsumerMap. Around storage, two stages of
 * Redis hash counters are raised in time buckets, and receipt resends move counts between success
 * and failure instead of adding new ones. Lines that fail storage have their duplicate key deleted
 * and are appended to a fail file so they can be read again. Configuration, writers and date
 * formats are static and shared by every instance and thread.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.consumer.RedisMqConsumer;
import cn.com.talrolor.channel.dao.MmsTemplateNotifyDAO;
import cn.com.talrolor.channel.dao.SmsSubmitDAO;
import cn.com.talrolor.channel.parser.handler.ChannelBackCodeHandler;
import cn.com.talrolor.channel.parser.handler.PhonePoolChannlHandler;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.channel.parser.handler.SpSignAutoExtractSummaryHandler;
import cn.com.talrolor.channel.parser.handler.SpSmsAlarmAutoSwitchHandler;
import cn.com.talrolor.channel.summary.PhonePoolThread;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.JedisUtilRepeat;
import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.ReplaceSignUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemConfigRefreshUtil;
import cn.com.talrolor.util.SystemMessage;
import cn.com.talrolor.util.SystemUtils;
import cn.com.talrolor.util.TimedCacheDeduplication;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class SubmitLogParser extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SubmitLogParser.class);
	/**
	 * Directory of the fail file. The writer appends to files prefixed submit_fail_ under it, one
	 * record per line, so callers fold CR and LF into form feeds before writing.
	 */
	private static String submit_fail_path = SystemMessage.getString("submit_fail_path");
	private static FileIntervalWriter writer = new FileIntervalWriter(submit_fail_path, "submit_fail_");
	/**
	 * Bucket width in seconds for the summary hashes. Each summary method floors the epoch second
	 * to a multiple of it: second 1000 with width 30 gives bucket 990, which becomes both the key
	 * suffix and the flag-hash field.
	 */
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
	/**
	 * Duplicate window in minutes. Keys live repeat_cache_time*60 seconds, so 60 gives 3600 s.
	 * processLine uses the same span in milliseconds to decide when a late line must go through
	 * the DAO's checkRepeat.
	 */
	private static Integer repeat_cache_time = SystemMessage.getInteger("repeat_cache_time", 60);
	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
	/**
	 * FastDateFormat instances are thread-safe, so these shared statics can format from any
	 * parsing thread. fst gives a day (yyyyMMdd) and fst1 a minute (yyyyMMddHHmm).
	 */
	private static FastDateFormat fst = FastDateFormat.getInstance("yyyyMMdd");
	private static FastDateFormat fst1 = FastDateFormat.getInstance("yyyyMMddHHmm");
	private static String hl_mongodbflag = SystemMessage.getString("hl_mongodbflag", "0");
	private static String sumDaySpid = SystemMessage.getString("sumDaySpid", "");
	private static String norpt_type = SystemMessage.getString("norpt_type", "file");
	private static String mq_type = SystemMessage.getString("mq_type");
	private static String mq_topics = SystemMessage.getString("redis_mq_keys");
	private static String single_machine_mode = SystemMessage.getString("single_machine_mode","0");
	private static String fail_path = SystemMessage.getString("fail_path","/data/flume/fail");
	/**
	 * Receives lines from putSubmitNoReport when norpt_type is file.
	 */
	private static FileIntervalWriter writer_norpt = new FileIntervalWriter(fail_path+"/submit_norpt", "norpt_submit_");
	/**
	 * Receives pipe-separated status updates from processAgainSend, instead of the DAO, when
	 * update_submit_queue_flag is 1.
	 */
	private static FileIntervalWriter writer_update_submit_channel = new FileIntervalWriter(fail_path+"/update_submit_channel", "up_submit_");
	private static MongoDBManager manager = MongoDBManager.getInstance();
	/**
	 * MongoDB collection searched by mdn for SPs whose is_open_transfer is 1. A hit supplies OTYPE
	 * from its new_otype field.
	 */
	private static String tab = SystemMessage.getString("transer_tab", "routingPhone");
	/**
	 * Sign counters use their own bucket width, default 60 seconds, instead of
	 * REDIS_SUMMARY_INTERVAL.
	 */
	private static Integer REDIS_SIGN_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.sign.summary.interval", 60);
	/**
	 * When set to 1, city counters are kept by smsSpChannelSummary and decremented by
	 * repairSmsChannelProvinceSummary. Both read this one flag, so increments and repairs stay
	 * paired.
	 */
	private static String city_sum_flag=SystemMessage.getString("city_sum_flag","0");
	/**
	 * Comma-separated channel list, used only when PhonePoolChannlHandler has no
	 * phonepool_channelid entry.
	 */
	private static String phonepool_channelid = SystemMessage.getString("phonepool_channelid");
	private static final FastDateFormat SIMPLE_DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");

	/**
	 * Maps a batch topic submit_batch_<spId> to its consumer. Entries are created under a lock in
	 * processLine and dropped by removeRedisMqConsumerMap, and the static map is shared by all
	 * instances.
	 */
	protected static ConcurrentHashMap<String, RedisMqConsumer> redisMqConsumerMap = new ConcurrentHashMap<String, RedisMqConsumer>();

	/**
	 * A positive value sends successfully prepared records to a per-SP Redis list instead of the
	 * DAO. Null, zero or a negative value keeps direct DAO writes.
	 */
	private static Integer submit_batch_size = SystemMessage.getInteger("submit_batch_size");
	/**
	 * Compared with 1 in processAgainSend; at 1, status updates go to writer_update_submit_channel
	 * rather than to the database.
	 */
	private static Integer update_submit_queue_flag = SystemMessage.getInteger("update_submit_queue_flag");
	/**
	 * Shared DAO used by processAgainSend. processLine and processLineToMongoDb build their own
	 * instance on each call.
	 */
	private static SmsSubmitDAO submitDbHandler = new SmsSubmitDAO();


	/**
	 * Runs one line end to end: unpack SOURCE and CMPPCALL, divert forwarding-channel successes,
	 * handle deduct feedback, drop duplicates and fill OTYPE. It then lets processAgainSend settle
	 * receipt resends, counts first-stage statistics, stores the record and counts second-stage
	 * statistics. Every early return skips storage. The fail file is written by the result-3
	 * resend branch, the storage-failure branch and the outer catch.
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();
			Map obj = parse(msg);
			String spId = (String) obj.get("SPID");
			String source = (String) obj.get("SOURCE");
			String cmppCall = (String) obj.get("CMPPCALL");
			if (StringUtils.isNotBlank(source)) {
				JSONObject params = null;
				// SOURCE may be a JSON object holding source and tid. When it parses, the plain
				// source and TID replace it and msg is rebuilt with toMsg, so later writes and
				// queues carry the unpacked form. When it does not parse, the raw value stays.
				try {
					params = JSONObject.parseObject(source);
					obj.put("SOURCE", params.getString("source"));
					obj.put("TID", params.getString("tid"));
					source = params.getString("source");
					msg = toMsg(obj);
				} catch (Exception e) {
					obj.put("SOURCE", source);
				}
			}
			// CMPPCALL may carry OTYPE, httpExtend and selectType. Only non-blank values are
			// copied in, so a blank never erases a value already in the map; the literal string
			// null is skipped like a blank.
			if(StringUtils.isNotBlank(cmppCall) && !"null".equals(cmppCall)) {
				try {
					JSONObject json = JSONObject.parseObject(cmppCall);
					String otype = json.getString("OTYPE");
					String httpExtend = json.getString("httpExtend");
					String selectType = json.getString("selectType");
					if(StringUtils.isNotBlank(otype)) obj.put("OTYPE", otype);
					if(StringUtils.isNotBlank(httpExtend)) obj.put("HTTPEXTEND", httpExtend);
					if(StringUtils.isNotBlank(selectType)) obj.put("SELECTTYPE", selectType);
					msg = toMsg(obj);
				} catch (Exception e) {
					logger.error("submitparse cmppCall json error:" + e.getMessage(), e);
				}
			}
			String sn = (String) obj.get("SN");
			// Only the map loses the aimapi: prefix. The local sn keeps it and is what
			// checkReSendChannelId receives.
			if(sn!=null && sn.startsWith("aimapi:")){
				obj.put("SN", sn.replace("aimapi:",""));
			}
			// Overlong SN values are only logged; nothing is truncated.
			if(sn!=null && sn.length()>255 ){
				logger.info("sn过长"+msg);
			}
			// 转发通道提交成功的消息转到补发通道
			String reSend = checkReSendChannelId(obj,source,spId,cmppCall,sn);
			// 1 means the record was forwarded, or only its timeout cache was cleared. Either way
			// it gets no duplicate check, no storage and no statistics.
			if ("1".equals(reSend)) {
				return;
			}
			
			if (spId != null && !"".equals(spId) && !"null".equals(spId)) {
				String again_send = (String) obj.get("AGAIN_SEND");
				// 异常扣费反馈，只更新summary,most,不更新rpt，submit
				if (again_send != null && "deduct".equals(again_send)) {
					// Deduct feedback pushes a compact JSON summary to the list deduct_sms_record
					// in database 0 and raises only the pa_day_sum counter. There is no duplicate
					// check on this path, so each deduct line is counted again.
					JSONObject json = new JSONObject();
					json.put("TYPE", "submit");
					json.put("SPID", (String) obj.get("SPID"));
					json.put("TASKID", (String) obj.get("TASKID"));
					json.put("MDN", (String) obj.get("MDN"));
					json.put("NUM", (String) obj.get("NUM"));
					json.put("RESULT", (String) obj.get("RESULT"));
					json.put("DESC", (String) obj.get("DESC"));
					long len = JedisUtil.lpush(0, "deduct_sms_record", json.toJSONString());
					Jedis jedis = null;
					Pipeline pipeline = null;
					try {
						// Uses a dedicated connection and pipeline. sync sends the queued
						// commands, and the finally block closes both even when the summary
						// throws.
						jedis = JedisUtil.getJedis();
						pipeline = jedis.pipelined();
						smsChannelSummary(obj, pipeline);
						pipeline.sync();
					} catch (Exception e) {
						logger.error("smsChannelSummary redis pipeline error:" + e.getMessage(), e);
					} finally {
						if (pipeline != null) {
							try {
								pipeline.close();
							} catch (Exception e) {
								logger.error("smsChannelSummary pipeline.close() error:" + e.getMessage(), e);
							}
						}
						if (jedis != null)
							JedisUtil.closeJedis(jedis);
					}
					logger.info("deduct_sms_report len:" + len + ",lpush:" + json.toJSONString() + "(" + (System.currentTimeMillis() - begin) + "ms)");
					return;
				}
				StringBuilder sb = new StringBuilder();
				// Duplicate key built from task, number, segment, message id and channel. For
				// example, TASKID t1, MDN m1, NUM 0, MESSAGEID x and CHANNELID c give
				// m_t1_m1_0_x_c; a missing field appears as null in the key.
				sb.append("m_").append((String) obj.get("TASKID")).append("_").append((String) obj.get("MDN"))
						.append("_").append((String) obj.get("NUM")).append("_").append((String) obj.get("MESSAGEID"))
						.append("_").append((String) obj.get("CHANNELID"));
				String msgId = sb.toString();
				begin = System.currentTimeMillis();
				// INCR then EXPIRE: the first arrival reads 1 and continues, while any copy within
				// the window reads 2 or more and is dropped. The expiry is reset on each arrival,
				// so the window runs from the latest copy.
				if("1".equals(single_machine_mode)){
					Long flag = JedisUtilRepeat.incr(msgId);
					JedisUtilRepeat.expire(msgId, repeat_cache_time * 60);
					if (flag > 1) {
						logger.info(msgId + " is repeat");
						return;
					}
				}else{
					Long flag = JedisUtil.incr(REDIS_MSGID_DATABASE_NUM_SUBMIT, msgId);
					JedisUtil.expire(REDIS_MSGID_DATABASE_NUM_SUBMIT, msgId, repeat_cache_time * 60);
					if (flag > 1) {
						logger.info(msgId + " is repeat");
						return;
					}
				}
				long d1 = System.currentTimeMillis() - begin;
				// spInfo is null for an unknown SP. That leaves is_open_transfer empty, so OTYPE
				// comes from the regex check instead of MongoDB.
				Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
				String is_open_transfer = "";
				if(spInfo!=null) {
					 is_open_transfer = spInfo.get("is_open_transfer");
				}
				if ("1".equals(is_open_transfer)) {
					DBObject dbObject = new BasicDBObject();
					dbObject.put("mdn", (String) obj.get("MDN"));
					DBObject dbobj = manager.findOne(tab, dbObject);
					long begin1 = System.currentTimeMillis();
					if (dbobj != null) {
						// A missing or non-numeric new_otype throws here; the outer catch then
						// writes the line to the fail file.
						Integer otype = Integer.parseInt((String) dbobj.get("new_otype"));
						obj.put("OTYPE", String.valueOf(otype));
					} else if (!obj.containsKey("OTYPE")) {
						String mdn = (String) obj.get("MDN");
						int otype = 0;
						otype = mdnRegexUtil.isValid(mdn);
						obj.put("OTYPE", String.valueOf(otype));
					}
					long end1 = System.currentTimeMillis();
					long l = end1 - begin1;

				} else if (!obj.containsKey("OTYPE")) {
					String mdn = (String) obj.get("MDN");
					int otype = 0;
					otype = mdnRegexUtil.isValid(mdn);
					obj.put("OTYPE", String.valueOf(otype));
				}
				// msgId1 is the duplicate key with SPID in front; it is used only in log lines.
				StringBuffer sb1 = new StringBuffer();
				sb1.append((String) obj.get("SPID")).append("_").append((String) obj.get("TASKID")).append("_")
						.append((String) obj.get("MDN")).append("_").append((String) obj.get("NUM")).append("_")
						.append((String) obj.get("MESSAGEID")).append("_").append((String) obj.get("CHANNELID"));
				String msgId1 = sb1.toString(); // 补发业务逻辑处理
				// Returns 0 for ordinary lines. Any positive value means a receipt resend was
				// handled, and this line is never stored below.
				int returnNum = processAgainSend(obj);
				// Copies the line, as rebuilt above, to the sign_extend list when redis_mq_keys
				// names that topic.
				if (mq_topics != null && mq_topics.contains("sign_extend")) {
					long len = JedisUtil.lpush(0, "sign_extend", msg);
					logger.info("len:" + len + ",topic:sign_extend," + msgId);
				}
				String jishu = (String) obj.get("JUSHU"); // 1-补发数据、0偶数数据
				logger.info(msgId + ",returnNum:" + returnNum+ "，jishu："+jishu);
				if (returnNum > 0) { // 补发处理，不写文件
					String send_time = (String) obj.get("SEND_TIME");
					Date time = new Date();
					if (send_time != null && !"".equals(send_time)) {
						String[] parsePatterns = { "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss" };
						time = DateUtils.parseDate(send_time, parsePatterns);
					}
					// Result 3 (no stored submit found) with SEND_TIME within the last 7,200,000
					// ms: the duplicate key is removed and the line goes to the fail file, so it
					// is not dropped as a repeat when read again. An older line falls through to
					// counting only. A missing SEND_TIME uses now, so it always counts as recent.
					if(returnNum == 3 && time.after(new Date(System.currentTimeMillis() -  1000*3600*2))){ //超过两小时不写文件					
						//重新入库失败，从重复缓存中删除，再次入库
						if("1".equals(single_machine_mode)) JedisUtilRepeat.expire(msgId, 0);
						JedisUtil.del(REDIS_MSGID_DATABASE_NUM_SUBMIT, msgId);
						// CRLF is folded to two form feeds and a lone CR or LF to one, which keeps
						// a multi-line CONTENT inside one record. processLine reverses this.
						String newMsg = msg.replace("\r\n", "\f\f").replace("\n", "\f").replace("\r", "\f");						
						writer.writeRecord(newMsg);
						return;
					}
					String channelid = (String) obj.get("CHANNELID");
					// Resend lines return before the normal first-stage counters, so they are
					// counted here. They are skipped when isContains holds for the SP and channel,
					// or when JUSHU is 1.
					if(!isContains(spId,channelid)&& !"1".equals(jishu)){//非奇数数据补录才入redis
						try {
							smsChannelSummary(obj, null);
							smsSpChannelSubmitDelay(obj, null);
							source = obj.get("SOURCE")==null ? "" : obj.get("SOURCE").toString();
							if("web".equals(source)) {
								smsWebTaskSummary(obj, null);
							}
							//统计sms签名状态实时统计总量
							SpSignAutoExtractSummaryHandler.getInstance().doProcess(REDIS_SIGN_SUMMARY_INTERVAL, obj);
						} catch (Exception e) {
							logger.error("redis pipeline error:" + e.getMessage(), e);
						}
					}
					if (again_send != null && "arrive".equals(again_send)) {
					}		
					logger.info("result:" + returnNum + ",process line " + msgId1 + " (" + d1 + "ms)");
					return;
				}
				
				// First-stage counters run before storage and whatever its outcome. Lines with
				// JUSHU 1, or where isContains holds, are not counted here. Errors are caught, so
				// counting never prevents storage.
				String channelid = (String) obj.get("CHANNELID");
				if(!isContains(spId,channelid) && !"1".equals(jishu)){
					try {
						smsChannelSummary(obj, null);
						smsSpChannelSubmitDelay(obj, null);
						source = obj.get("SOURCE")==null ? "" : obj.get("SOURCE").toString();
						if("web".equals(source)) {
							smsWebTaskSummary(obj, null);
						}
						//统计sms签名状态实时统计总量
						SpSignAutoExtractSummaryHandler.getInstance().doProcess(REDIS_SIGN_SUMMARY_INTERVAL, obj);
					} catch (Exception e) {
						logger.error("redis pipeline error:" + e.getMessage(), e);
					}
				}
				
				boolean ismongo = false;
				int result = 0;
				long begin1 = System.currentTimeMillis();
				if (ismongo)
					result = processLineToMongoDb(obj, msg);
				else
					result = processLine(obj, msg);
				long d2 = System.currentTimeMillis() - begin1; // 入库毫秒数
				// Result 2 comes from checkRepeat returning false for a late line and ends
				// processing without a retry. Result 1 removes the duplicate key, folds newlines,
				// appends the jushu=1 marker once and writes the line to the fail file for another
				// pass.
				if (result != 0) {
					if (result == 2) {
						//不是超限入库失败，直接不重试
						return;
					}
					// 入库不成功，从重复缓存中删除，再次入库
					if("1".equals(single_machine_mode)) JedisUtilRepeat.expire(msgId, 0);
					JedisUtil.del(REDIS_MSGID_DATABASE_NUM_SUBMIT, msgId);														
					msg = msg.replace("\r\n", "\f\f").replace("\n", "\f").replace("\r", "\f");
					if(!msg.contains("jushu=1")) msg = msg + "\tjushu=1";
					writer.writeRecord(msg);
					return;
				}							
				//成功入库且submit_batch_size大于0的处理逻辑
				if("1".equals(jishu) && submit_batch_size!=null && submit_batch_size>0){				
					long d3 = System.currentTimeMillis() - begin1; // 入库和redis统计毫秒数		
					logger.info("result:" + result + ",重复入库不统计，process line " + msgId1 + " (" + d1 + "," + d2 + "," + d3 + "ms)");
					return;
				}
				
				// summary统计
				Jedis jedis = null;
				Pipeline pipeline = null;
				try {
					jedis = JedisUtil.getJedis();
					pipeline = jedis.pipelined();
					smsSpChannelSummary(obj, pipeline);
					smsSendTaskSummary(obj, pipeline);
									
					// The refreshed handler list is preferred. Otherwise the configured string is
					// split, so c1,c2 gives [c1, c2].
					List<String> phonepool_channels = PhonePoolChannlHandler.getInstance().getPhonePoolMap().get("phonepool_channelid");
					if(CollectionUtils.isEmpty(phonepool_channels)) {
						phonepool_channels = Arrays.asList(phonepool_channelid.split(","));
					}
					if(CollectionUtils.isNotEmpty(phonepool_channels) && phonepool_channels.contains((String) obj.get("CHANNELID"))) {
						// Phone-pool counts are written directly through JedisUtil, not through
						// this pipeline.
						smsPhonePoolSummary(obj);
					}
					
					String channelid1 = (String) obj.get("CHANNELID");
					// Sign and UID counters are kept only when isContains is false for this SP and
					// channel.
					if(!isContains(spId,channelid1)){			
					    smsSpSignSummary(obj, pipeline);	
						smsSpUidSummary(obj, pipeline);
					}
					pipeline.sync();
				} catch (Exception e) {
					logger.error("redis pipeline error:" + e.getMessage(), e);
				} finally {
					if (pipeline != null) {
						try {
							pipeline.close();
						} catch (Exception e) {
							logger.error("redis pipeline close error:" + e.getMessage(), e);
						}
					}
					if (jedis != null)
						JedisUtil.closeJedis(jedis);
				}				
				long d3 = System.currentTimeMillis() - begin1; // 入库和redis统计毫秒数																						
				logger.info("result:" + result + ",process line " + msgId1 + " (" + d1 + "," + d2 + "," + d3 + "ms)");
			} else {
				logger.error("process line " + msg + " spid in null");
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
			writer.writeRecord(msg);
		}
	}

	/**
	 * Diverts successful submits on the configured forwarding channels. The first segment is
	 * re-queued as JSON to the channel named by xuni_sendChannelid and its pending-receipt timeout
	 * entries are deleted; later segments only have their timeout entries deleted. Returns the
	 * string 1 when the channel matched, else 0.
	 */
	@SuppressWarnings("rawtypes")
	private static String checkReSendChannelId(Map obj,String source,String spId,String cmppCall,String sn) {
		String resend = "0";
		String channelid1 = (String) obj.get("CHANNELID");
		String result = (String) obj.get("RESULT");
		String zhanfaChannelid = SystemConfigRefreshUtil.getInstance().getConfigMap().get("xuni_zhuanfa_channelid");
		if (StringUtils.isNotBlank(channelid1) && StringUtils.isNotBlank(zhanfaChannelid) && "0".equals(result)) {
			// xuni_zhuanfa_channelid is a comma list and matching is exact: 10 does not match the
			// list 100,200.
			List<String> zhanfaChannelids = Arrays.asList(zhanfaChannelid.split(","));
			if (zhanfaChannelids.contains(channelid1)) {
				String sendChannelid = SystemConfigRefreshUtil.getInstance().getConfigMap().get("xuni_sendChannelid");
				String mdn = (String) obj.get("MDN");
				String content = (String) obj.get("CONTENT")==null ? "" : (String)obj.get("CONTENT");
				String taskid = (String) obj.get("TASKID");
				String callmdn = (String) obj.get("CALLMDN");
				String size = (String) obj.get("SIZES");
				String num = (String) obj.get("NUM");
				String price = obj.get("PRICE")==null ? "" : (String)obj.get("PRICE");;
				String msgFmt = (String) obj.get("MSGFMT");
				String uId = (String) obj.get("UID");
				String mesid = (String) obj.get("MESSAGEID");
				if ("0".equals(num)) {
					// The calling number keeps its tail but swaps the access-number prefix:
					// prefixes 1069 and 1065 turn 10691234 into 10651234. A number not starting
					// with the old prefix becomes just 1065, and any null value leaves callMdn
					// empty.
					String oldPrefix = ChannelBackCodeHandler.getChannelAccesNum(channelid1);
					String newPrefix = ChannelBackCodeHandler.getChannelAccesNum(sendChannelid);
					String newcallmdn = "";
					if (callmdn != null && oldPrefix != null && newPrefix != null) {
						if (callmdn.startsWith(oldPrefix)) {
							newcallmdn = callmdn.replaceFirst(oldPrefix, newPrefix);
						} else {
							newcallmdn = newPrefix;
						}
					}
					JSONObject json = new JSONObject();
					json.put("source", source);
					json.put("mdn", mdn);
					json.put("spId", spId);
					json.put("content", content);
					json.put("cmppCall", cmppCall);
					json.put("uId", uId);
					json.put("taskId", taskid);
					json.put("price", price);
					json.put("callMdn", newcallmdn);
					json.put("size", size);
					json.put("version", "smsapp");
					if (sn != null && !"".equals(sn)) {
						json.put("sn", sn);
					}

					if (msgFmt != null && !"".equals(msgFmt)) {
						json.put("msgFmt", msgFmt);
					}
					// 获取企业类型，重获到相应的队列，否则到线上
					Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(spId);
					// The queue is channel_hy_<id> when sp_type is 1, and channel_yx_<id>
					// otherwise, including for unknown SPs.
					String quename_prefix = "channel_yx_";
					if (spInfo != null) {
						String spType = spInfo.get("sp_type");
						if ("1".equals(spType)) {
							quename_prefix = "channel_hy_";
						} else if ("2".equals(spType)) {
							quename_prefix = "channel_yx_";
						}
					}
					// 转发
					JedisUtil.lpush(quename_prefix + sendChannelid, json.toJSONString());
					// 删除缓存超时设置的key
					String msgKsyStr = "arv_" + channelid1 + "_" + mesid;
					// Both branches remove the same entries: field arv_<channel>_<messageid> in
					// hash arrive_timeout_<channel> of database 5, and the object of that name in
					// database 6.
					Long hdel = JedisUtil.hdel(5, "arrive_timeout_" + channelid1, msgKsyStr);
					boolean delObject = JedisUtil.delObject(6, msgKsyStr);
					logger.info("cmpp缓存删除timeout：" + hdel + ",delObject:" + delObject + ",submit resend:" + quename_prefix + sendChannelid + ":" + json.toJSONString());
				} else {
					// 长短信只补发第一条，其余条只删除超时缓存记录
					String msgKsyStr = "arv_" + channelid1 + "_" + mesid;
					Long hdel = JedisUtil.hdel(5, "arrive_timeout_" + channelid1, msgKsyStr);
					boolean delObject = JedisUtil.delObject(6, msgKsyStr);
					logger.info("cmpp缓存删除timeout：" + hdel + ",delObject:" + delObject + ",submit resend: 只补发第一条长短信: " + num);
				}
				// Set for every segment, so parseMsg stops for all of them even though only NUM 0
				// is forwarded.
				resend = "1";
			}
		}
		return resend;
	}

	/**
	 * Processes the batch in order, one line at a time. A null list does nothing. Each line's
	 * errors are handled inside parseMsg, so one bad line does not stop the rest.
	 */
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
	 * Enriches the record in place and stores it. Returns 0 when the record is stored or queued,
	 * or when isContains holds and storage is skipped. Returns 1 when it should be retried, and 2
	 * when a late line is rejected by checkRepeat and must not be retried.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes", "deprecation" })
	public int processLine(Map record, String msg) {
		int result = 0;
		try {			
			if (record != null && record.size() > 0) {
				SmsSubmitDAO submitDbHandler = new SmsSubmitDAO();
				long s = System.currentTimeMillis();
				/*
				 * SPID=,CONTENT=,MDN=,SOURCE=,CHANNELID=1080,OTYPE=2, CALLMDN=,
				 * TASKID=,NUM=0,SIGN=,SIZES=1, PROVINCE=,CITY=,CONTENT_SIZE=,
				 * KEYWORD=,SP_CODE=,OBD_RETURN_MEDIA=,UID=0,AREA=,
				 * PAY_MONEY=0,CREATE_TIME=,
				 */
				String content = (String) record.get("CONTENT");
				String mdn = (String) record.get("MDN");
				String source = (String) record.get("SOURCE");
				String channelid = (String) record.get("CHANNELID");
				String taskId = (String) record.get("TASKID");
				// SIGN is taken from the raw content, before the newline restore and before TID
				// replaces CONTENT, so it comes from the message text.
				if (content != null && !record.containsKey("SIGN")) {
					String sign = ReplaceSignUtil.getContainsSign(content);
					record.put("SIGN", sign);
				}
				if (StringUtils.isNotBlank(content)) {
					String new_content = content;
					// Pairs of form feeds must become CRLF before single ones are mapped, or each
					// pair would turn into two line breaks. A lone form feed becomes LF on Linux,
					// CR on macOS, and stays as is elsewhere.
					new_content = content.replace("\f\f", "\r\n");
					if (SystemUtils.isLinux()) {
						new_content = new_content.replace("\f", "\n");
					} else if (SystemUtils.isMacOs()) {
						new_content = new_content.replace("\f", "\r");
					}
					record.put("CONTENT", new_content);
				}
				// 有内容ID时用内容ID替换内容
				String tid = (String) record.get("TID");
				// When a content id exists, it is stored in CONTENT instead of the text.
				if (tid != null && !"".equals(tid))
					record.put("CONTENT", tid);


				if (source != null && !"".equals(source)) {
					// REPORT_RESULT holds the getMsgType code; for example, mmsapi gives 3.
					int msgType = getMsgType(source);
					record.put("REPORT_RESULT", msgType + "");
					if (source.startsWith("mms")) {
						// The template id is TID if present. Otherwise it is the content before
						// the first #, so T1#a#b gives T1, or the whole content when there is no
						// #.
						String ltid = "";
						if (StringUtils.isNotBlank(tid)) {
							ltid = tid;
						} else {
							if (content.contains("#")) {
								ltid = content.substring(0, content.indexOf("#"));
							} else {
								ltid = content;
							}
						}
						if (ltid != null && !"".equals(ltid)) {
							String cache_key = channelid + "_" + ltid;
							// Channel-template lookups are cached in TimedCacheDeduplication under
							// <channel>_<template>. A null DAO result is not cached, so it is
							// queried again for the next message.
							String remoteIdSign = TimedCacheDeduplication.get(cache_key);
							if (remoteIdSign == null) {
								remoteIdSign = MmsTemplateNotifyDAO.getMmsChannelTidAndSign(channelid, ltid);
								if (remoteIdSign != null)
									TimedCacheDeduplication.put(cache_key, remoteIdSign);
							}
							// The value has the form remoteId__sign: r9__S gives STAT_DESC r9 and
							// SIGN S. A value without __ changes nothing.
							if (remoteIdSign != null && remoteIdSign.contains("__")) {
								String[] ss = remoteIdSign.split("__");
								if (ss != null && ss.length >= 2) {
									String remoteId = ss[0];
									String sign = ss[1];
									record.put("SIGN", sign);
									record.put("STAT_DESC", remoteId);
								}
							}

						}

					}
				}

				// OTYPE is computed from the number only when no earlier step supplied it.
				if (!record.containsKey("OTYPE")) {
					int otype = 0;
					otype = mdnRegexUtil.isValid(mdn);
					record.put("OTYPE", String.valueOf(otype));
				}

				// Province and city use the first seven digits and need more than seven
				// characters, so a seven-digit number gets neither. An unknown city becomes 未知.
				if (!record.containsKey("PROVINCE") && mdn != null && mdn.length() > 7) {
					String province = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
					record.put("PROVINCE", province);
				}

				if (!record.containsKey("CITY") && mdn != null && mdn.length() > 7) {
					String city = MdnProvinceUtil.getMdnCity(mdn.substring(0, 7));
					if (city == null) {
						city = "未知";
					}
					record.put("CITY", city);
				}

				// A literal null UID string is normalised to 0.
				if (record.containsKey("UID")) {
					String uid = (String) record.get("UID");
					if (uid != null && "null".equals(uid)) {
						record.put("UID", "0");
					}
				}
				String sn = (String) record.get("SN");
				// SIZES must be numeric. A missing value throws, is caught below and gives result
				// 1.
				Integer size = Integer.valueOf((String) record.get("SIZES"));
				// 视频短信展示内容
				if (StringUtils.isNotBlank(sn) && sn.startsWith("cmpp:")) {
					String prefixStr = StringUtil.getPrefixSubString(sn, ":");
					List<String> snList = Arrays.asList(StringUtil.getSubString(sn, ":").split(","));
					if (size != null && size > 1 && CollectionUtils.isNotEmpty(snList) && snList.size() >= size) {
						Integer num = Integer.valueOf((String) record.get("NUM"));
						if (size == (num + 1)) {
							String snStr = String.join(",", snList.subList(size - 1, snList.size()));
							sn = prefixStr + snStr;
						} else {
							if (size <= num) {
								String snStr = snList.get(size - 1);
								sn = prefixStr + snStr;
							} else {
								String snStr = snList.get(num);
								sn = prefixStr + snStr;
							}
						}
						record.put("SN", sn);
					} else if (size != null && size > 1 && CollectionUtils.isNotEmpty(snList) && snList.size() < size) {
						Integer num = Integer.valueOf((String) record.get("NUM"));
						int index = num % size;
						if (index >= snList.size()) {
							index = snList.size() - 1;
						}
						String snStr = snList.get(index);
						sn = prefixStr + snStr;
						record.put("SN", sn);
					}
				}
				// 优化分组群发
				String num = (String) record.get("NUM");
				if (num != null && num.length() > 2) {
					num = num.substring(0, 2);
					record.put("NUM", num);
				}

				// 处理分组群发和电信反馈的问题, DYNCKEY格式为{"TASKID":"20150318153023_5000160","CHATNAME":"1107","NUM":"7","INFO":"","ERRNO":"","GID":"10315082126204972_98741615","FCID":"0814135515-349-103-123-10-01"}
				if (record.containsKey("DYNCKEY")) {
					String dynckey = (String) record.get("DYNCKEY");
					JSONObject jsonObject = JSONObject.parseObject(dynckey);
					StringBuffer resend_id = new StringBuffer();
					String gid = jsonObject.getString("GID");
					String fcid = jsonObject.getString("FCID");
					if (StringUtils.isNotBlank(gid)) {
						resend_id.append("G");
						resend_id.append(gid);
						resend_id.append(",");
					}
					if (StringUtils.isNotBlank(fcid)) {
						resend_id.append("F");
						resend_id.append(fcid);
					}
					String arrive_time = resend_id.toString();
					if(arrive_time.endsWith(",")){
						arrive_time = arrive_time.substring(0, arrive_time.length() -1);
					}
					record.put("ARRIVE_TIME", arrive_time);
				}
				
				/**
				 * 重入库问题，如果重复提交过来或者文件重复读取的数据，但是数据库没有，需要重新补入数据库
				 * 但是如果正常消息延迟比较长也可能入库，所以加入超过repeat_cache_time*60判断
				 */
				String send_time = (String) record.get("SEND_TIME");
				if (send_time != null && !"".equals(send_time)) {
					String[] parsePatterns = { "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss" };
					Date time = DateUtils.parseDate(send_time, parsePatterns);
					long sendtime = time.getTime();
					long now = System.currentTimeMillis();
					// The check applies only after the duplicate window. With repeat_cache_time
					// 60, a line whose SEND_TIME is more than 3,600,000 ms old goes to
					// checkRepeat. An unparseable SEND_TIME throws and yields result 1.
					if (sendtime > 0 && (now - sendtime) > repeat_cache_time*60*1000){
						boolean b = submitDbHandler.checkRepeat(record);
						if(!b){ //不是超限入库,直接不重试成功
							result = 2;
							return result;
						}
					} 					
				}
				
				String spId = (String) record.get("SPID");
				boolean b = false;
				// When isContains holds, the record is neither stored nor queued here, yet it
				// counts as success.
				if(isContains(spId, channelid)){
					b = true;
				}else {
					// 去除SPID中的逗号和右括号
					record.put("SPID", spId.replace(",", ""));
					record.put("SPID", spId.replace(",", "").replace("}", ""));
					// Batch mode: the record is serialised with fastjson and pushed to
					// submit_batch_<spId>. The consumer for that list is created on first use.
					if(submit_batch_size!=null && submit_batch_size>0){					
						Jedis jedis = null;
				    	Pipeline pipelined = null;
				    	long startTime = System.nanoTime();
				    	String jsonString = JSON.toJSONString(record);
				    	try {
							jedis = JedisUtil.getJedis();
							pipelined = jedis.pipelined();
							
							pipelined.lpush("submit_batch_"+spId, jsonString);	
							RedisMqConsumer mqc = redisMqConsumerMap.get("submit_batch_"+spId);
							// Double-checked creation: the first map lookup takes no lock, and the
							// second lookup under the lock keeps two threads from both creating a
							// consumer. count_submit_batch gets its field only when a consumer is
							// created.
							if (mqc == null) { // 多线程的形式需要同步
								synchronized (this) {
									mqc = redisMqConsumerMap.get("submit_batch_"+spId);
									if (mqc == null) {
										mqc = new RedisMqConsumer("submit_batch_"+spId);
										redisMqConsumerMap.put("submit_batch_"+spId, mqc);
										pipelined.hset("count_submit_batch", "submit_batch_"+spId, "1");
									}
								}
							}
							pipelined.sync();
							long endTime = System.nanoTime();  
	
							// Success is set only after sync. Any exception on the way leaves b
							// false, so the line is retried from the fail file.
							b = true;
							logger.info(taskId + ",submit_batch_" + spId + ":" + ";submit_batch_flag:"+submit_batch_size+";mdns:"+mdn+"，耗时:"+(endTime - startTime)/1000000+"ms");
						} catch (Exception e) {
							logger.error("submit_batch异常:"+jsonString, e);
							b = false;
						} finally {
							if (pipelined != null) {
								try {
									pipelined.close();
								} catch (IOException e) {
									logger.error("statTask pipeline close error: " + e.getMessage(), e);
								}
							}
							if (jedis != null )jedis.close();
							
						}
				    }else {
				    	// 入库
				    	b = submitDbHandler.process(record);
				    } 	
				}
							
				long e = System.currentTimeMillis() - s;
				if (b)
					result = 0;
				else
					result = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.warn(msg + "_" + e, e);
		}
		return result;
	}
	
	/**
	 * Drops the consumer and its count_submit_batch field; the next batch record for that SP
	 * creates a new consumer. Errors are only logged.
	 */
	public static void removeRedisMqConsumerMap(String topic) {
		try {
			redisMqConsumerMap.remove(topic);
			JedisUtil.hdel("count_submit_batch", topic);
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("removeRedisMqConsumerMap:" + topic + "_" + e.getMessage(), e);
		}
	}

	/**
	 * Maps the source to a numeric message type: api 1, web 2, mmsapi 3, mmsweb or webmms 4,
	 * aimapi 5, aimweb 6. Anything else, null included, falls back to 1.
	 */
	public static int getMsgType(String source) {
		if ("api".equals(source)) {
			return 1;
		} else if ("web".equals(source)) {
			return 2;
		} else if ("mmsapi".equals(source)) {
			return 3;
		} else if ("mmsweb".equals(source) || "webmms".equals(source)) {
			return 4;
		} else if ("aimapi".equals(source)) {
			return 5;
		} else if ("aimweb".equals(source)) {
			return 6;
		}
		return 1;
	}

	/**
	 * Alternative store path. It fills SIGN, OTYPE and PROVINCE, then passes the fields one by one
	 * to SmsSubmitDAO.updateSubmit. Returns 0 when that call returns true, and 1 on false or on an
	 * exception.
	 */
	@SuppressWarnings({ "rawtypes", "deprecation" })
	public int processLineToMongoDb(Map record, String msg) {

		int result = 0;
		try {
			if (record != null && record.size() > 0) {
				SmsSubmitDAO submitDbHandler = new SmsSubmitDAO();
				long s = System.currentTimeMillis();
				String content = (String) record.get("CONTENT");
				String mdn = (String) record.get("MDN");
				String sign = "";
				if (!record.containsKey("SIGN")) {
					sign = ReplaceSignUtil.getContainsSign(content);
					record.put("SIGN", sign);
				}
				int otype = 0;
				if (!record.containsKey("OTYPE")) {
					otype = mdnRegexUtil.isValid(mdn);
					record.put("OTYPE", String.valueOf(otype));
				}

				String province = "";
				if (!record.containsKey("PROVINCE") && mdn != null && mdn.length() > 7) {

					province = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));

					record.put("PROVINCE", province);
				}
				String spId = (String) record.get("SPID");
				String channelid = (String) record.get("CHANNELID");
				String callmdn = (String) record.get("CALLMDN");
				String msgId = (String) record.get("MESSAGEID");
				String taskId = (String) record.get("TASKID");
				String num = (String) record.get("NUM");
				String sendTime = (String) record.get("SEND_TIME");
				String res_desc = (String) record.get("DESC");
				String res_result = (String) record.get("RESULT");

				boolean b = submitDbHandler.updateSubmit(taskId, spId, mdn, num,res_result, province, sign, String.valueOf(otype), sendTime, channelid,
						callmdn, msgId, res_desc);

				long e = System.currentTimeMillis() - s;
				if (b)
					result = 0;
				else
					result = 1;
			}
		} catch (Exception e) {
			result = 1;
			logger.error(msg + "_" + e, e);
		}
		return result;
	}

	// 补发通道处理，返回值 0 非补发；1 补发已处理；2 状态相同无需处理；3 库中无记录
	@SuppressWarnings("rawtypes")
	private int processAgainSend(Map record) {
		// Only AGAIN_SEND arrive is handled; other values return 0. The stored submit status is
		// updated unless an nx_ key is present. Then the last-channel cache gives the previous
		// channel and status, the pipeline moves counters from that channel to this one, and the
		// return value tells parseMsg how to finish.
		String again_send = (String) record.get("AGAIN_SEND");
		String mdn = (String) record.get("MDN");
		String num = (String) record.get("NUM");
		String taskId = (String) record.get("TASKID");
		String channelId = (String) record.get("CHANNELID");
		String result = (String) record.get("RESULT");
		String size = (String) record.get("SIZES");
		int returnNum = 0;
		// 回执补发
		if (again_send != null && "arrive".equals(again_send)) {
			long b = System.currentTimeMillis();
			// A non-empty nx_<channel><task><mdn> value skips the database lookup and update. The
			// key parts are joined without separators.
			String resendId = JedisUtil.get("nx_" + channelId + taskId + mdn);
			long d = System.currentTimeMillis() - b; // redis毫秒
			// 判断redis中是否存在数据的批次，如果存在则不进行更新等
			if (resendId == null || "".equals(resendId)) {
				// The lookup is given the yyyyMMdd of two days ago; a null result means no stored
				// submit.
				Date yestody = new Date(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000);
				String day = fst.format(yestody);
				String submit_result = submitDbHandler.getSubmitResult(record, day);
				long d1 = System.currentTimeMillis() - b; // 补发sql查询毫秒数
				if (submit_result == null) {
					// 超时处理，过期的数据直接丢弃
					String send_time = (String) record.get("SEND_TIME");
					if (send_time != null && !"".equals(send_time)) {
						String[] parsePatterns = { "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss" };
						try {
							Date time = DateUtils.parseDate(send_time, parsePatterns);
							long sendtime = time.getTime();
							long now = System.currentTimeMillis();
							// A missing submit whose SEND_TIME is more than 29400 ms old returns 1
							// and is dropped. A newer, missing or unparseable SEND_TIME returns 3.
							if (sendtime > 0 && (now - sendtime) > 29400L) {
								logger.info("processAgainSend:" + record.toString() + ",timeout");
								return 1;
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}

					logger.info("processAgainSend:" + record.toString() + ",not in db");
					return 3;
				}
				// The result is comma-separated and needs at least five parts, the first being the
				// submit id. Fewer parts skip the update, but processing continues.
				String[] ss = submit_result.split(",");
				if (ss != null && ss.length >= 5) {
					String callmdn = (String) record.get("CALLMDN");
					String msgId = (String) record.get("MESSAGEID");
					String desc = (String) record.get("DESC");
					String submitId = ss[0];
					int update_num = 0;
					// With the flag at 1, the update is written as
					// submitId|result|channel|callmdn|desc|messageid and update_num stays 0 in the
					// log. Otherwise the DAO updates the row.
					if(update_submit_queue_flag==1){
						StringBuffer sb = new StringBuffer();
						sb.append(submitId).append("|").append(result).append("|").append(channelId)
						.append("|").append(callmdn).append("|").append(desc).append("|").append(msgId);						
						writer_update_submit_channel.writeRecord(sb.toString());						
					}else {
						update_num = submitDbHandler.updateSubmitResult(submitId, result, desc, channelId, callmdn,
								msgId);
					}
										
					long d2 = System.currentTimeMillis() - b; // submit状态返回更新sql查询毫秒数
					logger.info(update_num + ",update submit:" + channelId + "," + taskId + "," + mdn + ",d:" + d + ",d1:" + d1 + ",d2:" + d2);
				}
			}

			// 判断是否要补发
			StringBuffer bufa_cache = new StringBuffer();
			// The previous channel is cached as last_<channel>_<task>_<mdn>. When that is empty, a
			// per-segment key ending _<num> is tried.
			bufa_cache.append("last_").append(channelId).append("_").append(taskId).append("_").append(mdn);
			String last_channelId = JedisUtil.get(bufa_cache.toString());
			if (last_channelId == null || "".equals(last_channelId)) {
				StringBuffer bufa_cache1 = new StringBuffer();
				bufa_cache1.append("last_").append(channelId).append("_").append(taskId).append("_").append(mdn).append("_").append(num);
				last_channelId = JedisUtil.get(bufa_cache1.toString());
			}
			
			logger.info(taskId + "," + mdn + ",last_cId:" + last_channelId);

			// With no cached previous channel, the method returns 1, so parseMsg only adds
			// first-stage counters for the line.
			if (last_channelId == null || "".equals(last_channelId)) {
				logger.info("processAgainSend:" + record.toString() + ",cache timeout");
				return 1;
			}
			long begin = System.currentTimeMillis();

			// 通道id可能发生变化，按照规则取最后通道id和上次状态

			String res_result = "";
			String oldChannelId = "";
			if (last_channelId != null && !"".equals(last_channelId)) {
				// Cache values are channel:status or channel:num:status, such as c7:0 or c7:2:1.
				// SIZES 1 always reads the first two parts. A three-part value for a different
				// segment reads the status from sk_<channel><task><mdn><num> instead.
				String[] sss = last_channelId.split(":");
				if (sss != null && sss.length >= 2) {
					if ("1".equals(size)) {
						// 补单条
						oldChannelId = sss[0];
						res_result = sss[1];
					} else {
						if (sss.length == 2) {
							oldChannelId = sss[0];
							res_result = sss[1];
						} else if (sss.length == 3) {
							oldChannelId = sss[0];
							String lastNum = sss[1];
							if (num.equals(lastNum)) {
								res_result = sss[2];
							} else {
								String submitResultKey = "sk_" + oldChannelId + taskId + mdn + num;
								res_result = JedisUtil.get(submitResultKey);
							}
						}
					}
				}
			}
			// OTYPE and PROVINCE come from the record, else from the regex check or the
			// seven-digit prefix lookup, else 未知. They form the keys of the previous channel's
			// counters.
			String otype = "0";
			String province = "未知";

			if (!record.containsKey("OTYPE")) {
				otype = mdnRegexUtil.isValid(mdn) + "";
			} else {
				otype = (String) record.get("OTYPE");
			}

			if (!record.containsKey("PROVINCE")) {
				if (mdn != null && !"".equals(mdn) && mdn.length() > 7) {
					province = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
				}
			} else {
				province = (String) record.get("PROVINCE");
			}

			Jedis jedis = null;
			Pipeline pipeline = null;
			try {
				jedis = JedisUtil.getJedis();
				pipeline = jedis.pipelined();
				// The new channel is counted up and the previous channel counted down in the same
				// pipeline, so a resend moves a message between channels instead of adding one.
				smsSpChannelSummary(record, pipeline);
				smsSpSignSummary(record, pipeline);
				repairSmsChannelProvinceSummary(record, otype, province, oldChannelId, res_result, pipeline);
                repairSmsChannelSignSummary(record, otype, oldChannelId, res_result, pipeline);
				
				// A new success after a prior success returns 2; after a prior failure, the task
				// counters move one count from failure to success. A new failure after a prior
				// success moves one count from success to failure. Either failure case returns 1.
				if ("0".equals(result)) { // 成功状态
					if (result.equals(res_result) || "0".equals(res_result)) { // 相同状态在这里就返回
						String desc = (String) record.get("DESC");
						returnNum = 2;
						return returnNum;
					} else { // 不相同的要在底层入库修改状态, 原先失败的现在成功了，需要减去之前的状态
						String desc = (String) record.get("DESC");
						repairSmsSendTaskSummary(record, pipeline);
						logger.info("repairSmsSendTaskSummary:" + record.toString()+",db_result:"+res_result);
						pipeline.sync();
					}

					returnNum = 1;
				} else { // 失败状态
					String desc = (String) record.get("DESC");
					if ("0".equals(res_result)) {
						repairSmsSendTaskSummaryFail(record, pipeline);
						pipeline.sync();
						logger.info("repairSmsSendTaskSummaryFail:" + record.toString()+",db_result:"+res_result);
					}
					returnNum = 1;
				}
				return returnNum;
			} catch (Exception e) {
				// An exception leaves returnNum at 0, so parseMsg continues as for an ordinary
				// line and stores it.
				logger.error("processAgainSend redis pipeline error:" + e.getMessage(), e);
			} finally {
				if (pipeline != null) {
					try {
						pipeline.close();
					} catch (Exception e) {
						logger.error("redis pipeline close error:" + e.getMessage(), e);
					}
				}
				if (jedis != null)
					JedisUtil.closeJedis(jedis);
			}

		}
		return returnNum;
	}

	/**
	 * Adds one to the province counter of this SP and channel in the current bucket. Depending on
	 * source and configuration, it also adds to template, city, alarm and auto-switch counters.
	 * Fills OTYPE on the record if missing; errors are logged and swallowed.
	 */
	private void smsSpChannelSummary(Map record, Pipeline pipeline) {
		try {
			long s = System.currentTimeMillis();
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String source = (String) record.get("SOURCE");
			String tid =  (String) record.get("TID");
			String stat_type = "";
			if ("0".equals(result)) {
				stat_type = "ss";
			} else {
				stat_type = "sf";
			}

			long pnow = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
			StringBuffer sb1 = new StringBuffer();
			StringBuffer sb2 = new StringBuffer();
			

			if (record.get("OTYPE") == null) {
				int otype = 0;
				otype = mdnRegexUtil.isValid(mdn);
				record.put("OTYPE", String.valueOf(otype));
			}
			Integer otype = Integer.parseInt((String) record.get("OTYPE"));
			String province = "未知";
			String city = "未知";
			if (mdn != null && !"".equals(mdn) && mdn.length() > 7) {
				province = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
				city = MdnProvinceUtil.getMdnCity(mdn.substring(0, 7));
			}
			String key = "provc_sum_" + pnow;
			String key_flag = "provc_sum_flag";
			if ("mmsweb".equals(source) || "mmsapi".equals(source)) {
				key = "provc_mms_sum_" + pnow;
				key_flag = "provc_mms_sum_flag";
			} else if(source!=null && (source.equals("aimapi") || source.equals("aimweb"))){
				key = "provc_aim_sum_" + pnow;
				key_flag = "provc_aim_sum_flag";
			}
			// Field layout is status_spid_channel_otype_province_20 followed by the first six
			// TASKID characters, such as ss_5_c7_1_P_20123456. A TASKID shorter than six
			// characters throws, and nothing from here on is counted.
			String spDayKey = sb1.append(stat_type).append("_").append(spid).append("_").append(channelid).append("_")
					.append(otype).append("_").append(province).append("_20").append(taskid.substring(0, 6)).toString();
			// The bucket is registered in the flag hash with value 0 next to the counter
			// increment; the other hash-based summaries follow the same pattern.
			pipeline.hset(key_flag, String.valueOf(pnow), "0");
			pipeline.hincrBy(key, spDayKey, 1);
			// Template counts also include mmsapp, which the province key above files under the
			// plain provc_sum hash.
			if ("mmsweb".equals(source) || "mmsapi".equals(source) || "mmsapp".equals(source)) {
				// 统计模板短信按内容统计
				String content = (String) record.get("CONTENT");
				if(StringUtils.isNotBlank(tid)){
					content = tid;
				}
				if (content.contains("#")) {
					content = content.substring(0, content.indexOf("#"));
				}

				String key_tem = "tem_mms_sum_" + pnow;
				String key_tem_flag = "tem_mms_sum_flag";

				StringBuffer sb3 = new StringBuffer();
				String spTemMmsDayKey = sb3.append(stat_type).append("_").append(spid).append("_").append(channelid)
						.append("_").append(otype).append("_").append(content).append("_20")
						.append(taskid.substring(0, 6)).toString();
				pipeline.hset(key_tem_flag, String.valueOf(pnow), "0");
				pipeline.hincrBy(key_tem, spTemMmsDayKey, 1);
			}
			// 统计城市数据
			if ("1".equals(city_sum_flag)) {
				String key_city = "city_sum_" + pnow;
				String key_city_flag = "city_sum_flag";
				String spCityDayKey = sb2.append(stat_type).append("_").append(spid).append("_").append(channelid)
						.append("_").append(city).append("_20").append(taskid.substring(0, 6)).toString();
				pipeline.hset(key_city_flag, String.valueOf(pnow), "0");
				pipeline.hincrBy(key_city, spCityDayKey, 1);
			}

			// Alarm and auto-switch counters below are written directly with INCR, not through the
			// pipeline.
			Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spid));
			if (spInfo != null) {
				String alarm_flag = spInfo.get("alarm_flag");
				if ("1".equals(alarm_flag)) {
					// 统计spid通道使用量
					smsSpAlarm(record);
				}
			}
			Map<String, Map<String, String>> channelAlarmConfigMap = ChannelArriveAlarmParser.getChannelAlarmConfigMap();
			if(channelAlarmConfigMap!=null && channelAlarmConfigMap.get(channelid)!=null) {
				// 统计通道使用量
				smsChannelAlarm(record);
			}
			
			// Per-channel auto-switch counts need a handler for <spid>-<channel> with overFlag 1,
			// and a channel other than 0. The next block does the same for <spid>-all.
			SpSmsAlarmAutoSwitchHandler spSmsAlarmAutoSwitchHandler = SpSmsAlarmAutoSwitchParser.getSwitchHandlerMap().get(String.valueOf(spid+"-"+channelid));
			if(!"0".equals(channelid) && (spSmsAlarmAutoSwitchHandler!=null && spSmsAlarmAutoSwitchHandler.getAutoSwitchConfigEntity().getOverFlag() == 1)) {
				//sms通道自动切换-针对不同企业
				logger.info("本次获取map的key:{}",(String.valueOf(spid+"-"+channelid)));
				smsSpIdChannelSummary(record);
			}
			
			SpSmsAlarmAutoSwitchHandler spAllSmsAlarmAutoSwitchHandler = SpSmsAlarmAutoSwitchParser.getSwitchHandlerMap().get(spid+"-all");
			if(!"0".equals(channelid) && (spAllSmsAlarmAutoSwitchHandler!=null && spAllSmsAlarmAutoSwitchHandler.getAutoSwitchConfigEntity().getOverFlag() == 1)) {
				//sms通道自动切换-针对所有企业
				logger.info("本次获取map的key:{}",(spid+"-all"));
				smsSpIdAllChannelSummary(record);
			}
	
		} catch (Exception e) {
			logger.error("smsSpChannelSummary_error:" + record + "_" + e.getMessage(), e);
		}
	}
	/**
	 * Counts submits per pool number, here CALLMDN. The city is looked up in
	 * PhonePoolThread.phonepools, or is 未知 when absent, while OTYPE still comes from MDN. Writes
	 * go straight through JedisUtil.
	 */
	private void smsPhonePoolSummary(Map record) {
		try {
			long s = System.currentTimeMillis();
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String mdn = (String) record.get("CALLMDN");
			String stat_type = "";
			if ("0".equals(result)) {
				stat_type = "ss";
			} else {
				stat_type = "sf";
			}

			if (record.get("OTYPE") == null) {
				String phone = (String) record.get("MDN");
				int otype = mdnRegexUtil.isValid(phone);
				record.put("OTYPE", String.valueOf(otype));
			}

			long pnow = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
			String key = "phonepool_sum_" + pnow;
			String key_flag = "phonepool_sum_flag";

			StringBuffer sb1 = new StringBuffer();
			Integer otype = Integer.parseInt((String) record.get("OTYPE"));
			String city = "未知";
			if (StringUtils.isNotBlank(PhonePoolThread.phonepools.get(mdn))) {
				city = PhonePoolThread.phonepools.get(mdn);
			}
			String spDayKey = sb1.append(stat_type).append("_").append(mdn).append("_").append(city).append("_")
					.append(otype).append("_20").append(taskid.substring(0, 6)).toString();

			JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
			JedisUtil.hincby(key, spDayKey, 1);

		} catch (Exception e) {
			logger.error("smsPhonePoolSummary_error:" + record + "_" + e.getMessage(), e);
		}
	}

	/**
	 * Counts one submit in pa_day_sum per status, channel, day, SP, province and OTYPE, with the
	 * field ending in a fixed 1. The day comes from SEND_TIME, or today when it is absent. A
	 * number shorter than seven characters throws and is only logged.
	 */
	private void smsChannelSummary(Map record, Pipeline pipeline) {
		try {
			long s = System.currentTimeMillis();
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String source = (String) record.get("SOURCE");
			String send_time = (String) record.get("SEND_TIME");
			String time = fst.format(new Date());
			if (send_time != null && !"".equals(send_time)) {
				String[] parsePatterns = { "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss" };
				Date d = DateUtils.parseDate(send_time, parsePatterns);
				time = fst.format(d);
			}

			String otype = (String) record.get("OTYPE");
			String province = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
			String stat_type = "";
			if ("0".equals(result)) {
				stat_type = "ss";
			} else {
				stat_type = "sf";
			}
			long pnow = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
			String key = "pa_day_sum_" + pnow;
			String key_flag = "pa_day_sum_flag";
			// 不用区分信息类型多维度统计
			StringBuffer sb1 = new StringBuffer();
			// Example field: status ss, channel c7, SP 5, province P and OTYPE 1 give
			// ss_c7_<yyyyMMdd>_5_P_1_1.
			String spDayKey = sb1.append(stat_type).append("_").append(channelid).append("_").append(time).append("_")
					.append(spid).append("_").append(province).append("_").append(otype).append("_").append("1")
					.toString();

			logger.info(taskid + ",sbsb:" + sb1);
			// With a pipeline, the commands wait for its sync. With null, they go out at once
			// through JedisUtil, which is how the first stage in parseMsg calls it.
			if (pipeline != null) {
				pipeline.hset(key_flag, String.valueOf(pnow), "0");
				pipeline.hincrBy(key, spDayKey, 1);
			} else {
				JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
				JedisUtil.hincby(key, spDayKey, 1);
			}
		} catch (Exception e) {
			logger.error("smsChannelSummary error: "+e.getMessage(), e);
		}
	}
	/**
	 * Counts submits in deley_sum per status, SP, channel and SEND_TIME minute. A null or
	 * unparseable SEND_TIME throws out of parseDate into the outer catch, so no count is made for
	 * it.
	 */
	public static void smsSpChannelSubmitDelay(Map record, Pipeline pipeline) {
		try {
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			String taskid = (String) record.get("TASKID");
			String sendtime = (String) record.get("SEND_TIME");
			String result = (String) record.get("RESULT");
			long lsendtime = 0;

			String[] parsePatterns = { "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss" };
			try {
				Date d = DateUtils.parseDate(sendtime, parsePatterns);
				lsendtime = d.getTime();
			} catch (NumberFormatException e) {
				logger.error(record + "_" + e.getMessage(), e);
			}
			long pnow = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;

			String report_result = "";
			if ("0".equals(result)) {
				report_result = "ss";
			} else {
				report_result = "sf";
			}

			String key = "deley_sum_" + pnow;

			String delayAppendTime = fst1.format(lsendtime);
			StringBuffer sb1 = new StringBuffer();
			String spDayKey = sb1.append(report_result).append("_").append(spid).append("_").append(channelid)
					.append("_").append(delayAppendTime).toString();
			logger.info(taskid + ",desb:" + sb1);
			if (pipeline != null) {
				pipeline.hset("deley_sum_flag", String.valueOf(pnow), "0");
				pipeline.hincrBy(key, spDayKey, 1);

			} else {
				JedisUtil.hset("deley_sum_flag", String.valueOf(pnow), "0");
				JedisUtil.hincby(key, spDayKey, 1);
			}
		} catch (Exception e) {
			logger.warn("smsSpChannelSubmitDelay error: " + record, e);
		}
	}

	/**
	 * sms通道自动切换-针对spid+channelid用于对比的数据(值)统计
	 * @param record
	 */
	private void smsSpIdChannelSummary(Map record) {
		// Counter per SP, channel and SEND_TIME second (yyyyMMddHHmmss), such as
		// ce_sp_ss_5_c7_<second>. The one-hour expiry is set only when INCR returns 1, so the
		// first write of each key starts the clock.
		try {
			long s = System.currentTimeMillis();
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			String result = (String) record.get("RESULT");
			String send_time = (String) record.get("SEND_TIME");
			String time = SIMPLE_DATE_FORMAT.format(new Date());
			if (send_time != null && !"".equals(send_time)) {
				String[] parsePatterns = { "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss" };
				Date d = DateUtils.parseDate(send_time, parsePatterns);
				time = SIMPLE_DATE_FORMAT.format(d);
			}
			String stat_type = "";
			if ("0".equals(result)) {
				stat_type = "ce_sp_ss";
			} else {
				stat_type = "ce_sp_sf";
			}
			
			StringBuffer sb1 = new StringBuffer();
			String spDayKey = sb1.append(stat_type).append("_").append(spid).append("_").append(channelid)
					.append("_").append(time).toString();
			long v = JedisUtil.incr(spDayKey);
			if (v == 1) {
				JedisUtil.expire(spDayKey, 60 * 60);
			}
			
		} catch (Exception e) {
			logger.warn("smsSpIdChannelSummary error: " + record, e);
		}
	}
	
	/**
	 * sms通道自动切换-针对所有企业用于对比的数据(值)统计
	 * @param record
	 */
	private void smsSpIdAllChannelSummary(Map record) {
		// Same as the per-channel counter, but with all in place of the channel and a ten-minute
		// expiry.
		try {
			String spid = (String) record.get("SPID");
			String result = (String) record.get("RESULT");
			String send_time = (String) record.get("SEND_TIME");
			String time = SIMPLE_DATE_FORMAT.format(new Date());
			if (send_time != null && !"".equals(send_time)) {
				String[] parsePatterns = { "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss" };
				Date d = DateUtils.parseDate(send_time, parsePatterns);
				time = SIMPLE_DATE_FORMAT.format(d);
			}
			String stat_type = "";
			if ("0".equals(result)) {
				stat_type = "ce_sp_ss";
			} else {
				stat_type = "ce_sp_sf";
			}
			StringBuffer sb2 = new StringBuffer();
			String spDayAllKey = sb2.append(stat_type).append("_").append(spid).append("_").append("all")
					.append("_").append(time).toString();
			long v = JedisUtil.incr(spDayAllKey);
			if (v == 1) {
				JedisUtil.expire(spDayAllKey, 10 * 60);
			}
		} catch (Exception e) {
			logger.warn("smsSpIdAllChannelSummary error: " + e);
		}
	}
	
	/**
	 * 按企业(spid+方式方法+yyyyMMddHH)异常短信告警统计
	 * @param record
	 */
	public static void smsSpAlarm(Map record) {
		// The key ends with 20 plus the first ten TASKID characters: TASKID 0123456789abc gives
		// sp_ss_5_200123456789. It expires one hour after its first increment.
		try {
			String spid = (String) record.get("SPID");
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String stat_type = "";
			if ("0".equals(result)) {
				stat_type = "sp_ss";
			} else {
				stat_type = "sp_sf";
			}
			StringBuffer sb1 = new StringBuffer();
			String spDayKey = sb1.append(stat_type).append("_").append(spid).append("_20").append(taskid.substring(0, 10)).toString();
			long v = JedisUtil.incr(spDayKey);
			if (v == 1) {
				JedisUtil.expire(spDayKey, 60*60);
			}
		} catch (Exception e) {
			logger.warn("smsSpAlarm error: " + e);
		}
	}
	
	/**
	 * 按通道(channelid+yyyyMMddHHmm)异常短信内容告警统计
	 * @param record
	 */
	public static void smsChannelAlarm(Map record) {
		// Counter per channel and minute, expiring two hours after its first increment. The minute
		// is SEND_TIME as yyyyMMddHHmm, or 20 plus the first ten TASKID characters when SEND_TIME
		// is empty.
		try {
			String channelid = (String) record.get("CHANNELID");
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String stat_type = "";
			if ("0".equals(result)) {
				stat_type = "cha_ss";
			} else {
				stat_type = "cha_sf";
			}
			StringBuffer sb1 = new StringBuffer();
			String send_time = (String) record.get("SEND_TIME");
			String min = "20" + taskid.substring(0, 10);
			if (send_time != null && !"".equals(send_time)) {
				String[] parsePatterns = { "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss" };
				Date sendDate = DateUtils.parseDate(send_time, parsePatterns);
				min = fst1.format(sendDate);
			}
			String spDayKey = sb1.append(stat_type).append("_").append(channelid).append("_").append(min).toString();
			long v = JedisUtil.incr(spDayKey);
			if (v == 1) {
				JedisUtil.expire(spDayKey, 60*60*2);
			}
		} catch (Exception e) {
			logger.warn("smsChannelAlarm error: " + e);
		}
	}
	
	/**
	 * Adds one to the task, SP and SP-day counters and, for refundable failures, to the return-fee
	 * or return-money totals, all through the given pipeline. A null source throws at the api
	 * check, and nothing is counted.
	 */
	private void smsSendTaskSummary(Map record, Pipeline pipeline) {
		try {
			long begin = System.currentTimeMillis();
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String source = (String) record.get("SOURCE");
			String spId = (String) record.get("SPID");
			String channelId = (String) record.get("CHANNELID");
			String num = (String) record.get("NUM");
			String price = (String) record.get("PRICE");
			String desc = (String) record.get("DESC");
			String mdn = (String) record.get("MDN");

			if (record.get("OTYPE") == null) {
				int otype = 0;
				otype = mdnRegexUtil.isValid(mdn);
				record.put("OTYPE", String.valueOf(otype));
			}
			Integer otype = Integer.parseInt((String) record.get("OTYPE"));
			long pnow = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
			StringBuffer sb = new StringBuffer();
			String stat_type = "";
			if ("0".equals(result)) {
				stat_type = "ss";
			} else {
				stat_type = "sf";
			}

			String field = sb.append(stat_type).append("_").append(taskid).toString();
			// Sources without api in their name, such as web, also count per task in web_ts.
			if (source.contains("api") == false) {
				String key = "web_ts_" + pnow;
				pipeline.hset("web_send_task_summary_flag", String.valueOf(pnow), "0");
				pipeline.hincrBy(key, field, 1);
				logger.info("key: " + key + ",field:" + field + "(" + (System.currentTimeMillis() - begin) + "ms)");
			}

			String key = "sp_sum_" + pnow;
			String key_flag = "sp_sum_flag";

			StringBuffer sb1 = new StringBuffer();
			String spDayKey = "";
			// The SP hash and field depend on source. MMS sources use sp_mms_sum; aim sources use
			// aim_sp_sum with SN (minus aimapi:) and OTYPE appended; all others use sp_sum.
			if ("mmsweb".equals(source) || "mmsapi".equals(source)) {
				key = "sp_mms_sum_" + pnow;
				key_flag = "sp_mms_sum_flag";
				spDayKey = sb1.append(stat_type).append("_").append(spId).append("_20").append(taskid.substring(0, 6))
						.toString();
			} else if(source!=null && (source.equals("aimapi") || source.equals("aimweb"))){
				String sn = (String) record.get("SN");
				key = "aim_sp_sum_" + pnow;
				key_flag = "aim_sp_sum_flag";
				spDayKey = sb1.append(stat_type).append("_").append(spId).append("_20")
						.append(taskid.substring(0, 6)).append("_").append(sn.replaceFirst("aimapi:", "")).append("_").append(otype)
						.toString();
			}else {
				spDayKey = sb1.append(stat_type).append("_").append(spId).append("_20").append(taskid.substring(0, 6))
						.toString();
			}
			pipeline.hset(key_flag, String.valueOf(pnow), "0");
			pipeline.hincrBy(key, spDayKey, 1);

			String stat_type1 = "";
			if ("0".equals(result)) {
				stat_type1 = "sps";
			} else {
				stat_type1 = "spf";
			}
			// Only records with NUM 0 add to sps or spf, while the day field below counts every
			// record.
			if (num != null && "0".equals(num)) {
				StringBuffer phoneSum = new StringBuffer();
				String spDayPhoneKey = phoneSum.append(stat_type1).append("_").append(spId).append("_20")
						.append(taskid.substring(0, 6)).toString();
				pipeline.hincrBy("sp_day_sum_" + pnow, spDayPhoneKey, 1);
			}

			// 企业日汇总
			StringBuffer daySum = new StringBuffer();
			// The day field ends with an underscore, as in ss_5_20123456_.
			spDayKey = daySum.append(stat_type).append("_").append(spId).append("_20").append(taskid.substring(0, 6))
					.append("_").toString();
			pipeline.hincrBy("sp_day_sum_" + pnow, spDayKey, 1);
			pipeline.hset("sp_day_sum_flag", String.valueOf(pnow), "0");
			
			//sms返回金额累加
			Map<String, String> spinfo = SpInfoHandler.getInstance().getSpIdMap().get(spId);
	    	if(spinfo!=null){
	    		String return_fee_type=spinfo.get("return_fee_type");
	    		String is_api_billing=spinfo.get("is_api_billing");
				//sub_account_billing_mode 是否子账号计费: 0-按主帐号信息计费     1-按子帐号信息计费
				String sub_account_billing_mode = spinfo.get("sub_account_billing_mode");  //是否子账号计费
				  //role_id:1_子账号    0_主账号  仅仅子账号来区分主账号和子账号
				String role_id = spinfo.get("role_id");
				String uid = "";
				if(record.containsKey("UID")) uid = (String)record.get("UID");
				String fieldkey = spId;
				//处理子账号分离计费，实现子账号计费
				if(StringUtils.isNotBlank(uid) && (sub_account_billing_mode!=null && sub_account_billing_mode.equals("1"))){	
					//role_id:1_子账号 0_主账号  仅仅子账号来区分主账号和子账号
					if(Objects.equals(role_id,"1") && StringUtils.isNotBlank(uid)) {
						fieldkey = spId+"_"+uid;						
					}
					logger.info("返回计费的fieldkey："+fieldkey+",（1：子账号计费）计费方式："+sub_account_billing_mode+"，return_fee_type："+return_fee_type+",企业ID："+spId+",子账户："+uid+",role_id："+role_id);
				}
	    		// A refund is counted only when return_fee_type is 1, the submit failed,
	    		// is_api_billing is not 1 and DESC is exactly GB:0012. Other DESC values are only
	    		// logged.
	    		if("1".equals(return_fee_type) && !"0".equals(result)){
	    			//判断不需要返费的状态
	    			if(!"1".equals(is_api_billing)){ //失败并且没有开启计费返费
		    			ChannelBackCodeHandler.getBackCodeMap();
	    				if(StringUtils.isNotBlank(desc) && "GB:0012".equals(desc)) {
	    					if(price != null && !"".equals(price)){ //返回价格消息
			    	    		String return_feekey = "rmoney_" + pnow;
			    	    		String return_feekey_flag = "sp_return_money_flag";
			    	    		pipeline.hset(return_feekey_flag, String.valueOf(pnow), "0");
			    	    		// A price adds its value to rmoney_<bucket>; a non-numeric price
			    	    		// throws and ends the method. Without a price, rfee, or rfee_mms
			    	    		// for MMS sources, gains one.
			    	    		pipeline.hincrBy(return_feekey, fieldkey, Long.valueOf(price));
			    	    		logger.info("key:"+return_feekey+",field:"+fieldkey+" ("+(System.currentTimeMillis()-begin)+"ms)");
			    	    	}else{ //返回条响的消息
			    	    		String return_feekey = "rfee_" + pnow;
			    	    		String return_feekey_flag = "sp_return_fee_flag";
			    	    		if("mmsweb".equals(source) || "mmsapi".equals(source)){
			    	    			return_feekey = "rfee_mms_" + pnow;
			    	    			return_feekey_flag = "sp_mms_return_fee_flag";
			    	    		}
			    	    		pipeline.hset(return_feekey_flag, String.valueOf(pnow), "0");
			    	    		pipeline.hincrBy(return_feekey, fieldkey, 1);
			    	    		logger.info("key: "+return_feekey+",field:"+fieldkey+"("+(System.currentTimeMillis()-begin)+"ms)");
			    	    	}
		    			}else{
		    				logger.info("提交计费错误码计费，desc:{},taskid:{}",desc,taskid);
		    			}
	    			}    			
	    		}
	    	}
		} catch (Exception e) {
			logger.error("smsSendTaskSummary_error:" + record + "_" + e.getMessage(), e);
		}
	}

	/**
	 * Moves one count from failure to success for a resend that now succeeded: web_ts ss +1 and sf
	 * -1 for non-api sources, and the same pair in the SP hash chosen by source. Fields match
	 * those of smsSendTaskSummary, including the aim form with SN and OTYPE.
	 */
	private void repairSmsSendTaskSummary(Map record, Pipeline pipeline) {
		try {
			long begin = System.currentTimeMillis();

			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String source = (String) record.get("SOURCE");
			String spId = (String) record.get("SPID");
			String price = (String) record.get("PRICE");
			String mdn = (String) record.get("MDN");

			if (record.get("OTYPE") == null) {
				int otype = 0;
				otype = mdnRegexUtil.isValid(mdn);
				record.put("OTYPE", String.valueOf(otype));
			}
			Integer otype = Integer.parseInt((String) record.get("OTYPE"));
			long pnow = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
			StringBuffer sb = new StringBuffer();
			String stat_type = "ss";
			String field = sb.append(stat_type).append("_").append(taskid).toString();
			if (source.contains("api") == false) {
				String key = "web_ts_" + pnow;
				pipeline.hset("web_send_task_summary_flag", String.valueOf(pnow), "0");
				pipeline.hincrBy(key, field, 1);
				logger.info("key: " + key + ",field:" + field + "(" + (System.currentTimeMillis() - begin) + "ms)");
			}

			sb = new StringBuffer();
			stat_type = "sf";
			field = sb.append(stat_type).append("_").append(taskid).toString();
			if (source.contains("api") == false) {
				String key = "web_ts_" + pnow;
				pipeline.hset("web_send_task_summary_flag", String.valueOf(pnow), "0");
				pipeline.hincrBy(key, field, -1);
				logger.info("key: " + key + ",field:" + field + "(" + (System.currentTimeMillis() - begin) + "ms)");
			}

			String sn = (String) record.get("SN");
			String key = "sp_sum_" + pnow;
			String key_flag = "sp_sum_flag";

			StringBuffer sb1 = new StringBuffer();
			if ("mmsweb".equals(source) || "mmsapi".equals(source)) {
				key = "sp_mms_sum_" + pnow;
				key_flag = "sp_mms_sum_flag";
			}else if(source!=null && (source.equals("aimapi") || source.equals("aimweb"))){
				key = "aim_sp_sum_" + pnow;
				key_flag = "aim_sp_sum_flag";
			}

			stat_type = "ss";
			String spDayKey = sb1.append(stat_type).append("_").append(spId).append("_20")
					.append(taskid.substring(0, 6)).toString();
				if(source!=null && (source.equals("aimapi") || source.equals("aimweb"))){
					sb1 = new StringBuffer();
					spDayKey = sb1.append(stat_type).append("_").append(spId).append("_20")
							.append(taskid.substring(0, 6))
							.append("_").append(sn.replaceFirst("aimapi:", "")).append("_").append(otype).toString();
				}
			pipeline.hset(key_flag, String.valueOf(pnow), "0");
			pipeline.hincrBy(key, spDayKey, 1);
			
			
			stat_type = "sf";
			sb1 = new StringBuffer();
			spDayKey = sb1.append(stat_type).append("_").append(spId).append("_20").append(taskid.substring(0, 6))
					.toString();
			if(source!=null && (source.equals("aimapi") || source.equals("aimweb"))){
				sb1 = new StringBuffer();
				spDayKey = sb1.append(stat_type).append("_").append(spId).append("_20")
						.append(taskid.substring(0, 6))
						.append("_").append(sn.replaceFirst("aimapi:", "")).append("_").append(otype).toString();
			}
			pipeline.hset(key_flag, String.valueOf(pnow), "0");
			pipeline.hincrBy(key, spDayKey, -1);
			logger.info("key:"+key+",field:"+spDayKey+",repair:-1");

			Map<String, String> spinfo = SpInfoHandler.getInstance().getSpIdMap().get(spId);
			if (spinfo != null) {
				String return_fee_type = spinfo.get("return_fee_type");
				String is_api_billing = spinfo.get("is_api_billing");
			}
		} catch (Exception e) {
			logger.warn("repairSmsSendTaskSummary error: " + e);
		}
	}

	/**
	 * Mirror of repairSmsSendTaskSummary for a prior success that now failed: each ss field is
	 * decremented and each sf field incremented in the same hashes.
	 */
	private void repairSmsSendTaskSummaryFail(Map record, Pipeline pipeline) {
		try {
			long begin = System.currentTimeMillis();

			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String source = (String) record.get("SOURCE");
			String spId = (String) record.get("SPID");
			String price = (String) record.get("PRICE");
			String mdn = (String) record.get("MDN");

			if (record.get("OTYPE") == null) {
				int otype = 0;
				otype = mdnRegexUtil.isValid(mdn);
				record.put("OTYPE", String.valueOf(otype));
			}
			Integer otype = Integer.parseInt((String) record.get("OTYPE"));
			long pnow = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
			StringBuffer sb = new StringBuffer();
			String stat_type = "ss";
			String field = sb.append(stat_type).append("_").append(taskid).toString();
			if (source.contains("api") == false) {
				String key = "web_ts_" + pnow;
				pipeline.hset("web_send_task_summary_flag", String.valueOf(pnow), "0");
				pipeline.hincrBy(key, field, -1);
				logger.info("key: " + key + ",field:" + field + "(" + (System.currentTimeMillis() - begin) + "ms)");
			}

			sb = new StringBuffer();
			stat_type = "sf";
			field = sb.append(stat_type).append("_").append(taskid).toString();
			if (source.contains("api") == false) {
				String key = "web_ts_" + pnow;
				pipeline.hset("web_send_task_summary_flag", String.valueOf(pnow), "0");
				pipeline.hincrBy(key, field, 1);
				logger.info("key: " + key + ",field:" + field + "(" + (System.currentTimeMillis() - begin) + "ms)");
			}

			String sn = (String) record.get("SN");
			String key = "sp_sum_" + pnow;
			String key_flag = "sp_sum_flag";

			StringBuffer sb1 = new StringBuffer();
			if ("mmsweb".equals(source) || "mmsapi".equals(source)) {
				key = "sp_mms_sum_" + pnow;
				key_flag = "sp_mms_sum_flag";
			}else if(source!=null && (source.equals("aimapi") || source.equals("aimweb"))){
				key = "aim_sp_sum_" + pnow;
				key_flag = "aim_sp_sum_flag";
			}

			stat_type = "ss";
			String spDayKey = sb1.append(stat_type).append("_").append(spId).append("_20")
					.append(taskid.substring(0, 6)).toString();
				if(source!=null && (source.equals("aimapi") || source.equals("aimweb"))){
					sb1 = new StringBuffer();
					spDayKey = sb1.append(stat_type).append("_").append(spId).append("_20")
							.append(taskid.substring(0, 6))
							.append("_").append(sn.replaceFirst("aimapi:", "")).append("_").append(otype).toString();
				}
			pipeline.hset(key_flag, String.valueOf(pnow), "0");
			pipeline.hincrBy(key, spDayKey, -1);

			stat_type = "sf";
			sb1 = new StringBuffer();
			spDayKey = sb1.append(stat_type).append("_").append(spId).append("_20").append(taskid.substring(0, 6))
					.toString();
			if(source!=null && (source.equals("aimapi") || source.equals("aimweb"))){
				sb1 = new StringBuffer();
				spDayKey = sb1.append(stat_type).append("_").append(spId).append("_20")
						.append(taskid.substring(0, 6))
						.append("_").append(sn.replaceFirst("aimapi:", "")).append("_").append(otype).toString();
			}
			pipeline.hset(key_flag, String.valueOf(pnow), "0");
			pipeline.hincrBy(key, spDayKey, 1);

			Map<String, String> spinfo = SpInfoHandler.getInstance().getSpIdMap().get(spId);
		} catch (Exception e) {
			logger.warn("repairSmsSendTaskSummaryFail error: " + e);
		}
	}

	/**
	 * Subtracts one from the previous channel's province, template and city counters, keyed by
	 * that channel's earlier status res_result. Together with the increment smsSpChannelSummary
	 * makes for the new channel, this forms a move. A previous channel of 0 is always treated as a
	 * failure.
	 */
	private void repairSmsChannelProvinceSummary(Map record, String otype, String province, String channelid,
			String res_result, Pipeline pipeline) {
		try {
			String spid = (String) record.get("SPID");
			String num = (String) record.get("NUM");
			String taskid = (String) record.get("TASKID");
			String source = (String) record.get("SOURCE");
			String mdn = (String) record.get("MDN");
			String tid = (String)record.get("TID");
			String stat_type = "";
			if ("0".equals(res_result)) {
				stat_type = "ss";
			} else {
				stat_type = "sf";
			}

			if ("0".equals(channelid)) {
				stat_type = "sf"; // 二次点补发
			}

			long pnow = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
			String key = "provc_sum_" + pnow;
			String key_flag = "provc_sum_flag";
			if ("mmsweb".equals(source) || "mmsapi".equals(source)) {
				key = "provc_mms_sum_" + pnow;
				key_flag = "provc_mms_sum_flag";
			}
			String city = "未知";
			if (mdn != null && !"".equals(mdn) && mdn.length() > 7) {
				city = MdnProvinceUtil.getMdnCity(mdn.substring(0, 7));
			}

			StringBuffer sb1 = new StringBuffer();
			StringBuffer sb2 = new StringBuffer();
			String spDayKey = sb1.append(stat_type).append("_").append(spid).append("_").append(channelid).append("_")
					.append(otype).append("_").append(province).append("_20").append(taskid.substring(0, 6)).toString();
			pipeline.hset(key_flag, String.valueOf(pnow), "0");
			pipeline.hincrBy(key, spDayKey, -1);
			if ("mmsweb".equals(source) || "mmsapi".equals(source)) {
				// 统计模板短信按内容统计
				String content = (String) record.get("CONTENT");
				if(StringUtils.isNotBlank(tid)){
					content = tid;
				}
				if (content.contains("#")) {
					content = content.substring(0, content.indexOf("#"));
				}

				String key_tem = "tem_mms_sum_" + pnow;
				String key_tem_flag = "tem_mms_sum_flag";

				StringBuffer sb3 = new StringBuffer();
				String spTemMmsDayKey = sb3.append(stat_type).append("_").append(spid).append("_").append(channelid)
						.append("_").append(otype).append("_").append(content).append("_20")
						.append(taskid.substring(0, 6)).toString();
				pipeline.hset(key_tem_flag, String.valueOf(pnow), "0");
				pipeline.hincrBy(key_tem, spTemMmsDayKey, -1);
			}
			// 统计城市数据
			if ("1".equals(city_sum_flag)) {
				String key_city = "city_sum_" + pnow;
				String key_city_flag = "city_sum_flag";
				String spCityDayKey = sb2.append(stat_type).append("_").append(spid).append("_").append(channelid)
						.append("_").append(city).append("_20").append(taskid.substring(0, 6)).toString();
				pipeline.hset(key_city_flag, String.valueOf(pnow), "0");
				pipeline.hincrBy(key_city, spCityDayKey, -1);
			}

			logger.info("Province taskid:" + taskid + ",num:" + num + ",field:" + spDayKey + ",repair:-1");

			Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spid));
			if (spInfo != null) {
				String alarm_flag = spInfo.get("alarm_flag");
				if ("1".equals(alarm_flag)) {
					if ("0".equals(res_result)) {
						stat_type = "sp_ss";
					} else {
						stat_type = "sp_sf";
					}
					sb1 = new StringBuffer();
					spDayKey = sb1.append(stat_type).append("_").append(spid).append("_20").append(taskid.substring(0, 10)).toString();
					// The SP alarm counter is decremented by one. The expiry is set only when the
					// result equals 1.
					long len = JedisUtil.incrBy(spDayKey, -1);
					if(len==1) {
						JedisUtil.expire(spDayKey, 60*60);
					}
				}
			}
		} catch (Exception e) {
			logger.error("repairSmsChannelProvinceSummary_error:" + record + "_" + e.getMessage(), e);
		}
	}
	
	/**
	 * 统计sms签名状态实时统计总量
	 * @param record
	 * @param pipeline
	 */
	private void smsSpSignSummary(Map record, Pipeline pipeline) {
		// The sign is SIGN if present, else a sign extracted from CONTENT, else the unknown-sign
		// label. Underscores are stripped so the sign cannot add separators to the
		// underscore-delimited field. OTYPE must already be on the record, or parsing throws and
		// nothing is counted.
		try {
			long s = System.currentTimeMillis();
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String source = (String) record.get("SOURCE");
			String sign = "【未知签名】";
			if (!record.containsKey("SIGN")) {
                if(record.containsKey("CONTENT")) {
                	String content = (String) record.get("CONTENT");
                	sign = ReplaceSignUtil.getContainsSign(content);
                }				
			}else {
				sign = (String)record.get("SIGN");
			}
			String stat_type = "";
			if ("0".equals(result)) {
				stat_type = "ss";
			} else {
				stat_type = "sf";
			}
			long pnow = System.currentTimeMillis() / 1000 / REDIS_SIGN_SUMMARY_INTERVAL * REDIS_SIGN_SUMMARY_INTERVAL;
			String key = "signc_sum_" + pnow;
			String key_flag = "signc_sum_flag";

			StringBuffer sb1 = new StringBuffer();
			// 不用区分信息类型多维度统计
			Integer otype = Integer.parseInt((String) record.get("OTYPE"));
			if(sign!=null && sign.contains("_")) { // 带_的签名转移
				sign = sign.replace("_", "");
			}
			// Example: status ss, SP 5, channel c7, OTYPE 1 and sign AB give ss_5_c7_1_AB_20 plus
			// the first six TASKID characters, in signc_sum bucketed by the sign interval.
			String spDayKey = sb1.append(stat_type).append("_")
					.append(spid).append("_").append(channelid)
					.append("_").append(otype)
					.append("_").append(sign).append("_20")
					.append(taskid.substring(0, 6)).toString();
			pipeline.hset(key_flag, String.valueOf(pnow), "0");
			pipeline.hincrBy(key, spDayKey, 1);
			
		} catch (Exception e) {
			logger.warn("smsSpSignSummary error: " + e);
		}
	}
	
	/**
	 * 补发时回减签名统计中先前通道的数量
	 * @param record 
	 * @param otype 
	 * @param channelid 
	 * @param res_result 
	 * @param pipeline 
	 */
	private void repairSmsChannelSignSummary(Map record, String otype, String channelid, String res_result, Pipeline pipeline) {
			// Decrements the sign counter of the previous channel, keyed by that channel's earlier
			// status. When CMPPCALL holds an oldSign whose oldChannel equals that channel, the old
			// sign is used for the decrement.
			try {
				long begin = System.currentTimeMillis();
				String spid = (String) record.get("SPID");
				String taskid = (String) record.get("TASKID");
				String source = (String) record.get("SOURCE");
				String content = (String) record.get("CONTENT");
				String cmppCall = (String) record.get("CMPPCALL");
				String sign = "【未知签名】";
				if (!record.containsKey("SIGN")) {
					sign = ReplaceSignUtil.getContainsSign(content);
				}else {
					sign = (String)record.get("SIGN");
				}
				if (cmppCall != null && !"".equals(cmppCall) && !"null".equals(cmppCall)) {
					JSONObject cmppCall_json = JSONObject.parseObject(cmppCall);
					String oldSign = cmppCall_json.getString("oldSign");
					String oldChannel = cmppCall_json.getString("oldChannel");
					if(StringUtils.isNotBlank(oldSign) && StringUtils.isNotBlank(oldChannel) && channelid.equals(oldChannel)) {
						sign = oldSign;
					}
				}
				String stat_type = "";
				if ("0".equals(res_result)) {
					stat_type = "ss";
				} else {
					stat_type = "sf";
				}

				if ("0".equals(channelid)) {
					stat_type = "sf"; // 二次点补发
				}

				long pnow = System.currentTimeMillis() / 1000 / REDIS_SIGN_SUMMARY_INTERVAL * REDIS_SIGN_SUMMARY_INTERVAL;
				String key = "signc_sum_" + pnow;
				String key_flag = "signc_sum_flag";

				StringBuffer sb1 = new StringBuffer();				
				String spDayKey = sb1.append(stat_type).append("_")
						.append(spid).append("_").append(channelid)
						.append("_").append(otype)
						.append("_").append(sign).append("_20")
						.append(taskid.substring(0, 6)).toString();
				pipeline.hset(key_flag, String.valueOf(pnow), "0");						
				pipeline.hincrBy(key, spDayKey, -1);
				long du = System.currentTimeMillis() - begin;
				logger.info("repairSmsChannelSignSummary Key:"+spDayKey+",time:"+du+"(ms)");
			} catch (Exception e) {
				logger.warn("repairSmsChannelSignSummary error: " + e);
			}
	}
	
	/**
	 * 统计sms用户返回状态实时统计总量
	 * @param record
	 * @param pipeline
	 */
	private void smsSpUidSummary(Map record, Pipeline pipeline) {
		// Counts per SP, day and UID, using UID 0 when the record has none. The field is
		// status_spid_20, then six TASKID characters, then _uid.
		try {
			long s = System.currentTimeMillis();
			String spid = (String) record.get("SPID");
			String source = (String) record.get("SOURCE");
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String uid = "0";
			if (record.containsKey("UID")) uid = (String) record.get("UID");
			String stat_type = "";
			if ("0".equals(result)) {
				stat_type = "ss";
			} else {
				stat_type = "sf";
			}
			long pnow = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
			String key = "sp_uid_sum_" + pnow;
			String key_flag = "sp_uid_sum_flag";
			StringBuffer sb1 = new StringBuffer();
			String spDayKey = sb1.append(stat_type).append("_")
					.append(spid).append("_")
					.append("20").append(taskid.substring(0, 6)).append("_")
					.append(uid)
					.toString();
			pipeline.hset(key_flag, String.valueOf(pnow), "0");
			pipeline.hincrBy(key, spDayKey, 1);
		}  catch (Exception e) {
			logger.warn("smsSpUidSummary error: " + e);
		}
	}

	/**
	 * Keeps a line that has no report. In file mode it goes to writer_norpt, unless CHANNELID is
	 * 0, which is only logged. Otherwise, with mq_type redis, it is pushed to again_sms_submit;
	 * with neither setting, nothing happens.
	 */
	private void putSubmitNoReport(String msg) {
		String newMsg = msg.replace("\r\n", "\f\f").replace("\n", "\f").replace("\r", "\f");
		if ("file".equals(norpt_type)) {
			/*channel=0 的数据不写文件，只打印到日志中*/
			Map obj = parse(msg);	
			String channelId = (String) obj.get("CHANNELID");
			String taskId = (String) obj.get("TASKID");
			if(StringUtils.isNotBlank(channelId) && channelId.equals("0")) {
				logger.info("channel:0 不写文件，taskId："+taskId);
		    }else{
				writer_norpt.writeRecord(newMsg);
		    }		
		} else if ("redis".equals(mq_type)) {
			long len = JedisUtil.lpush(0, "again_sms_submit", newMsg);
		}
	}

	/**
	 * The diff argument is ignored; the line is handled exactly as by parseMsg(String).
	 */
	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);
	}

	/**
	 * Counts per task, channel, OTYPE, province and SEND_TIME day in task_sum, as tss or tsf;
	 * parseMsg calls it only for the web source. A short number or a missing SEND_TIME throws and
	 * is only logged.
	 */
	public static void smsWebTaskSummary(Map record, Pipeline pipeline) {
		try {
			String channelId = (String) record.get("CHANNELID");
			String taskId = (String) record.get("TASKID");
			String sendTime = (String) record.get("SEND_TIME");
			String result = (String) record.get("RESULT");
			String oType = (String) record.get("OTYPE");
			String mdn = (String) record.get("MDN");
			String province = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
			long lsendtime = 0;

			String[] parsePatterns = { "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss" };
			try {
				Date d = DateUtils.parseDate(sendTime, parsePatterns);
				lsendtime = d.getTime();
			} catch (NumberFormatException e) {
				logger.error(record + "_" + e.getMessage(), e);
			}
			long pnow = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;

			String res = "";
			if ("0".equals(result)) {
				res = "tss";
			} else {
				res = "tsf";
			}

			String key = "task_sum_" + pnow;
			String statTime = fst.format(lsendtime);
			StringBuffer sb1 = new StringBuffer();

			String spDayKey = sb1.append(res).append("_").append(taskId).append("_").append(channelId).append("_")
					.append(oType).append("_").append(province).append("_").append(statTime).toString();
			if (pipeline != null) {
				pipeline.hset("task_sum_flag", String.valueOf(pnow), "0");
				pipeline.hincrBy(key, spDayKey, 1);
			} else {
				// The direct path names database 0 explicitly for the flag hash.
				JedisUtil.hset(0, "task_sum_flag", String.valueOf(pnow), "0");
				JedisUtil.hincby(key, spDayKey, 1);
			}
			logger.info("smsWebTaskSummary Key:"+key+",spDayKey:"+spDayKey);
		} catch (Exception e) {
			logger.warn("smsWebTaskSummary error: " + e);
		}
	}

}

/*
 * Processes arrival-report lines one at a time. Each line is parsed into a field map. Lines
 * without an SP id are matched to a send request cached in Redis database 6, or are written to a
 * timeout file when no match exists. All other lines are deduplicated through an incremented Redis
 * key, then stored as an arrival record or, when SENDTIME is older than the repeat window, as
 * timeout data. After a successful store, summary counters are queued on one Redis pipeline, and
 * failed first-part reports go through the limit rules; lines that are not stored release their
 * key and go to a fail file.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.MmsTemplateNotifyDAO;
import cn.com.talrolor.channel.dao.SmsArriveDAO;
import cn.com.talrolor.channel.dao.SmsArriveTimeOutDAO;
import cn.com.talrolor.channel.dao.SmsSubmitNoReportDAO;
import cn.com.talrolor.channel.parser.handler.ChannelRealPhoneConfig;
import cn.com.talrolor.channel.parser.handler.ChannelReturnBlackAutoCacheProcessHandler;
import cn.com.talrolor.channel.parser.handler.GlobalLimitHandler;
import cn.com.talrolor.channel.parser.handler.PhonePoolChannlHandler;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.entry.SystemLimitConfig;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.JedisUtilRepeat;
import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.ReplaceSignUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;
import cn.com.talrolor.util.TimedCacheDeduplication;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DuplicateKeyException;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * parseMsgs and parseMsg(String, long) both pass each line to parseMsg(String); the long argument
 * is ignored.
 */
public class ArriveInsertLogParser extends LogParser{
    private static Logger logger = LoggerFactory.getLogger(ArriveInsertLogParser.class);
    /**
     * Each parser instance has its own fail writer (files prefixed arrive_fail_), while
     * writer_norpt is static and shared by all instances.
     */
    private static String insert_arrive_fail_path = SystemMessage.getString("insert_arrive_fail_path");
    private FileIntervalWriter writer = new FileIntervalWriter(insert_arrive_fail_path, "arrive_fail_");
    /**
     * Given in minutes and used twice: times 60 as the repeat key TTL in seconds, and times 60000
     * as the SENDTIME age limit in milliseconds; the default 1440 gives 86400 s and 86,400,000 ms.
     */
    private static Integer repeat_cache_time = SystemMessage.getInteger("repeat_cache_time",1440);
    private static String arrive_timeout_path = SystemMessage.getString("arrive_timeout_path");
    /**
     * Receives reports that have no SP id and whose send request is not found in Redis.
     */
    private FileIntervalWriter writer1 = new FileIntervalWriter(arrive_timeout_path, "arrive_timeout_");
    /**
     * "1" sends timeout records to the Mongo collection sms_arrive_timeout; any other value uses
     * SmsArriveTimeOutDAO.
     */
    private static String userMongoFlag = SystemMessage.getString("userMongoFlag");
    private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
    private static String hl_mongodbflag = SystemMessage.getString("hl_mongodbflag", "0");
    private static String mq_type = SystemMessage.getString("mq_type");
    /**
     * "file" selects the delete-or-write-file path in putReport; any other value falls through to
     * the Redis list path, which runs only when mq_type is "redis".
     */
    private static String norpt_type = SystemMessage.getString("norpt_type", "file");
    private static String fail_path = SystemMessage.getString("fail_path", "/data/flume/fail");
    private static FileIntervalWriter writer_norpt = new FileIntervalWriter(fail_path + "/report_norpt", "norpt_report_");
    private static MongoDBManager manager = MongoDBManager.getInstance();
    /**
     * Mongo collection searched by mdn when the SP has is_open_transfer set; the new_otype of a
     * match overrides OTYPE.
     */
    private static String tab = SystemMessage.getString("transer_tab","routingPhone");
    private static final FastDateFormat FAST_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    /**
     * Comma-separated fallback list, used when PhonePoolChannlHandler has no entry for
     * phonepool_channelid.
     */
    private static String phonepool_channelid = SystemMessage.getString("phonepool_channelid");
    /**
     * Must be "1" for limitBack to apply the per-channel number limit.
     */
    private static String channel_limit_back_flag = SystemMessage.getString("channel_limit_back_flag","0");
    //单机模式
    private static String single_machine_mode = SystemMessage.getString("single_machine_mode","0");
    /**
     * Supplies the per-channel limit map that limitBack passes to ChannelLimitParser.
     */
    private static ChannelMdnLimitHandler limitHandler = ChannelMdnLimitHandler.getInstance();

    /**
     * The outer catch passes msgId to writeFail, so the repeat key is released only while msgId is
     * set: after the key is taken and before the record is stored.
     */
    @Override
    public void parseMsg(String msg) {
        // Stays null until the repeat key exists and is set back to null once the record is
        // stored.
        String msgId = null;
        try {
            long begin = System.currentTimeMillis();
            // The parsed map is changed in place (SN, OTYPE, NUM and others), and later steps read
            // those changed values.
            Map obj = parse(msg);
            logger.info("入参：" + msg);
            String spId = (String)obj.get("SPID");
            String sn = (String)obj.get("SN");
            String channelid = (String)obj.get("CHANNELID");
            String size = (String) obj.get("SIZES");
            String num = (String) obj.get("NUM");
            String logKey="taskid:" + (String)obj.get("TASKID") + ",mdn:" + (String)obj.get("MDN");
            // Only the map entry loses the prefix; the local sn keeps it and is used only for the
            // length log.
            if(sn != null && sn.startsWith("aimapi:")) {
                obj.put("SN", sn.replace("aimapi:", ""));
            }
            if(sn != null && sn.length()>255){
                logger.info("sn长度大于255："+msg);
            }
            // d1 is the time up to the repeat check, d2 up to the task summaries or timeout store,
            // d4 up to pipeline sync; any of them stays 0 on a path that does not set it.
            long d1 = 0, d2 = 0, d4=0;

            // 判断是否入真实号池号段设置中
            Map<String, String> realPhoneMap = ChannelRealPhoneConfig.getRealPhoneMap();
            // Runs before the repeat check, so repeated success reports reach it as well; a
            // duplicate key there is only logged.
            if(realPhoneMap != null && "1".equals(realPhoneMap.get(channelid))) {
                String result = (String) obj.get("RESULT");
                if(result != null && "0".equals(result)) {
                    processLineRealPhoneMongoDB(obj);
                }
            }

            // The literal text "null" is treated the same as a missing SPID.
            if (spId == null || "".equals(spId) || "null".equals(spId))//未知情况提交
            {
                String channelId = (String)obj.get("CHANNELID");
                String messageid = (String)obj.get("MESSAGEID");
                // Key "arv_<CHANNELID>_<MESSAGEID>" in Redis database 6 holds the serialized
                // SendRequest for the report.
                String arrive_key = "arv_" + channelId + "_" + messageid;
                String callMdn = "";
                SendRequest sendRequest = (SendRequest) JedisUtil.getObject(6, arrive_key);
                if(sendRequest != null) {
                    if(callMdn == null || "".equals(callMdn)) {
                        callMdn = sendRequest.getCallMdn();
                    }
                    String taskId = sendRequest.getTaskId();
                    String spId1 = sendRequest.getSpId();
                    String mdn1 = sendRequest.getMdn();
                    String stat = (String)obj.get("DESC");
                    logger.info("spId:" + spId1 + ",taskId:" + taskId + ",mdn: " + mdn1 + ", callMdn: " + callMdn + ", msgID: " + messageid + ", stat: " + stat);

                    // The key is deleted after the report is written, so a second report with the
                    // same channel and message id finds nothing and goes to the timeout file.
                    ArriveLogParser.writeReport(sendRequest,obj);

                    JedisUtil.del(6, new String[]{arrive_key});
                    callMdn = sendRequest.getCallMdn();
                } else {
                    // CRLF becomes two form feeds, and a lone LF or CR becomes one, which keeps
                    // the record on one line; "a\r\nb" becomes "a\f\fb".
                    String newMsg = msg.replaceAll("\r\n", "\f\f").replaceAll("\n", "\f").replaceAll("\r", "\f");
                    writer1.writeRecord(newMsg);
                }

                d1 = System.currentTimeMillis() - begin;

            } else {
                StringBuffer sb = new StringBuffer();
                // For TASKID t1, MDN m, NUM 1, MESSAGEID x9 and SPID 5, the key is "c_t1_m_1x9_5".
                sb.append("c_").append(obj.get("TASKID"))
                        .append("_").append(obj.get("MDN"))
                        .append("_").append(obj.get("NUM"))
                        .append(obj.get("MESSAGEID"))
                        .append("_").append(spId);
                msgId = sb.toString();

                // Single-machine mode uses JedisUtilRepeat without a database number; otherwise
                // the key goes into REDIS_MSGID_DATABASE_NUM_ from LogParser.
                if ("1".equals(single_machine_mode)) {
                    //单机模式
                    Long flag = JedisUtilRepeat.incr(msgId);
                    JedisUtilRepeat.expire(msgId, repeat_cache_time * 60);

                    if (flag > 1) {
                        logger.info(msg + "|repeat");
                        return;
                    }
                } else {
                    Long flag = JedisUtil.incr(REDIS_MSGID_DATABASE_NUM_, msgId);
                    JedisUtil.expire(REDIS_MSGID_DATABASE_NUM_, msgId, repeat_cache_time * 60);

                    if (flag > 1) {
                        logger.info(msgId + " is repeat");
                        return;
                    }
                }

                d1 = System.currentTimeMillis() - begin;
                // When the pair is not matched by isContains, putReport runs before the SENDTIME
                // check, so reports that later take the timeout branch reach it too.
                if(!isContains(spId, channelid)) {
                    putReport(obj);
                }

                String sendtime = (String) obj.get("SENDTIME");
                long now = System.currentTimeMillis();
                long lsendtime = 0;
                // SENDTIME is expected as epoch milliseconds, with the two date patterns as a
                // fallback. If both fail, the exception reaches the outer catch, which removes the
                // repeat key and writes the message to the fail file.
                try {
                    lsendtime = Long.valueOf(sendtime);
                } catch (NumberFormatException e) {
                    logger.error(msg + "_" + e.getMessage(), e);
                    /*处理格式化sendTime*/
                    String[] parsePatterns = {"yyyy-MM-dd HH:mm:ss","yyyyMMddHHmmss"};
                    Date d = DateUtils.parseDate(sendtime, parsePatterns);
                    lsendtime = d.getTime();
                }

                // With the default 1440, a SENDTIME more than 86,400,000 ms before now takes the
                // timeout branch; a SENDTIME in the future gives a negative difference and stays
                // in the window.
                if (sendtime != null && (now - lsendtime) < (repeat_cache_time * 60 * 1000)) {
                    // spInfo is looked up by SPID and is passed to limitBack later; a null spInfo
                    // leaves transfer off.
                    Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
                    String is_open_transfer = "";
                    if(spInfo != null){
                        is_open_transfer = spInfo.get("is_open_transfer");
                    }

                    // With transfer on, a routing match overrides any OTYPE the message carried;
                    // otherwise OTYPE is derived from the MDN only when it is absent.
                    if("1".equals(is_open_transfer)){
                        DBObject dbObject = new BasicDBObject();
                        dbObject.put("mdn", (String)obj.get ("MDN"));
                        DBObject dbobj = manager.findOne(tab, dbObject);

                        long begin1 = System.currentTimeMillis();

                        if(dbobj != null){
                            // A missing or non-numeric new_otype throws here and reaches the outer
                            // catch, which releases the key and writes the fail file; "01" is
                            // stored as "1".
                            Integer otype = Integer.parseInt((String)dbobj.get("new_otype"));
                            obj.put("OTYPE", String.valueOf(otype));
                        }else if(!obj.containsKey("OTYPE")){
                            String mdn = (String)obj.get("MDN");
                            int otype = mdnRegexUtil.isValid(mdn);
                            obj.put("OTYPE", String.valueOf(otype));
                        }

                        long end1 = System.currentTimeMillis();
                        long d = end1 - begin1;
                        logger.info("sub_routingPhone:(" + d + "ms)");
                    }else if(!obj.containsKey("OTYPE")){
                        String mdn = (String)obj.get("MDN");
                        int otype = mdnRegexUtil.isValid(mdn);
                        obj.put("OTYPE", String.valueOf(otype));
                    }
                    boolean ismongo = false;

                    // processLine returns 0 when stored, 1 when failed, and 2 for a BUFA report
                    // whose original is not found.
                    int result = 0;
                    if(ismongo){
                        result = processLineToMongoDb(obj, msg);
                    } else{
                        result = processLine(obj, msg);
                    }

                    if (result != 0) {
                        long duration = System.currentTimeMillis() - begin;
                        logger.info(logKey + ","+ "result:"+ result + ",process line " + msg + " (" + duration + "ms)");
                        // Code 2 returns without writeFail, so the repeat key stays and the line
                        // is not written to the fail file.
                        if(result==2){
                            return;
                        }
                        writeFail(msgId, msg);
                        return;
                    } else {
                        // Stored: an error from here on keeps the repeat key, so the copy in the
                        // fail file is dropped instead of being stored and counted again.
                        msgId = null;
                    	// Every summary is queued on one pipeline. An exception here is only
                    	// logged: the record still counts as stored, and limitBack still runs.
                    	long pipelineStart = System.currentTimeMillis();
                    	Jedis jedis = null;
                    	Pipeline pipelined = null;
                    	try {
                    		jedis = JedisUtil.getJedis();
                    		pipelined = jedis.pipelined();
	                        // 任务统计
	                        ArriveLogParser.smsSendTaskSummary((Map<String, String>)obj, pipelined);
	                        ArriveLogParser.smsSpChannelSummary((Map<String, String>)obj, pipelined);
	
	                        // The handler's list takes precedence; the configured comma list is
	                        // used only when the handler gives null or an empty list.
	                        List<String> phonepool_channels=PhonePoolChannlHandler.getInstance().getPhonePoolMap().get("phonepool_channelid");
	                        if(CollectionUtils.isEmpty(phonepool_channels)){
	                            phonepool_channels =Arrays.asList(phonepool_channelid.split(","));
	                        }
	                        if (CollectionUtils.isNotEmpty(phonepool_channels) && phonepool_channels.contains( (String) obj.get("CHANNELID")))
	                            ArriveLogParser.smsPhonePoolSummary((Map<String, String>)obj, pipelined);
	                            
	                        d2 = System.currentTimeMillis() - begin;
	
	                        // Applies the same isContains gate as putReport and storage, so sign,
	                        // uid, channel and delay summaries and the return-black caching run
	                        // only for unmatched pairs.
	                        if(!isContains(spId, channelid)) {
	                            ArriveLogParser.smsSpSignSummary((Map<String, String>)obj, pipelined);
	                            ArriveLogParser.smsSpUidSummary((Map<String, String>)obj, pipelined);
	                            ArriveLogParser.smsChannelSummary((Map<String, String>)obj, pipelined);
	                            ArriveLogParser.smsSpChannelDelay((Map<String, String>)obj, pipelined);
	
	                            // Called with the map directly rather than with the pipeline, so
	                            // it does not wait for sync.
	                            ChannelReturnBlackAutoCacheProcessHandler.getInstance().doProcess((Map<String, String>)obj, channelid);
	                        }
	
	                        ArriveLogParser.smsSpErrcodeSummary((Map<String, String>)obj, pipelined);
	
	                        String source = (String) obj.get("SOURCE");
	                        if ("web".equals(source)) {
	                            ArriveLogParser.smsWebTaskSummary((Map<String, String>)obj, pipelined);
	                        }
	
	                        // Flushes the queued summary commands and reads their replies before
	                        // the pipeline is closed.
	                        pipelined.sync();
	                        
	                        d4 = System.currentTimeMillis()-begin;
                    	} catch (Exception e) {
                    		logger.error(logKey+","+"ArriveInsertLogParser" + "|pipeline redis统计数据异常|" + e.getMessage(), e);
                    	} finally {
                    		// The pipeline is closed before the connection is handed back; both
                    		// steps are in finally, so the connection is returned even after
                    		// errors.
                    		if (pipelined != null) {
                    			try {
									pipelined.close();
								} catch (Exception e) {
									logger.error(logKey+","+"ArriveInsertLogParser" + "|pipeline 关闭异常|" + e.getMessage(), e);
								}
                    		}
                    		if (jedis != null) {
                    			JedisUtil.closeJedis(jedis);
                    		}
                    	}
                    	long pipelineCost = System.currentTimeMillis() - pipelineStart;
                    	logger.info(logKey+","+"ArriveInsertLogParser" + "|pipeline redis统计数据耗时|" + pipelineCost + "ms");

                        String r_result = (String) obj.get("RESULT");
                        //拒绝策略
                        if(num.equals("0") && !"0".equals(r_result)){
                            limitBack(obj, spInfo, channelid);
                        }
                    }
                } else {
                    // 超时数据
                    int timeoutResult;
                    // Marks the record with f=1 and inserts all its fields into Mongo.
                    if("1".equals(userMongoFlag)){
                        obj.put("f", "1");
                        timeoutResult = processLineTimeoutMongoDB(obj);
                    }else{
                        timeoutResult = processLineTimeout(obj);
                    }
                    // A failed timeout store releases the repeat key and writes the line to the
                    // fail file.
                    if (timeoutResult != 0) {
                        writeFail(msgId, msg);
                        return;
                    }
                    
                    d2 = System.currentTimeMillis() - begin;
                }
            }
            long d3 = System.currentTimeMillis() - begin;

            // Used only in the final log line; on the no-SPID path, missing fields appear as
            // "null".
            StringBuffer sb1 = new StringBuffer();
			sb1.append((String) obj.get("SPID")).append("_")
					.append((String) obj.get("TASKID")).append("_")
					.append((String) obj.get("MDN")).append("_")
					.append((String) obj.get("NUM")).append("_")
					.append((String) obj.get("MESSAGEID")).append("_")
					.append((String) obj.get("CHANNELID"));
			String msgId1 = sb1.toString();
			
            logger.info(logKey+","+"platform_arrive"+" process line " + msgId1 + " (" + d1 + "," + d2 + "," + d4 + "," + d3 + "ms)");
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
            // Reached by failures in parse, SENDTIME parsing or lookups; after a successful store,
            // msgId is null, so only the file write happens.
            writeFail(msgId, msg);
        }
    }

    /**
     * A line that was not stored: its repeat key, when one was taken, is removed so that a resent
     * copy is processed again, and the line goes to the fail file with its line breaks as form feeds.
     */
    private void writeFail(String msgId, String msg) {
        // EXPIRE with 0 removes the key at once in the single-machine store; the other mode
        // deletes it from the msgid database.
        if (msgId != null) {
            if ("1".equals(single_machine_mode)) {
                JedisUtilRepeat.expire(msgId, 0);
            } else {
                JedisUtil.del(REDIS_MSGID_DATABASE_NUM_, new String[]{msgId});
            }
        }
        // A null message is passed to writeRecord as null.
        writer.writeRecord(msg == null ? null : msg.replaceAll("\r\n", "\f\f").replaceAll("\n", "\f").replaceAll("\r", "\f"));
    }

    /**
     * Runs three independent checks in turn: the send-limit filter, the per-channel number limit
     * and the global count. Any or all of them may fire for one report.
     */
    private static void limitBack(Map obj, Map<String, String> spInfo, String channelid) {
        String sendLimit = (String) obj.get("LIMIT_TYPE");
        String r_result = (String) obj.get("RESULT");
        String desc = (String) obj.get("DESC");
        // 发送短信过滤规则
        if (StringUtils.isNotBlank(r_result) && !"sendLimit".equals(sendLimit)
                && !"0".equals(r_result) &&
                !("DB:1037".equals(desc)  && "0".equals(channelid))) {
            SendLimitParser.sendLimit(obj, spInfo);
        }

        // 通道号码次数限制
        Map<String, String> limitMap = limitHandler.getChannelLimitMap().get(channelid);

        // Defaults to "1" when the SP is unknown or its setting is missing or empty.
        String is_open_channel_limit = "1";
        if (spInfo != null && (spInfo.get("is_open_channel_limit") != null) && !"".equals(spInfo.get("is_open_channel_limit"))) {
            is_open_channel_limit = spInfo.get("is_open_channel_limit");
        }
        // RESULT is trimmed before the comparison, so " 1 " passes. DESC timeErr, climit, cword
        // and mlimit are excluded, and an empty or missing limit map skips the check.
        if("1".equals(channel_limit_back_flag) && !"0".equals(channelid) && (limitMap != null) && limitMap.size()>0 && "1".equals(is_open_channel_limit)
                && ("1".equals(StringUtils.trim(r_result)))
                && (!"timeErr".equals(desc) && !"climit".equals(desc) && !"cword".equals(desc) && !"mlimit".equals(desc))
                ){
            ChannelLimitParser.sendLimit(obj, channelid, limitMap);
        }

        // True whenever channelid is not "0"; on channel "0" it is true only when DESC is not
        // DB:1037 and LIMIT_TYPE is neither sendLimit nor gsendLimit.
        if (!("DB:1037".equals(desc) || "sendLimit".equals(sendLimit) || "gsendLimit".equals(sendLimit)) || !"0".equals(channelid)) {
            SystemLimitConfig systemLimitConfig = GlobalLimitHandler.getInstance().getSystemLimitConfig();
            String contentType = spInfo != null ? spInfo.get("sp_type") : null;
            //只有营销短信计入计数
            if (systemLimitConfig != null && "1".equals(systemLimitConfig.getEnable())
                    && "2".equals(contentType)) {
                ChannelLimitParser.globalSendLimit(obj);
            }
        }
    }

    @Override
    public void parseMsgs(List<String> msgs) {
        // A null list is ignored; parseMsg catches its own exceptions, so one bad line does not
        // stop the rest of the batch.
        if (msgs != null) {
            for (int i = 0; i < msgs.size(); i++) {
                String msg = msgs.get(i);
                parseMsg(msg);
            }
        }
    }

	/**
	 * Fills derived fields (OTYPE, PROVINCE, SN part, CITY, SIGN, NUM, UID, FORMAT_SEND_TIME) into
	 * the same map parseMsg holds, then stores it through SmsArriveDAO.process. Any exception
	 * gives 1.
	 */
	public int processLine(Map record, String msg) {
		int result = 0;
		try {
			if (record != null && record.size() > 0) {
				SmsArriveDAO arriveDbHandler = new SmsArriveDAO();

				String bufa = (String) record.get("BUFA");
				// checkRepeat returning false means no original record exists, and the report is
				// dropped with code 2.
				if ("1".equals(bufa)) {
					// The lookup uses NUM cut to two characters, as it is stored below.
					Map lookup = record;
					String lookupNum = (String) record.get("NUM");
					if (lookupNum != null && lookupNum.length() > 2) {
						// A copy is used, so the record itself is unchanged when the method
						// returns 2.
						lookup = new HashMap(record);
						lookup.put("NUM", lookupNum.substring(0, 2));
					}
					if (!arriveDbHandler.checkRepeat(lookup)) {// 表示没有，直接返回
						result = 2;
						return result;
					}
				}

				String channelid = (String) record.get("CHANNELID");
				String mdn = (String) record.get("MDN");
				if (!record.containsKey("OTYPE")) {
					int otype = mdnRegexUtil.isValid(mdn);
					record.put("OTYPE", String.valueOf(otype));

				}
				if (!record.containsKey("PROVINCE")) {
					String province = "未知";
					// The first seven characters select the province; an MDN of seven characters
					// or fewer keeps the default placeholder.
					if (mdn != null && !"".equals(mdn) && mdn.length() > 7) {
						province = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
					}
					record.put("PROVINCE", province);
				}
				
				if (!record.containsKey("SN")) {
					record.put("SN", "");
				}
				// 分包获取sn
				String sn = (String) record.get("SN");
				// A missing or non-numeric SIZES throws, which yields result 1.
				Integer size = Integer.valueOf((String) record.get("SIZES"));
				// Picks the SN of this part. With SIZES 3 and list [a,b,c,d]: NUM 0 gives a; NUM 2
				// (the last part) joins the tail into "c,d"; NUM 3 or more uses c.
				if (StringUtils.isNotBlank(sn) && sn.startsWith("cmpp:")) {
					String prefixStr = StringUtil.getPrefixSubString(sn, ":");
					List<String> snList = Arrays.asList(StringUtil.getSubString(sn, ":").split(","));

					if (size != null && size > 1 && CollectionUtils.isNotEmpty(snList) && snList.size() >= size) {
						Integer num = Integer.valueOf((String) record.get("NUM"));
						if (size == (num + 1)) {
							// 拼接后面几条
							String snStr = String.join(",",  snList.subList(size-1, snList.size()));
							sn = prefixStr + snStr;
						} else if (size <= num) {
							String snStr = snList.get(size - 1);
							sn = prefixStr + snStr;
						} else {
							String snStr = snList.get(num);
							sn = prefixStr + snStr;
						}
						record.put("SN", sn);
					} else if (size != null && size > 1 && CollectionUtils.isNotEmpty(snList) && snList.size() < size) {
						// sn数量少于分包数
						Integer num = Integer.valueOf((String) record.get("NUM"));
						// When the list is shorter than SIZES, the index is NUM mod SIZES, capped
						// at the last element; SIZES 3, list [a,b] and NUM 2 gives b.
						int index = num % size;
						if (index >= snList.size()) {
							index = snList.size() - 1;
						}
						String snStr = snList.get(index);
						sn = prefixStr + snStr;
						record.put("SN", sn);
					}
				}

				if (!record.containsKey("CITY") && mdn != null && mdn.length() > 7) {
					String city = MdnProvinceUtil.getMdnCity(mdn.substring(0, 7));
					if (city == null) {
						city = "未知";
					}
					record.put("CITY", city);
				}

				String content = (String) record.get("CONTENT");
				if (record.containsKey("CONTENT")) {
					if (!record.containsKey("SIGN") && content != null && !"".equals(content)) {
						String sign = ReplaceSignUtil.getContainsSign(content);
						record.put("SIGN", sign);
					}
				}
				String num = (String) record.get("NUM");
				// Keeps only the first two characters of NUM, so "123" becomes "12".
				if (num != null && num.length() > 2) {
					num = num.substring(0, 2);
					record.put("NUM", num);
				}

				if (record.containsKey("UID")) {
					String uid = (String) record.get("UID");
					// The text "null" in UID is replaced by "0".
					if (uid != null && "null".equals(uid)) {
						record.put("UID", "0");
					}
				}

				String source = (String) record.get("SOURCE");
				String tid = (String) record.get("TID");
				// For mms sources the template id is TID, or else the CONTENT before the first
				// '#'; "T01#x" gives "T01". A value "id__sign" from the cache or DAO sets SIGN to
				// the part after "__", replacing any SIGN found earlier.
				if (source != null && !"".equals(source) && source.startsWith("mms")) {
					String ltid = "";
					if (StringUtils.isNotBlank(tid)) {
						ltid = tid;
					} else {
						if (content != null && content.contains("#")) {
							ltid = content.substring(0, content.indexOf("#"));
						} else {
							ltid = content;
						}
					}

					if (ltid != null && !"".equals(ltid)) {
						String cache_key = channelid + "_" + ltid;
						// 先从缓存中获取
						String remoteIdSign = TimedCacheDeduplication.get(cache_key);
						if (remoteIdSign == null) {
							// Only non-null lookups are cached, so a template with no match
							// reaches the DAO each time.
							remoteIdSign = MmsTemplateNotifyDAO.getMmsChannelTidAndSign(channelid, ltid);
							if (remoteIdSign != null) {
								TimedCacheDeduplication.put(cache_key, remoteIdSign);
							}
						}
						if (remoteIdSign != null && remoteIdSign.contains("__")) {
							String[] ss = remoteIdSign.split("__");
							if (ss != null && ss.length >= 2) {
								String sign = ss[1];
								record.put("SIGN", sign);
							}
						}
					}
				}
				// 格式化发送时间
				try {
					// Works only for an epoch-millisecond SENDTIME; a date-text SENDTIME fails
					// here, is logged, and the record is stored without FORMAT_SEND_TIME.
					if (record.containsKey("SENDTIME")) {
						String sendtime = (String) record.get("SENDTIME");
						String formatSendTime = FAST_DATE_FORMAT.format(Long.parseLong(sendtime));
						record.put("FORMAT_SEND_TIME", formatSendTime);
					}
				} catch (Exception e) {
					logger.error("DURATION:" + e.getMessage());
				}

				boolean b1 = false;
				String spId = (String) record.get("SPID");
				// Matched pairs skip storage and count as success.
				if (isContains(spId, channelid)) {
					b1 = true;
				} else {
					b1 = arriveDbHandler.process(record);
				}

				if (b1) {
					result = 0;
				} else {
					result = 1;
				}
			}
		} catch (Exception e) {
			result = 1;
			logger.error("process line error: " + e.getMessage(), e);
		}
		return result;
	}

    /**
     * 通过updateSubmit更新回执状态
     * @param record
     * @return
     */
    public int processLineToMongoDb(Map record, String msg){
        int result = 0;
        try {
            if (record != null && record.size() > 0) {
                SmsArriveDAO arriveDbHandler = new SmsArriveDAO();
                long s = System.currentTimeMillis();
                String content = (String)record.get("CONTENT");
                String mdn = (String)record.get("MDN");
                String spId = (String)record.get("SPID");
                String channelid = (String)record.get("CHANNELID");
                String callmdn = (String)record.get("CALLMDN");
                String msgId = (String)record.get("MESSAGEID");
                String taskId = (String)record.get("TASKID");
                String num = (String)record.get("NUM");
                String arriveTime = (String)record.get("ARRIVE_TIME");
                String r_result = (String)record.get("RESULT");
                String desc = (String)record.get("DESC");

                // updateSubmit returning true gives 0; false or any exception gives 1.
                boolean b = arriveDbHandler.updateSubmit(taskId, spId, mdn, num, r_result, arriveTime, channelid, callmdn, msgId, desc);
                long e = System.currentTimeMillis() - s;

                if (b) {
                    result = 0;
                } else {
                    result = 1;
                }
            }
        } catch (Exception e) {
            result = 1;
            logger.error(msg + ",processLineToMongoDb_" + e, e);
        }

        return result;
    }

    /**
     * Inserts every field of the record into sms_arrive_timeout; a null or empty record returns 0
     * without an insert.
     */
    public int processLineTimeoutMongoDB(Map record){
    	int result = 0;
        try {
            if (record != null && record.size() > 0) {
            	DBObject obj = new BasicDBObject();
            	obj.putAll(record);
            	MongoDBManager.getInstance().insert("sms_arrive_timeout", obj);
            }
        } catch (Exception e) {
            result = 1;
            logger.error("process line error: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Inserts one document per MDN, day and channel into t_shihao_day_channel; returns 0 in every
     * case, and a duplicate key is logged as a repeat.
     */
    public int processLineRealPhoneMongoDB(Map record) {
        int result = 0;
        try {
            if (record != null && record.size() > 0) {
                String mdn = (String)record.get("MDN");
                String channelid = (String)record.get("CHANNELID");
                String arriveTime = (String)record.get("ARRIVE_TIME");
                // ARRIVE_TIME values of eight or more characters are cut to their first eight;
                // shorter values are kept as they are.
                if(arriveTime != null && arriveTime.length()>=8){
                    arriveTime = arriveTime.substring(0, 8);
                }

                DBObject obj = new BasicDBObject();
                obj.put("m", mdn);
                obj.put("t", arriveTime);
                obj.put("v", "1");
                obj.put("c", channelid);
                MongoDBManager.getInstance().insert("t_shihao_day_channel", obj);
            }
        } catch (Exception e) {
            if (e instanceof DuplicateKeyException) {
                String mdn = (String)record.get("MDN");
                logger.info(mdn + " t_shihao_day_channel:repeat");
            } else {
                logger.error("process line error: " + e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * 记录超时数据
     * @param record
     * @return
     */
    public int processLineTimeout(Map record){
    	// SmsArriveTimeOutDAO.process returning true gives 0; false or any exception gives 1.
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
            result = 1;
            logger.error("process line error: " + e.getMessage(), e);
        }
        return result;
    }
	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);
	}
	
	/**
	 * Builds "TASKID=<t>\tMDN=<m>\tNUM=<n>". Channel "0" and ARRIVETIMEOUT "1" are skipped on both
	 * paths, and a missing ARRIVETIMEOUT counts as "0".
	 */
	public static void putReport(Map obj) {
        String taskId = (String) obj.get("TASKID");
        String mdn = (String) obj.get("MDN");
        String num = (String) obj.get("NUM");
        String channelId = (String) obj.get("CHANNELID");
        String arriveTimeOut = obj.get("ARRIVETIMEOUT") == null ? "0" : (String) obj.get("ARRIVETIMEOUT");

        String logKey = "channelId:" + channelId + ",taskid:" + taskId + ",mdn:" + mdn + ",arriveTimeOut:" + arriveTimeOut;
        StringBuffer buffer = new StringBuffer();
        buffer.append("TASKID=").append(taskId).append("\t");
        buffer.append("MDN=").append(mdn).append("\t");
        buffer.append("NUM=").append(num);
        String msg = buffer.toString();

        if ("file".equals(norpt_type)) {
            if (StringUtils.isNotBlank(channelId) && channelId.equals("0")) {
                logger.info(logKey + ",channel:0 不写文件");
            } else if (!"1".equals(arriveTimeOut)) {
                SmsSubmitNoReportDAO submitNoReportDAO = new SmsSubmitNoReportDAO();
                // A non-numeric NUM throws from here to the caller; when deleteSubmit returns 0,
                // the line is written to the no-report file.
                int deleteSubmit = submitNoReportDAO.deleteSubmit(mdn, taskId, Integer.parseInt(num));
                if (deleteSubmit == 0) {
                    logger.info(logKey + ",未知计算,写文件");
                    writer_norpt.writeRecord(msg);
                } else {
                    logger.info(logKey + ",未知计算");
                }
            }
        } else if ("redis".equals(mq_type)) {
            if (StringUtils.isNotBlank(channelId) && channelId.equals("0")) {
                logger.info(logKey + ",channel:0 不写文件");
            } else if (!"1".equals(arriveTimeOut)) {
                logger.info(logKey + ",未知计算");
                JedisUtil.lpush(0, "again_sms_report", new String[]{msg});
            }
        }
    }
}

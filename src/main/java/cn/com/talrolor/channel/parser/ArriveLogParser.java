/*
 * Turns delivery-report log lines into field maps, decides how each report is routed, and keeps
 * the Redis counters that summarise delivery results. parseMsg normalises embedded JSON fields and
 * holds back reports past the configured age. It drops repeats through a Redis counter, merges
 * multi-segment messages via longSmsRecord and, when resend is allowed, offers failed reports to
 * the resend handlers. Surviving reports go through processLine and putQ to RocketMQ or a Redis
 * list. Reports without SPID are matched to a cached SendRequest and re-emitted through
 * getReportString and writeReport. The static summary methods queue bucketed hash increments on a
 * caller-supplied Pipeline, which the caller must sync.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsArriveTimeOutDAO;
import cn.com.talrolor.channel.dao.SmsArriveTimeOutRecordDAO;
import cn.com.talrolor.channel.parser.handler.ChannelErrorCodeHandler;
import cn.com.talrolor.channel.parser.handler.MMSReturnCodeReSendHandler;
import cn.com.talrolor.channel.parser.handler.ReturnCodeReSendHandler;
import cn.com.talrolor.channel.parser.handler.SendToMQHandler;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.channel.parser.handler.SpSmsAlarmAutoSwitchHandler;
import cn.com.talrolor.channel.summary.PhonePoolThread;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.util.AutoRemoveSignConfigRefreshUtil;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.JedisUtilRepeat;
import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.ReplaceSignUtil;
import cn.com.talrolor.util.SpDirectChannelMappingHandler;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemConfigRefreshUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

/**
 * Instance fields are the per-parser file writers; every other field and all summary and alarm
 * methods are static and therefore shared by all instances.
 */
public class ArriveLogParser extends LogParser {
    /**
     * Shared logger; log lines carry the raw report text, so a failing report can be traced from
     * the log alone.
     */
    private static Logger logger = LoggerFactory.getLogger(ArriveLogParser.class);
    /**
     * Directory for the arrive_fail_ files written by writer.
     */
    private static String arrive_fail_path = SystemMessage.getString("arrive_fail_path");
    private static String sumDaySpid = SystemMessage.getString("sumDaySpid", "");
    /**
     * Receives reports that processLine could not queue, after line breaks are replaced so each
     * record stays on a single line.
     */
    private FileIntervalWriter writer = new FileIntervalWriter(arrive_fail_path, "arrive_fail_");
    private static String long_sms_fail_path = SystemMessage.getString("long_sms_fail_path", "/data/flume/fail/long_sms_fail");
    /**
     * Receives failed segments of multi-part messages that longSmsRecord holds back and marks
     * PROCESSED=1.
     */
    private FileIntervalWriter longWriter = new FileIntervalWriter(long_sms_fail_path, "long_fail_");
    /**
     * Width in seconds of a summary bucket: pnow = epochSeconds / interval * interval, so with 30
     * a report at second 1000 lands in bucket 990, and every report from 990 to 1019 shares that
     * key.
     */
    private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
    /**
     * Assigned only by the static block when mq_type is rocket; in every other mode it stays null,
     * and in this class it is dereferenced only inside rocket branches.
     */
    private static SendToMQHandler sendToMQHandler = null;
    private static String mq_type = SystemMessage.getString("mq_type");
    private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
    /**
     * Single shared instance; putQ hands api and cmpp reports to it before queueing them on the
     * platform topic.
     */
    private static ApiArriveLogParser apiArriveLogParser = new ApiArriveLogParser();
    /**
     * Minute precision; used in channel alarm keys and in the send-time part of delay summary
     * fields.
     */
    private static FastDateFormat fst1 = FastDateFormat.getInstance("yyyyMMddHHmm");
    /**
     * Second precision; stamps ARRIVE_TIME in rebuilt reports and forms the time part of the
     * SP/channel alarm keys.
     */
    public static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
    /**
     * Bucket width used only by smsSpSignSummary; the other summaries use REDIS_SUMMARY_INTERVAL.
     */
    private static Integer REDIS_SIGN_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.sign.summary.interval", 60);
    private static String arrive_timeout_path = SystemMessage.getString("arrive_timeout_path");
    /**
     * Receives SPID-less reports for which no cached send request could be found.
     */
    private FileIntervalWriter writer1 = new FileIntervalWriter(arrive_timeout_path, "arrive_timeout1_");
    private static String insert_arrive_fail_path = SystemMessage.getString("insert_arrive_fail_path");
    private FileIntervalWriter writerInsert = new FileIntervalWriter(insert_arrive_fail_path, "arrive_fail_");
    /**
     * Minutes; multiplied by 60 when setting the TTL of the duplicate counter in parseMsg.
     */
    private static Integer report_repeat_cache_time = SystemMessage.getInteger("report_repeat_cache_time", 30);
    private static Integer repeat_cache_time = SystemMessage.getInteger("repeat_cache_time", 60);
    /**
     * Seconds, default 28800 (8 hours): the maximum age of a segment for long-message merging and
     * also the TTL of the long_sms_ keys.
     */
    private static Integer long_sms_time = SystemMessage.getInteger("long_sms_time", 28800);
    /**
     * "1" keeps duplicate counters in JedisUtilRepeat; any other value keeps them in the
     * REDIS_MSGID_DATABASE_NUM_SUBMIT database of JedisUtil.
     */
    private static String single_machine_mode = SystemMessage.getString("single_machine_mode", "0");
    /**
     * Key in the refreshable config map; its value is the number of hours after SENDTIME after
     * which a report counts as overdue.
     */
    private static String ARRIVE_TIME_OUT_HOURS = "arrive_time_out_hours";
    /**
     * "1" splits delays above 60 s into the 300 and 600 buckets; otherwise they all count as
     * other.
     */
    private static String delay_300_sec = SystemMessage.getString("delay_300_sec", "0");
    /**
     * Config key: value 1 turns an overdue report into a failure and lets it continue; any other
     * value sends it to arrive_time_out_writer and stops processing it.
     */
    private static String ARRIVE_TIME_OUT_FAIL = "arrive_time_out_fail";
    /**
     * Static, so all parser instances write overdue reports to the same files.
     */
    private static FileIntervalWriter arrive_time_out_writer = new FileIntervalWriter(SystemMessage.getString("arrive_time_out_path", "/data/flume/fail/arriveTimeOut"), "arrive_fail_");
    /**
     * "1" enables the per-city counters in smsSpChannelSummary.
     */
    private static String city_sum_flag = SystemMessage.getString("city_sum_flag", "0");
    /**
     * Produces FORMAT_SEND_TIME in createRecord.
     */
    private static final FastDateFormat FAST_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    /**
     * Day precision; used for the day part of channel and web task summaries.
     */
    private static FastDateFormat fst = FastDateFormat.getInstance("yyyyMMdd");

    static {
        // Runs once when the class loads, so a change to mq_type only takes effect after a
        // restart.
        if ("rocket".equals(mq_type)) {
            sendToMQHandler = SendToMQHandler.getInstance();
        }

    }

    /**
     * Writers are created during field initialisation, so building a parser already prepares its
     * output files.
     */
    public ArriveLogParser() {
    }

    /**
     * Any step below may end processing with a bare return: a held overdue report, a duplicate, a
     * held long-message segment, the deduct branch or a resend-handler result. Every exception is
     * logged with the raw line and swallowed, so one bad line cannot stop parseMsgs.
     */
    public void parseMsg(String msg) {
        try {
            long begin = System.currentTimeMillis();
            // obj is mutated by later steps; whenever it changes in a way that must reach
            // downstream consumers, msg is rebuilt with toMsg so the text and the map stay in
            // step.
            Map obj = this.parse(msg);
            String sn = (String) obj.get("SN");
            String source = (String) obj.get("SOURCE");
            String cmppCall = (String) obj.get("CMPPCALL");
            if (StringUtils.isNotBlank(source)) {
                JSONObject params = null;

                try {
                    // SOURCE may carry a JSON object with source and tid; on success both become
                    // top-level fields and msg is rebuilt, and if parsing throws the plain value
                    // is kept unchanged.
                    params = JSONObject.parseObject(source);
                    obj.put("SOURCE", params.getString("source"));
                    obj.put("TID", params.getString("tid"));
                    source = params.getString("source");
                    msg = this.toMsg(obj);
                } catch (Exception e) {
                    obj.put("SOURCE", source);
                }
            }

            // CMPPCALL may hold JSON whose OTYPE, httpExtend and selectType are lifted to
            // top-level fields when non-blank; a literal "null" is skipped, and a parse failure is
            // only logged, leaving msg as it was.
            if (StringUtils.isNotBlank(cmppCall) && !"null".equals(cmppCall)) {
                try {
                    JSONObject json = JSONObject.parseObject(cmppCall);
                    String otype = json.getString("OTYPE");
                    String httpExtend = json.getString("httpExtend");
                    String selectType = json.getString("selectType");
                    if (StringUtils.isNotBlank(otype)) {
                        obj.put("OTYPE", otype);
                    }

                    if (StringUtils.isNotBlank(httpExtend)) {
                        obj.put("HTTPEXTEND", httpExtend);
                    }

                    if (StringUtils.isNotBlank(selectType)) {
                        obj.put("SELECTTYPE", selectType);
                    }

                    msg = this.toMsg(obj);
                } catch (Exception e) {
                    logger.error("cmppCall json解析异常", e);
                }
            }

            // The aimapi: prefix is removed only from the map; msg carries the stripped SN only
            // after a later step calls toMsg again.
            if (sn != null && sn.startsWith("aimapi:")) {
                obj.put("SN", sn.replace("aimapi:", ""));
            }

            // Only logged; an over-long SN is still processed.
            if (sn != null && sn.length() > 255) {
                logger.info("sn大于255" + msg);
            }

            long d1 = System.currentTimeMillis() - begin;
            String spId = (String) obj.get("SPID");
            // A report with a real SPID takes the normal path; otherwise it is resolved through
            // the arv_ cache further down.
            if (spId != null && !"".equals(spId) && !"null".equals(spId)) {
                // The timeout check runs only when the hours setting is present; with "48" a
                // report sent at time T is overdue once T plus 48 hours lies before now.
                String arrive_time_out_hours = SystemConfigRefreshUtil.getInstance().getConfigMap().getOrDefault(ARRIVE_TIME_OUT_HOURS, "");
                if (StringUtils.isNotBlank(arrive_time_out_hours)) {
                    String channelid = (String) obj.get("CHANNELID");
                    String day = arrive_time_out_hours;
                    String sendtime = (String) obj.get("SENDTIME");
                    if (StringUtils.isNotBlank(sendtime)) {
                        // SENDTIME is read as epoch milliseconds; a non-numeric value throws here
                        // and the outer catch drops the report with an error log.
                        Long sendTime = Long.valueOf(sendtime);
                        // A report already carrying ARRIVE_TIME_OUT_DAY is never diverted again,
                        // whichever channel mode applies.
                        String arrive_time_out_day = (String) obj.get("ARRIVE_TIME_OUT_DAY");
                        // Integer.valueOf throws on a non-numeric hours value, which drops the
                        // report through the outer catch.
                        Date date = DateUtils.addHours(new Date(sendTime), Integer.valueOf(day));
                        Integer arrive_time_out_fail = Integer.valueOf(SystemConfigRefreshUtil.getInstance().getConfigMap().getOrDefault(ARRIVE_TIME_OUT_FAIL, "0"));
                        String channelIds = SystemConfigRefreshUtil.getInstance().getConfigMap().getOrDefault("arrive_time_out_channelid", "");
                        String revChannelIds = SystemConfigRefreshUtil.getInstance().getConfigMap().getOrDefault("arrive_time_out_rev_channelid", "");
                        // Three modes in priority order: a whitelist in arrive_time_out_channelid
                        // limits the check to those channels, otherwise a blacklist in
                        // arrive_time_out_rev_channelid exempts its channels, otherwise every
                        // channel is checked.
                        if (StringUtils.isNotBlank(channelIds)) {
                            List<String> channelIdList = Arrays.asList(channelIds.split(","));
                            if (channelIdList.contains(channelid) && date.before(new Date()) && StringUtils.isBlank(arrive_time_out_day)) {
                                logger.info(arrive_time_out_hours + ",channelid|超时短信:" + msg);
                                obj.put("ARRIVE_TIME_OUT_DAY", "1");
                                // With the fail flag not set to 1, the marked line goes to the
                                // timeout file and nothing else happens to this report.
                                if (1 != arrive_time_out_fail) {
                                    msg = this.toMsg(obj, Boolean.valueOf(true));
                                    arrive_time_out_writer.writeRecord(msg);
                                    return;
                                }

                                // With the fail flag at 1, the overdue report becomes a failure
                                // with DESC UNKNOWN and continues through deduplication, summaries
                                // and queueing.
                                obj.put("RESULT", "1");
                                obj.put("DESC", "UNKNOWN");
                                msg = this.toMsg(obj);
                            }
                        } else if (StringUtils.isNotBlank(revChannelIds)) {
                            List<String> channelIdList = Arrays.asList(revChannelIds.split(","));
                            if (!channelIdList.contains(channelid) && date.before(new Date()) && StringUtils.isBlank(arrive_time_out_day)) {
                                logger.info(arrive_time_out_hours + ",revChannelIds|超时短信:" + msg);
                                obj.put("ARRIVE_TIME_OUT_DAY", "1");
                                if (1 != arrive_time_out_fail) {
                                    msg = this.toMsg(obj, Boolean.valueOf(true));
                                    arrive_time_out_writer.writeRecord(msg);
                                    return;
                                }

                                obj.put("RESULT", "1");
                                obj.put("DESC", "UNKNOWN");
                                msg = this.toMsg(obj);
                            }
                        } else if (date.before(new Date()) && StringUtils.isBlank(arrive_time_out_day)) {
                            logger.info(arrive_time_out_hours + ",超时短信:" + msg);
                            obj.put("ARRIVE_TIME_OUT_DAY", "1");
                            if (1 != arrive_time_out_fail) {
                                msg = this.toMsg(obj, Boolean.valueOf(true));
                                arrive_time_out_writer.writeRecord(msg);
                                return;
                            }

                            obj.put("RESULT", "1");
                            obj.put("DESC", "UNKNOWN");
                            msg = this.toMsg(obj);
                        }
                    }
                }

                long d10 = System.currentTimeMillis() - begin;
                StringBuffer sb = new StringBuffer();
                // The id joins TASKID, MDN, NUM and MESSAGEID with underscores and appends
                // CHANNELID directly, e.g. task T1, mdn 100, NUM 0, message M9, channel 5 give
                // z_T1_100_0_M95; longSmsRecord receives this same string to reset the counter.
                sb.append("z_").append((String) obj.get("TASKID")).append("_").append((String) obj.get("MDN")).append("_").append((String) obj.get("NUM")).append("_").append((String) obj.get("MESSAGEID")).append((String) obj.get("CHANNELID"));
                String msgId = sb.toString();
                // counter per report id, used to drop repeated reports within the cache window
                Long flag = Long.valueOf(0L);
                // Both stores increment first and then refresh the TTL on every report, so the
                // window restarts with each repeat of the same id.
                if ("1".equals(single_machine_mode)) {
                    flag = JedisUtilRepeat.incr(msgId);
                    JedisUtilRepeat.expire(msgId, report_repeat_cache_time * 60);
                } else {
                    flag = Long.valueOf(JedisUtil.incr(REDIS_MSGID_DATABASE_NUM_SUBMIT, msgId));
                    JedisUtil.expire(REDIS_MSGID_DATABASE_NUM_SUBMIT, msgId, report_repeat_cache_time * 60);
                }

                // The first report with a given id yields 1 and continues; a second one is stored
                // in the timeout record table when its rptn_ key is set, and every other repeat is
                // logged and dropped.
                if (flag.longValue() > 1L) {
                    String key = "rptn_" + obj.get("CHANNELID") + "_" + obj.get("TASKID") + "_" + obj.get("MDN") + "_" + obj.get("NUM");
                    String rptn_flag = JedisUtil.get(key);
                    logger.info(msg + "|flag:" + flag + ",rptn_flag:" + rptn_flag);
                    // createRecord fills the derived fields the timeout record DAO stores before
                    // the insert.
                    if (flag.longValue() == 2L && rptn_flag != null && !"".equals(rptn_flag)) {
                        SmsArriveTimeOutRecordDAO arriveDbHandler1 = new SmsArriveTimeOutRecordDAO();
                        this.createRecord(obj);
                        arriveDbHandler1.process(obj);
                        logger.info("1 insert sms_arrive_timeout_record:" + ",msg:" + obj);
                        return;
                    }

                    logger.info(msg + "|repeat");
                    return;
                }

                long d11 = System.currentTimeMillis() - begin;
                // Both SP options default to "0" when the SP is unknown: enable_resend "1" skips
                // the resend handlers and long_sms_success "1" enables segment merging.
                Map<String, String> spInfoMap = (Map) SpInfoHandler.getInstance().getSpIdMap().get(spId);
                String isResend = "0";
                String long_sms_success = "0";
                if (spInfoMap != null && spInfoMap.size() > 0) {
                    isResend = spInfoMap.getOrDefault("enable_resend", "0");
                    long_sms_success = spInfoMap.getOrDefault("long_sms_success", "0");
                }

                String price = obj.get("PRICE") == null ? "" : (String) obj.get("PRICE");
                String again_send = (String) obj.get("AGAIN_SEND");
                // SIZES must be present and numeric; otherwise Integer.valueOf throws and the
                // outer catch drops the report.
                Integer sizes = Integer.valueOf((String) obj.get("SIZES"));
                // Merging applies only to opted-in SPs, multi-part messages, channels other than
                // "0", and lines not already marked PROCESSED by longSmsRecord.
                if (!"".equals(long_sms_success) && "1".equals(long_sms_success) && !"1".equals((String) obj.get("PROCESSED")) && sizes.intValue() > 1 && !"0".equals((String) obj.get("CHANNELID"))) {
                    // Age in whole seconds between send and now; e.g. sent 100 s ago with the
                    // default 28800 qualifies, while older segments skip merging and are handled
                    // as ordinary reports.
                    Long sendTime = Long.valueOf((String) obj.get("SENDTIME")) / 1000L;
                    Long arrive_time = System.currentTimeMillis() / 1000L;
                    Long time = arrive_time - sendTime;
                    if (time <= long_sms_time) {
                        // "1" means the segment was held and written to the long-message file; any
                        // other value is the line to continue with, possibly rewritten to success.
                        String res = this.longSmsRecord(obj, msg, sb.toString());
                        if ("1".equals(res)) {
                            return;
                        }

                        msg = res;
                        // Re-parsing keeps obj consistent with the possibly rewritten line before
                        // the resend and queueing steps read it.
                        obj = this.parse(res);
                    }
                }

                // Deduct reports bypass resend handling and queueing: a JSON summary goes to the
                // deduct_sms_record list in database 0, and only channel and delay summaries are
                // updated.
                if (again_send != null && "deduct".equals(again_send)) {
                    JSONObject json = new JSONObject();
                    json.put("TYPE", "arrive");
                    json.put("SPID", (String) obj.get("SPID"));
                    json.put("TASKID", (String) obj.get("TASKID"));
                    json.put("MDN", (String) obj.get("MDN"));
                    json.put("NUM", (String) obj.get("NUM"));
                    json.put("UID", (String) obj.get("UID"));
                    json.put("RESULT", (String) obj.get("RESULT"));
                    json.put("DESC", (String) obj.get("DESC"));
                    json.put("CMPPCALL", (String) obj.get("CMPPCALL"));
                    json.put("OTYPE", (String) obj.get("OTYPE"));
                    json.put("PRICE", price);
                    // The list push happens before the pipeline work, so a later Redis failure in
                    // the summaries does not undo it.
                    Long len = JedisUtil.lpush(0, "deduct_sms_record", new String[]{json.toJSONString()});
                    Jedis jedis = null;
                    Pipeline pipeline = null;

                    try {
                        jedis = JedisUtil.getJedis();
                        pipeline = jedis.pipelined();
                        smsChannelSummary(obj, pipeline);
                        smsSpChannelDelay(obj, pipeline);
                        // Commands queued on the pipeline are sent only here; without sync neither
                        // summary would reach Redis.
                        pipeline.sync();
                    } catch (Exception e) {
                        logger.error("smsChannelSummary pipeline redis error:" + e.getMessage(), e);
                    } finally {
                        if (pipeline != null) {
                            try {
                                pipeline.close();
                            } catch (Exception e) {
                                logger.error("smsChannelSummary pipeline close error:" + e.getMessage(), e);
                            }
                        }

                        if (jedis != null) {
                            // The connection is returned in finally whether sync succeeded or not.
                            JedisUtil.closeJedis(jedis);
                        }

                    }

                    logger.info("deduct_sms_record len:" + len + ",lpush:" + json.toJSONString() + "(" + (System.currentTimeMillis() - begin) + "ms)");
                    return;
                }

                String channelId = (String) obj.get("CHANNELID");
                String resultState = (String) obj.get("RESULT");
                String taskId = (String) obj.get("TASKID");
                String mdn = (String) obj.get("MDN");
                // For a failure, the auto-remove config is looked up by DESC=CHANNELID (e.g. DESC
                // MK:01 on channel 12 gives MK:01=12); a hit pushes the sign, caller number and
                // task to auto_remove_sign_extend, and processing continues either way.
                if ("1".equals(resultState)) {
                    Map<String, String> autoRemoveSignExtendConfig = AutoRemoveSignConfigRefreshUtil.getInstance().getConfigMap();
                    if (autoRemoveSignExtendConfig != null && !autoRemoveSignExtendConfig.isEmpty()) {
                        String descCode = (String) obj.get("DESC");
                        String mapKey = descCode + "=" + channelId;
                        String errCode = autoRemoveSignExtendConfig.get(mapKey);
                        logger.info("get errCode:" + errCode + ",mapKey:" + mapKey);
                        if (StringUtils.isNotBlank(errCode)) {
                            String content = (String) obj.get("CONTENT");
                            String sign = ReplaceSignUtil.getContainsSign(content);
                            String callMdn = (String) obj.get("CALLMDN");
                            JSONObject json = new JSONObject();
                            json.put("channelId", channelId);
                            json.put("sign", sign);
                            json.put("callMdn", callMdn);
                            json.put("taskId", taskId);
                            json.put("errCode", descCode);
                            // Uses Redis database 0, like the other list pushes in this class.
                            Long len = JedisUtil.lpush(0, "auto_remove_sign_extend", new String[]{json.toJSONString()});
                            logger.info("auto_remove_sign_extend len:" + len + ",lpush:" + json.toJSONString() + "(" + (System.currentTimeMillis() - begin) + "ms)");
                        }
                    }
                }

                long d12 = System.currentTimeMillis() - begin;
                int code_result = 0;
                String dynckey = (String) obj.get("DYNCKEY");
                // A non-empty direct channel mapping for the SP keeps the resend handlers from
                // being called.
                JSONObject spDirectChannelMap = SpDirectChannelMappingHandler.getInstance().getSpDirectChannelMap(spId);
                logger.info(obj.get("TASKID") + ",spId: " + spId + " ==> is resend:" + isResend + ",spDirectChannelMap:" + spDirectChannelMap + "(" + d1 + "," + d10 + "," + d11 + "," + d12 + ")");
                // Handlers are consulted only when enable_resend is not "1".
                if (!"1".equals(isResend)) {
                    String report_result = (String) obj.get("RESULT");
                    // MMS sources, identified by the mms prefix, use the MMS handler; every other
                    // source uses the SMS handler with identical control flow.
                    if (StringUtils.isNotBlank(source) && source.startsWith("mms")) {
                        // "0".endsWith(report_result) is true for "0" and for an empty result, so
                        // the handler runs for any other result value.
                        if (!"0".endsWith(report_result) && (spDirectChannelMap == null || spDirectChannelMap.size() == 0)) {
                            // A DYNCKEY selects the looping variant of the handler.
                            if (StringUtils.isNotBlank(dynckey)) {
                                code_result = MMSReturnCodeReSendHandler.processLoop(obj, "2", msg, price);
                            } else {
                                code_result = MMSReturnCodeReSendHandler.process(obj, "2", msg, price);
                            }
                        }

                        long d2 = System.currentTimeMillis() - begin;
                        // 0 means no handler ran or it declined, and the report continues to
                        // processLine; a positive code means the handler took over.
                        if (code_result > 0) {
                            // 3 asks for a second pass through the looping variant, whose result
                            // replaces the code.
                            if (code_result == 3) {
                                code_result = MMSReturnCodeReSendHandler.processLoop(obj, "2", msg, price);
                            }

                            // 2 ends processing without the alarm count or the report insert.
                            if (code_result == 2) {
                                return;
                            }

                            long duration = System.currentTimeMillis() - begin;
                            logger.info("mms_code_result:" + code_result + ",process line taskId:" + taskId + ",mdn:" + mdn + " (" + duration + "ms)");
                            Map<String, Map<String, String>> channelAlarmConfigMap = ChannelArriveAlarmParser.getChannelAlarmConfigMap();
                            // Alarm counting happens only for channels present in the channel
                            // alarm configuration.
                            if (channelAlarmConfigMap != null && channelAlarmConfigMap.get(channelId) != null) {
                                smsChannelAlarm(obj);
                            }

                            String channelid = (String) obj.get("CHANNELID");
                            // isContains decides whether the report is also handed to
                            // ArriveInsertLogParser; the same check selects the _hl topic in putQ.
                            if (!isContains(spId, channelid)) {
                                ArriveInsertLogParser.putReport(obj);
                            }

                            // The code can be 0 here only when the second looping pass returned 0;
                            // in that case the report also continues to processLine.
                            if (code_result > 0) {
                                return;
                            }
                        }

                        logger.info("mmsmsg:" + taskId + ",mdn:" + mdn + ",cId:" + channelId + ",code_result:" + code_result + " (" + d2 + "ms)");
                    } else {
                        if (!"0".endsWith(report_result) && (spDirectChannelMap == null || spDirectChannelMap.size() == 0)) {
                            if (StringUtils.isNotBlank(dynckey)) {
                                code_result = ReturnCodeReSendHandler.processLoop(obj, "2", msg, price);
                            } else {
                                code_result = ReturnCodeReSendHandler.process(obj, "2", msg, price);
                            }
                        }

                        long d2 = System.currentTimeMillis() - begin;
                        if (code_result > 0) {
                            if (code_result == 3) {
                                code_result = ReturnCodeReSendHandler.processLoop(obj, "2", msg, price);
                            }

                            if (code_result == 2) {
                                return;
                            }

                            long duration = System.currentTimeMillis() - begin;
                            logger.info("code_result:" + code_result + ",process line taskId:" + taskId + ",mdn:" + mdn + " (" + duration + "ms)");
                            Map<String, Map<String, String>> channelAlarmConfigMap = ChannelArriveAlarmParser.getChannelAlarmConfigMap();
                            if (channelAlarmConfigMap != null && channelAlarmConfigMap.get(channelId) != null) {
                                smsChannelAlarm(obj);
                            }

                            String channelid = (String) obj.get("CHANNELID");
                            if (!isContains(spId, channelid)) {
                                ArriveInsertLogParser.putReport(obj);
                            }

                            if (code_result > 0) {
                                return;
                            }
                        }

                        logger.info("smsmsg:" + taskId + ",mdn:" + mdn + ",cId:" + channelId + ",code_result:" + code_result + " (" + d2 + "ms)");
                    }
                }

                // processLine returns 0 when putQ queued the report and 1 otherwise; non-zero
                // results are kept in the fail file.
                int result = this.processLine(obj, msg);
                long d3 = System.currentTimeMillis() - begin;
                if (result != 0) {
                    long duration = System.currentTimeMillis() - begin;
                    logger.info("result:" + result + ",process line " + msg + " (" + duration + "ms)");
                    // CRLF becomes two form feeds and lone LF or CR one each, e.g. "a\r\nb" is
                    // written as "a\f\fb", so the record stays on one line.
                    String newMsg = msg.replaceAll("\r\n", "\f\f").replaceAll("\n", "\f").replaceAll("\r", "\f");
                    this.writer.writeRecord(newMsg);
                } else {
                    logger.info("msg:" + taskId + ",mdn:" + mdn + ",cId:" + channelId + ",result:" + result + ",line:" + msgId + " (" + d1 + "," + d3 + "ms)");
                }
            } else {
                // report without SPID: look up the original send request cached by channel message id
                String channelId = (String) obj.get("CHANNELID");
                String messageid = (String) obj.get("MESSAGEID");
                // The cached request lives in Redis database 6 under arv_CHANNELID_MESSAGEID, e.g.
                // arv_12_M9.
                String arrive_key = "arv_" + channelId + "_" + messageid;
                String callMdn = "";
                // The stored object is read back and cast to SendRequest; a missing key yields
                // null.
                SendRequest sendRequest = (SendRequest) JedisUtil.getObject(6, arrive_key);
                if (sendRequest != null) {
                    // callMdn is still empty at this point, so it is always taken from the cached
                    // request.
                    if (callMdn == null || "".equals(callMdn)) {
                        callMdn = sendRequest.getCallMdn();
                    }

                    String taskId = sendRequest.getTaskId();
                    String spId1 = sendRequest.getSpId();
                    String mdn1 = sendRequest.getMdn();
                    String stat = (String) obj.get("DESC");
                    logger.info("spId:" + spId1 + ",taskId:" + taskId + ",mdn: " + mdn1 + ", callMdn: " + callMdn + ", msgID: " + messageid + ", stat: " + stat);
                    // writeReport emits a full report rebuilt from the cached request; it does not
                    // pass through deduplication or putQ.
                    writeReport(sendRequest, obj);
                    // Deleting the cache entry makes a later report with the same channel and
                    // message id miss the lookup and go to writer1.
                    JedisUtil.del(6, new String[]{arrive_key});
                    callMdn = sendRequest.getCallMdn();
                } else {
                    // Without a cached request the raw line is kept in the arrive_timeout1_ file.
                    this.writer1.writeRecord(msg);
                }
            }
        } catch (Exception e) {
            // Every failure inside the method ends here, so the caller never sees an exception.
            logger.error(msg + "_" + e.getMessage(), e);
        }

    }

    /**
     * Lines are handled one after another on the calling thread; a null list does nothing.
     */
    public void parseMsgs(List<String> msgs) {
        if (msgs != null) {
            for (int i = 0; i < msgs.size(); ++i) {
                String msg = msgs.get(i);
                this.parseMsg(msg);
            }
        }

    }

    // returns the message to continue with, or "1" when the report was consumed here
    public String longSmsRecord(Map record, String msg, String sb) {
        // Segments are grouped by task, mdn, channel and SIZES; one key counts the segments seen
        // and the other records that at least one segment succeeded.
        String taskid = (String) record.get("TASKID");
        String mdn = (String) record.get("MDN");
        String sizes = (String) record.get("SIZES");
        String result = (String) record.get("RESULT");
        String channelid = (String) record.get("CHANNELID");
        // Example: task T1, mdn 100, channel 12 and SIZES 3 give long_sms_T1_100_12_3 and
        // long_sms_succ_T1_100_12_3.
        String longSmsKey = "long_sms_" + taskid + "_" + mdn + "_" + channelid + "_" + sizes;
        String longSmsSuccessKey = "long_sms_succ_" + taskid + "_" + mdn + "_" + channelid + "_" + sizes;
        boolean keyExists = JedisUtil.exists(longSmsKey);
        // The exists check followed by incr is two separate calls; the TTL is set only when the
        // counter is created, so later segments inherit it.
        if (keyExists) {
            JedisUtil.incr(longSmsKey);
            // A successful segment is always passed on unchanged, and the success marker is
            // created if no earlier segment set it.
            if ("0".equals(result)) {
                boolean isSuccess = JedisUtil.exists(longSmsSuccessKey);
                if (!isSuccess) {
                    JedisUtil.set(longSmsSuccessKey, "1");
                    JedisUtil.expire(longSmsSuccessKey, long_sms_time);
                }

                logger.info("long_sms:succ," + msg);
                return msg;
            } else {
                // A failed segment after an earlier success is rewritten as DELIVRD and also
                // pushed to long_sms_fail; e.g. with SIZES 3, segment one fails and is held,
                // segment two succeeds, and segment three fails but leaves here as a success.
                String succ = JedisUtil.get(longSmsSuccessKey);
                if (succ != null && "1".equals(succ)) {
                    record.put("RESULT", "0");
                    record.put("DESC", "DELIVRD");
                    msg = this.toMsg(record);
                    JedisUtil.lpush("long_sms_fail", new String[]{msg});
                    logger.info("long_sms:succ," + msg + ",lpush:long_sms_fail");
                    return msg;
                } else {
                    // No success seen yet: PROCESSED=1 keeps this line out of merging if it is
                    // processed again.
                    record.put("PROCESSED", "1");
                    msg = this.toMsg(record);
                    // Clearing the duplicate counter lets a later report with the same id count
                    // from 1 instead of being dropped as a repeat.
                    if ("1".equals(single_machine_mode)) {
                        JedisUtilRepeat.expire(sb, 0);
                    } else {
                        JedisUtil.del(REDIS_MSGID_DATABASE_NUM_SUBMIT, new String[]{sb});
                    }
                    this.longWriter.writeRecord(msg);
                    logger.info("long_sms:write," + msg);
                }
            }
        } else {
            // First segment for this group: the counter is created and gets the long_sms_time TTL.
            JedisUtil.incr(longSmsKey);
            JedisUtil.expire(longSmsKey, long_sms_time);
            if ("0".equals(result)) {
                JedisUtil.set(longSmsSuccessKey, "1");
                JedisUtil.expire(longSmsSuccessKey, long_sms_time);
                logger.info("long_sms:succ" + msg);
                return msg;
            } else {
                record.put("PROCESSED", "1");
                msg = this.toMsg(record);
                if ("1".equals(single_machine_mode)) {
                    JedisUtilRepeat.expire(sb, 0);
                } else {
                    JedisUtil.del(REDIS_MSGID_DATABASE_NUM_SUBMIT, new String[]{sb});
                }
                this.longWriter.writeRecord(msg);
                logger.info("long_sms:write" + msg);
            }
        }

        // Reached only when a failed segment was written to the long-message file.
        return "1";
    }

    /**
     * Returns 0 when putQ succeeds or when the record is null or empty, and 1 when putQ returns
     * false or throws.
     */
    public int processLine(Map record, String msg) {
        int result = 0;

        try {
            // An empty or null record counts as handled without being queued.
            if (record != null && record.size() > 0) {
                boolean b = this.putQ(record, msg);
                if (b) {
                    result = 0;
                } else {
                    result = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions are converted to 1 so parseMsg keeps the line in the fail file.
            result = 1;
            logger.warn("process line error: " + e);
        }

        return result;
    }

    /**
     * A record with no SOURCE is not passed to the API parser but is still queued. api and cmpp
     * sources also feed the API arrive parser unless a pending rptn_ key diverts the report to the
     * timeout record table.
     */
    public boolean putQ(Map record, String msg) {
        // When rptn_ diverts the report, true is returned, so processLine counts it as handled
        // even though nothing is queued on the topic.
        try {
            boolean flag = false;
            boolean apiflag = false;
            String spId = (String) record.get("SPID");
            String source = (String) record.get("SOURCE");
            // String.valueOf turns a null SPID into the text "null" before the lookup.
            Map<String, String> spInfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
            if (source != null && (source.contains("api") || "cmpp".equals(source))) {
                boolean pushApi = true;
                if (spInfo != null) {
                    String noreport_open = spInfo.get("noreport_open");
                    if ("1".equals(noreport_open) || "0".equals(noreport_open)) {
                        String channelId = (String) record.get("CHANNELID");
                        String taskId = (String) record.get("TASKID");
                        String mdn = (String) record.get("MDN");
                        String num = (String) record.get("NUM");
                        String desc = (String) record.get("DESC");
                        // Reports with DESC unrep skip the rptn_ lookup and are always forwarded
                        // to the API parser.
                        if (!"unrep".equals(desc)) {
                            String key = "rptn_" + channelId + "_" + taskId + "_" + mdn + "_" + num;
                            String rptn_flag = JedisUtil.get(key);
                            if (rptn_flag != null && !"".equals(rptn_flag)) {
                                pushApi = false;
                                SmsArriveTimeOutRecordDAO arriveDbHandler = new SmsArriveTimeOutRecordDAO();
                                this.createRecord(record);
                                arriveDbHandler.process(record);
                                logger.info("3 insert sms_arrive_timeout_record:" + ",msg:" + record);
                                // The timeout record insert replaces both the API forwarding and
                                // the topic push for this report.
                                return true;
                            }
                        }
                    }
                }

                if (pushApi) {
                    apiArriveLogParser.parseMsg(msg);
                }
            }

            // apiflag is true on every path that reaches this point, so the return value depends
            // only on the send result.
            apiflag = true;
            // platform_arrive is the default; an SP whose isContains check passes gets
            // platform_arrive_hl, and SP type 2 gets platform_arrive_yx, both only when the SP is
            // known.
            String topic = "platform_arrive";
            String channelid = (String) record.get("CHANNELID");
            if (spInfo != null) {
                if (isContains(spId, channelid)) {
                    topic = "platform_arrive_hl";
                } else {
                    String sp_type = spInfo.get("sp_type");
                    if ("2".equals(sp_type)) {
                        topic = "platform_arrive_yx";
                    }
                }
            }

            // RocketMQ messages are keyed TASKID_MDN_NUM, e.g. T1_100_0, and the result of send3
            // decides success.
            if ("rocket".equals(mq_type)) {
                StringBuffer sb = new StringBuffer();
                sb.append((String) record.get("TASKID")).append("_").append((String) record.get("MDN")).append("_").append((String) record.get("NUM"));
                String key = sb.toString();
                flag = sendToMQHandler.send3(msg, topic, "arrive", key);
            } else {
                // The Redis list push in database 0 is treated as success whenever it does not
                // throw.
                Long llen = JedisUtil.lpush(0, topic, new String[]{msg});
                logger.info("topic:" + topic + ",msg:" + msg + ",llen:" + llen);
                apiflag = true;
                flag = true;
            }

            // false here makes processLine return 1 and parseMsg keep the line in the fail file.
            return flag && apiflag;
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Same transport choice as putQ but with the fixed topic sms_report_timeout; the RocketMQ key
     * adds CHANNELID, e.g. T1_100_0_12.
     */
    public boolean putTimeoutQ(Map record, String msg) {
        try {
            boolean flag = false;
            boolean apiflag = false;
            // The Redis branch counts as success whenever lpush does not throw.
            if ("rocket".equals(mq_type)) {
                StringBuffer sb = new StringBuffer();
                sb.append((String) record.get("TASKID")).append("_").append((String) record.get("MDN")).append("_").append((String) record.get("NUM")).append("_").append((String) record.get("CHANNELID"));
                String key = sb.toString();
                flag = sendToMQHandler.send3(msg, "sms_report_timeout", "arrive", key);
            } else {
                JedisUtil.lpush(0, "sms_report_timeout", new String[]{msg});
                apiflag = true;
                flag = true;
            }

            return flag && apiflag;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(msg + "_" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns 0 on a successful insert by SmsArriveTimeOutDAO or for a null or empty record, and 1
     * when the DAO reports failure or throws.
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
     * Copies every field into a BSON document for the sms_arrive_timeout collection; 0 means
     * inserted or nothing to insert, 1 means an exception.
     */
    public int processLineTimeoutMongoDB(Map record) {
        int result = 0;

        try {
            if (record != null && record.size() > 0) {
                DBObject obj = new BasicDBObject();
                // putAll copies the map entries, so all the report fields are stored as document
                // fields.
                obj.putAll(record);
                MongoDBManager.getInstance().insert("sms_arrive_timeout", obj);
            }
        } catch (Exception e) {
            result = 1;
            logger.warn("process line error: " + e);
        }

        return result;
    }

    /**
     * Counts delivery results per SP, channel, operator type and province, plus template and city
     * counts where they apply, then updates the SP, channel and auto-switch alarm counters;
     * exceptions are caught here so other summaries on the same pipeline still run.
     */
    public static void smsSpChannelSummary(Map record, Pipeline pipeline) {
        try {
            long begin = System.currentTimeMillis();
            String spid = (String) record.get("SPID");
            String channelid = (String) record.get("CHANNELID");
            String result = (String) record.get("RESULT");
            String taskid = (String) record.get("TASKID");
            String mdn = (String) record.get("MDN");
            String source = (String) record.get("SOURCE");
            String tid = (String) record.get("TID");
            String stat_type = "";
            if ("0".equals(result)) {
                stat_type = "as";
            } else {
                stat_type = "af";
            }

            StringBuffer sb1 = new StringBuffer();
            StringBuffer sb2 = new StringBuffer();
            // A missing OTYPE is derived from the mdn and written back into the record, so later
            // summaries on the same record see it.
            if ((String) record.get("OTYPE") == null) {
                int otype = mdnRegexUtil.isValid(mdn);
                record.put("OTYPE", String.valueOf(otype));
            }

            Integer otype = Integer.parseInt((String) record.get("OTYPE"));
            String province = "未知";
            String city = "未知";
            // Province and city come from the first seven digits only when the mdn is longer than
            // seven characters; otherwise both stay at the unknown placeholder.
            if (mdn != null && !"".equals(mdn) && mdn.length() > 7) {
                province = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
                city = MdnProvinceUtil.getMdnCity(mdn.substring(0, 7));
            }

            // All counters in this call share one bucket, so they fall in the same interval even
            // if the pipeline is synced later.
            long pnow = System.currentTimeMillis() / 1000L / (long) REDIS_SUMMARY_INTERVAL * (long) REDIS_SUMMARY_INTERVAL;
            String key = "provc_sum_" + pnow;
            String key_flag = "provc_sum_flag";
            String spDayKey = "";
            // mmsweb, webmms and mmsapi count under provc_mms_sum_, aimapi and aimweb under
            // provc_aim_sum_, and everything else under provc_sum_.
            if (!"mmsweb".equals(source) && !"webmms".equals(source) && !"mmsapi".equals(source)) {
                if (source != null && (source.equals("aimapi") || source.equals("aimweb"))) {
                    key = "provc_aim_sum_" + pnow;
                    key_flag = "provc_aim_sum_flag";
                }
            } else {
                key = "provc_mms_sum_" + pnow;
                key_flag = "provc_mms_sum_flag";
            }

            // The field ends with _20 plus the first six TASKID characters, e.g.
            // af_88_12_1_<province>_20ABCDEF for task ABCDEF123; a TASKID shorter than six
            // characters throws and skips this and the remaining counters.
            spDayKey = sb1.append(stat_type).append("_").append(spid).append("_").append(channelid).append("_").append(otype).append("_").append(province).append("_20").append(taskid.substring(0, 6)).toString();
            // Each counter write is paired with an hset of the bucket timestamp, value "0", into
            // the matching flag hash.
            pipeline.hset(key_flag, String.valueOf(pnow), "0");
            pipeline.hincrBy(key, spDayKey, 1L);
            logger.info("taskid:" + taskid + ",key:" + spDayKey + ",pnow:" + pnow + ",provc_sum");
            // Template counts also include mmsapp, which the province key choice above treats as a
            // plain source.
            if ("mmsweb".equals(source) || "webmms".equals(source) || "mmsapi".equals(source) || "mmsapp".equals(source)) {
                String content = (String) record.get("CONTENT");
                if (StringUtils.isNotBlank(tid)) {
                    content = tid;
                }

                // The template id, or CONTENT when no TID is present, is cut at the first #, e.g.
                // tpl7#v2 counts as tpl7.
                if (content.contains("#")) {
                    content = content.substring(0, content.indexOf("#"));
                }

                String key_tem = "tem_mms_sum_" + pnow;
                String key_tem_flag = "tem_mms_sum_flag";
                StringBuffer sb3 = new StringBuffer();
                String spTemMmsDayKey = sb3.append(stat_type).append("_").append(spid).append("_").append(channelid).append("_").append(otype).append("_").append(content).append("_20").append(taskid.substring(0, 6)).toString();
                pipeline.hset(key_tem_flag, String.valueOf(pnow), "0");
                pipeline.hincrBy(key_tem, spTemMmsDayKey, 1L);
            }

            // City counts omit operator type and are kept only when city_sum_flag is "1".
            if ("1".equals(city_sum_flag)) {
                String key_city = "city_sum_" + pnow;
                String key_city_flag = "city_sum_flag";
                String spCityDayKey = sb2.append(stat_type).append("_").append(spid).append("_").append(channelid).append("_").append(city).append("_20").append(taskid.substring(0, 6)).toString();
                pipeline.hset(key_city_flag, String.valueOf(pnow), "0");
                pipeline.hincrBy(key_city, spCityDayKey, 1L);
            }

            // These alarm counters are written with direct Redis calls, not through the pipeline,
            // so they take effect immediately.
            Map<String, String> spInfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spid));
            if (spInfo != null) {
                String alarm_flag = spInfo.get("alarm_flag");
                if ("1".equals(alarm_flag)) {
                    smsSpAlarm(record);
                }
            }

            Map<String, Map<String, String>> channelAlarmConfigMap = ChannelArriveAlarmParser.getChannelAlarmConfigMap();
            if (channelAlarmConfigMap != null && channelAlarmConfigMap.get(channelid) != null) {
                smsChannelAlarm(record);
            }

            // Auto-switch handlers are looked up as spid-channelid and then spid-all, and only
            // those with overFlag 1 and a channel other than "0" get counts.
            SpSmsAlarmAutoSwitchHandler spSmsAlarmAutoSwitchHandler = SpSmsAlarmAutoSwitchParser.getSwitchHandlerMap().get(spid + "-" + channelid);
            if (!"0".equals(channelid) && spSmsAlarmAutoSwitchHandler != null && spSmsAlarmAutoSwitchHandler.getAutoSwitchConfigEntity().getOverFlag() == 1) {
                logger.debug("本次获取map的key:{}", spid + "-" + channelid);
                smsSpidChannelAlarm(record);
            }

            SpSmsAlarmAutoSwitchHandler spAllSmsAlarmAutoSwitchHandler = SpSmsAlarmAutoSwitchParser.getSwitchHandlerMap().get(spid + "-" + "all");
            if (!"0".equals(channelid) && spAllSmsAlarmAutoSwitchHandler != null && spAllSmsAlarmAutoSwitchHandler.getAutoSwitchConfigEntity().getOverFlag() == 1) {
                logger.debug("本次获取map的key:{}", spid + "-" + "all");
                smsAllSpidChannelAlarm(record);
            }
        } catch (Exception e) {
            logger.warn("smsSpChannelSummary error: " + e.getMessage(), e);
        }

    }

    /**
     * Counts results per sending number: the CALLMDN field is keyed with the city from the phone
     * pool map, while OTYPE is still derived from the recipient MDN.
     */
    public static void smsPhonePoolSummary(Map record, Pipeline pipeline) {
        try {
            long begin = System.currentTimeMillis();
            String spid = (String) record.get("SPID");
            String channelid = (String) record.get("CHANNELID");
            String result = (String) record.get("RESULT");
            String taskid = (String) record.get("TASKID");
            // mdn here is CALLMDN, the sending number, not the recipient.
            String mdn = (String) record.get("CALLMDN");
            if ((String) record.get("OTYPE") == null) {
                String phone = (String) record.get("MDN");
                int otype = mdnRegexUtil.isValid(phone);
                record.put("OTYPE", String.valueOf(otype));
            }

            String stat_type = "";
            if ("0".equals(result)) {
                stat_type = "as";
            } else {
                stat_type = "af";
            }

            long pnow = System.currentTimeMillis() / 1000L / (long) REDIS_SUMMARY_INTERVAL * (long) REDIS_SUMMARY_INTERVAL;
            String key = "phonepool_sum_" + pnow;
            String key_flag = "phonepool_sum_flag";
            StringBuffer sb1 = new StringBuffer();
            Integer otype = Integer.parseInt((String) record.get("OTYPE"));
            String city = "未知";
            // Numbers absent from the phone pool map keep the unknown placeholder as their city.
            if (StringUtils.isNotBlank(PhonePoolThread.phonepools.get(mdn))) {
                city = PhonePoolThread.phonepools.get(mdn);
            }

            // Example field: as_<callmdn>_<city>_1_20ABCDEF for task ABCDEF123 and operator type
            // 1.
            String spDayKey = sb1.append(stat_type).append("_").append(mdn).append("_").append(city).append("_").append(otype).append("_20").append(taskid.substring(0, 6)).toString();
            pipeline.hset(key_flag, String.valueOf(pnow), "0");
            pipeline.hincrBy(key, spDayKey, 1L);
        } catch (Exception e) {
            logger.error("smsPhonePoolSummary_error:" + record + "_" + e.getMessage(), e);
        }

    }

    /**
     * Counts results per channel, send day, SP, province and operator type under pa_day_sum_; the
     * day comes from SENDTIME and falls back to today when SENDTIME is missing.
     */
    public static void smsChannelSummary(Map record, Pipeline pipeline) {
        try {
            long begin = System.currentTimeMillis();
            String channelid = (String) record.get("CHANNELID");
            String result = (String) record.get("RESULT");
            String taskid = (String) record.get("TASKID");
            String mdn = (String) record.get("MDN");
            String sendtime = (String) record.get("SENDTIME");
            String time = fst.format(new Date());
            // SENDTIME is tried as epoch milliseconds first and then as yyyy-MM-dd HH:mm:ss or
            // yyyyMMddHHmmss; an unparseable value throws and skips the count.
            if (sendtime != null && !"".equals(sendtime)) {
                long lsendtime = 0L;

                try {
                    lsendtime = Long.valueOf(sendtime).longValue();
                } catch (NumberFormatException e) {
                    String[] parsePatterns = new String[]{"yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss"};
                    Date d = DateUtils.parseDate(sendtime, parsePatterns);
                    lsendtime = d.getTime();
                }

                time = fst.format(lsendtime);
            }

            String oType = null;
            if (StringUtils.isNotBlank((String) record.get("OTYPE"))) {
                oType = (String) record.get("OTYPE");
            } else {
                int otype = mdnRegexUtil.isValid(mdn);
                oType = String.valueOf(otype);
            }

            String province = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
            String stat_type = "";
            if ("0".equals(result)) {
                stat_type = "as";
            } else {
                stat_type = "af";
            }

            long pnow = System.currentTimeMillis() / 1000L / (long) REDIS_SUMMARY_INTERVAL * (long) REDIS_SUMMARY_INTERVAL;
            String spId = (String) record.get("SPID");
            String key = "pa_day_sum_" + pnow;
            String key_flag = "pa_day_sum_flag";
            StringBuffer sb1 = new StringBuffer();
            // Example field for channel 12, SP 88 and operator type 1:
            // as_12_<yyyyMMdd>_88_<province>_1_1, always ending in the constant 1; the mdn needs
            // at least seven characters for the province lookup.
            String spDayKey = sb1.append(stat_type).append("_").append(channelid).append("_").append(time).append("_").append(spId).append("_").append(province).append("_").append(oType).append("_").append("1").toString();
            pipeline.hset(key_flag, String.valueOf(pnow), "0");
            pipeline.hincrBy(key, spDayKey, 1L);
        } catch (Exception e) {
            logger.warn("smsChannelSummary error: " + record + e.getMessage(), e);
        }

    }

    /**
     * Increments sp_as or sp_af per SP and per 20 plus the first ten TASKID characters, outside
     * any pipeline.
     */
    public static void smsSpAlarm(Map record) {
        try {
            String spid = (String) record.get("SPID");
            String taskid = (String) record.get("TASKID");
            String result = (String) record.get("RESULT");
            String stat_type = "";
            if ("0".equals(result)) {
                stat_type = "sp_as";
            } else {
                stat_type = "sp_af";
            }

            StringBuffer sb1 = new StringBuffer();
            // Example: SP 88 with task ABCDEFGHIJ12 gives sp_af_88_20ABCDEFGHIJ.
            String spDayKey = sb1.append(stat_type).append("_").append(spid).append("_20").append(taskid.substring(0, 10)).toString();
            long v = JedisUtil.incr(spDayKey);
            // The TTL is set only by the increment that creates the key, so it expires 7200 s
            // after its first count regardless of later counts.
            if (v == 1L) {
                JedisUtil.expire(spDayKey, 7200);
            }
        } catch (Exception e) {
            logger.warn("smsSpAlarm error: " + record + e.getMessage(), e);
        }

    }

    /**
     * Per-second counter for one SP on one channel, keyed by the send time at yyyyMMddHHmmss, e.g.
     * ce_sp_as_88_12_<send time>, living 3600 s from its first count.
     */
    public static void smsSpidChannelAlarm(Map record) {
        logger.debug("smsSpidChannelAlarm:{}", record.toString());

        try {
            String spid = (String) record.get("SPID");
            String channelid = (String) record.get("CHANNELID");
            String result = (String) record.get("RESULT");
            String stat_type = "";
            if ("0".equals(result)) {
                stat_type = "ce_sp_as";
            } else {
                stat_type = "ce_sp_af";
            }

            String sendTime = (String) record.get("SENDTIME");
            long timestamp = 0L;

            try {
                timestamp = Long.parseLong(sendTime);
            } catch (NumberFormatException e) {
                logger.error(e.getMessage(), e);
                String[] parsePatterns = new String[]{"yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss"};
                Date d = DateUtils.parseDate(sendTime, parsePatterns);
                timestamp = d.getTime();
            }

            Date sendDate = new Date(timestamp);
            // The key uses the send time, not the arrival time, so late reports still count toward
            // the second in which the message was sent.
            String timeKey = REPORT_FORMAT.format(sendDate);
            StringBuffer sb1 = new StringBuffer();
            String spDayKey = sb1.append(stat_type).append("_").append(spid).append("_").append(channelid).append("_").append(timeKey).toString();
            long v = JedisUtil.incr(spDayKey);
            logger.info("spid_channel key:" + spDayKey + ",value:" + v);
            // Only the creating increment sets the TTL.
            if (v == 1L) {
                JedisUtil.expire(spDayKey, 3600);
            }
        } catch (Exception e) {
            logger.warn("smsSpidChannelAlarm error: " + record + e.getMessage(), e);
        }

    }

    /**
     * Same as smsSpidChannelAlarm but with all in place of the channel, e.g. ce_sp_af_88_all_<send
     * time>, and a 600 s lifetime from the first count.
     */
    public static void smsAllSpidChannelAlarm(Map record) {
        logger.debug("smsSpidChannelAlarm:{}", record.toString());

        try {
            String spid = (String) record.get("SPID");
            String result = (String) record.get("RESULT");
            String stat_type = "";
            if ("0".equals(result)) {
                stat_type = "ce_sp_as";
            } else {
                stat_type = "ce_sp_af";
            }

            String sendTime = (String) record.get("SENDTIME");
            long timestamp = 0L;

            try {
                timestamp = Long.parseLong(sendTime);
            } catch (NumberFormatException e) {
                logger.error(e.getMessage(), e);
                String[] parsePatterns = new String[]{"yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss"};
                Date d = DateUtils.parseDate(sendTime, parsePatterns);
                timestamp = d.getTime();
            }

            Date sendDate = new Date(timestamp);
            String timeKey = REPORT_FORMAT.format(sendDate);
            StringBuffer sb2 = new StringBuffer();
            // The prefix is shared with the per-channel keys; only the all segment tells them
            // apart.
            String spDayAllKey = sb2.append(stat_type).append("_").append(spid).append("_").append("all").append("_").append(timeKey).toString();
            long v = JedisUtil.incr(spDayAllKey);
            logger.info("spid_channel all key:" + spDayAllKey + ",value:" + v);
            if (v == 1L) {
                JedisUtil.expire(spDayAllKey, 600);
            }
        } catch (Exception e) {
            logger.warn("smsAllSpidChannelAlarm error: " + record + e.getMessage(), e);
        }

    }

    /**
     * Per-minute result counter per channel, cha_as or cha_af, written directly to Redis with a
     * 7200 s lifetime from the first count.
     */
    public static void smsChannelAlarm(Map record) {
        Response<Long> response = null;

        try {
            String channelid = (String) record.get("CHANNELID");
            String taskid = (String) record.get("TASKID");
            String result = (String) record.get("RESULT");
            String stat_type = "";
            if ("0".equals(result)) {
                stat_type = "cha_as";
            } else {
                stat_type = "cha_af";
            }

            StringBuffer sb1 = new StringBuffer();
            String sendtime = (String) record.get("SENDTIME");
            // Without SENDTIME the minute comes from 20 plus the first ten TASKID characters; with
            // SENDTIME it is the send time at yyyyMMddHHmm, which must then be epoch milliseconds.
            String min = "20" + taskid.substring(0, 10);
            if (sendtime != null && !"".equals(sendtime)) {
                Date sendDate = new Date(Long.valueOf(sendtime).longValue());
                min = fst1.format(sendDate);
            }

            String spDayKey = sb1.append(stat_type).append("_").append(channelid).append("_").append(min).toString();
            // Only the creating increment sets the TTL.
            long v = JedisUtil.incr(spDayKey);
            if (v == 1L) {
                JedisUtil.expire(spDayKey, 7200);
            }
        } catch (Exception e) {
            logger.warn("smsChannelAlarm error: " + record + e.getMessage(), e);
        }

    }

    /**
     * Buckets the delivery delay per SP, channel and send minute under deley_sum_; SENDTIME may be
     * epoch milliseconds or a formatted date, while ARRIVE_TIME must be in one of the two patterns
     * or the count is skipped.
     */
    public static void smsSpChannelDelay(Map record, Pipeline pipeline) {
        try {
            long begin = System.currentTimeMillis();
            String spid = (String) record.get("SPID");
            String channelid = (String) record.get("CHANNELID");
            String taskid = (String) record.get("TASKID");
            String sendtime = (String) record.get("SENDTIME");
            String arrive_time = (String) record.get("ARRIVE_TIME");
            String result = (String) record.get("RESULT");
            long lsendtime = 0L;
            String[] parsePatterns = new String[]{"yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss"};

            try {
                lsendtime = Long.valueOf(sendtime).longValue();
            } catch (NumberFormatException e) {
                logger.error(record + "_" + e.getMessage(), e);
                Date d = DateUtils.parseDate(sendtime, parsePatterns);
                lsendtime = d.getTime();
            }

            // DateUtils.parseDate tries each pattern in order and throws when none matches.
            Date arrivetime = DateUtils.parseDate(arrive_time, parsePatterns);
            String stat_type = "";
            // The delay is whole seconds between arrival and send; e.g. a send at 1000 s and
            // arrival at 1042 s gives 42 and the bucket 60, and a negative delay falls into 5.
            long duration = arrivetime.getTime() / 1000L - lsendtime / 1000L;
            if (duration <= 5L) {
                stat_type = "5";
            } else if (duration > 5L && duration <= 10L) {
                stat_type = "10";
            } else if (duration > 10L && duration <= 20L) {
                stat_type = "20";
            } else if (duration > 20L && duration <= 30L) {
                stat_type = "30";
            } else if (duration > 30L && duration <= 60L) {
                stat_type = "60";
            } else if ("1".equals(delay_300_sec)) {
                if (duration > 60L && duration <= 300L) {
                    stat_type = "300";
                } else if (duration > 300L && duration <= 600L) {
                    stat_type = "600";
                } else {
                    stat_type = "other";
                }
            } else {
                stat_type = "other";
            }

            long pnow = System.currentTimeMillis() / 1000L / (long) REDIS_SUMMARY_INTERVAL * (long) REDIS_SUMMARY_INTERVAL;
            String report_result = "";
            if ("0".equals(result)) {
                report_result = "as";
            } else {
                report_result = "af";
            }

            String key = "deley_sum_" + pnow;
            String delayAppendTime = fst1.format(lsendtime);
            StringBuffer sb1 = new StringBuffer();
            // Example field: af_60_88_12_<send minute>, with the result as the prefix and the
            // delay bucket second.
            String spDayKey = sb1.append(report_result).append("_").append(stat_type).append("_").append(spid).append("_").append(channelid).append("_").append(delayAppendTime).toString();
            pipeline.hset("deley_sum_flag", String.valueOf(pnow), "0");
            pipeline.hincrBy(key, spDayKey, 1L);
        } catch (Exception e) {
            logger.warn("smsSpChannelDelay error: " + record + e.getMessage(), e);
        }

    }

    /**
     * Queues the web task, SP, SP-day and refund counters for one report; the refund part applies
     * only to failed reports of SPs whose config asks for it.
     */
    public static void smsSendTaskSummary(Map record, Pipeline pipeline) {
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
            String desc = (String) record.get("DESC");
            if ((String) record.get("OTYPE") == null) {
                int otype = mdnRegexUtil.isValid(mdn);
                record.put("OTYPE", String.valueOf(otype));
            }

            Integer otype = Integer.parseInt((String) record.get("OTYPE"));
            String stat_type = "";
            StringBuffer sb = new StringBuffer();
            if ("0".equals(result)) {
                stat_type = "as";
            } else {
                stat_type = "af";
            }

            long pnow;
            // Non-API sources also get a per-task count under web_ts_, keyed as_TASKID or
            // af_TASKID.
            if (!source.contains("api")) {
                pnow = System.currentTimeMillis() / 1000L / (long) REDIS_SUMMARY_INTERVAL * (long) REDIS_SUMMARY_INTERVAL;
                String field = sb.append(stat_type).append("_").append(taskid).toString();
                String key = "web_ts_" + pnow;
                pipeline.hincrBy(key, field, 1L);
                pipeline.hset("web_send_task_summary_flag", String.valueOf(pnow), "0");
                logger.info("key: " + key + ",field:" + field + "(" + (System.currentTimeMillis() - begin) + "ms)");
            }

            pnow = System.currentTimeMillis() / 1000L / (long) REDIS_SUMMARY_INTERVAL * (long) REDIS_SUMMARY_INTERVAL;
            String key = "sp_sum_" + pnow;
            String key_flag = "sp_sum_flag";
            StringBuffer sb1 = new StringBuffer();
            String spDayKey = "";
            // MMS sources go to sp_mms_sum_, aim sources to aim_sp_sum_ with the SN (aimapi:
            // prefix removed) and operator type added, and every other source to sp_sum_.
            if (!"mmsweb".equals(source) && !"webmms".equals(source) && !"mmsapi".equals(source)) {
                if (source != null && (source.equals("aimapi") || source.equals("aimweb"))) {
                    String sn = (String) record.get("SN");
                    key = "aim_sp_sum_" + pnow;
                    key_flag = "aim_sp_sum_flag";
                    spDayKey = sb1.append(stat_type).append("_").append(spId).append("_20").append(taskid.substring(0, 6)).append("_").append(sn.replaceFirst("aimapi:", "")).append("_").append(otype).toString();
                } else {
                    spDayKey = sb1.append(stat_type).append("_").append(spId).append("_20").append(taskid.substring(0, 6)).toString();
                }
            } else {
                key = "sp_mms_sum_" + pnow;
                key_flag = "sp_mms_sum_flag";
                spDayKey = sb1.append(stat_type).append("_").append(spId).append("_20").append(taskid.substring(0, 6)).toString();
            }

            pipeline.hincrBy(key, spDayKey, 1L);
            pipeline.hset(key_flag, String.valueOf(pnow), "0");
            // The day is the first eight characters of ARRIVE_TIME, or the current local date as
            // yyyyMMdd when ARRIVE_TIME is blank.
            String dateTime = "";
            String arriveTime = (String) record.get("ARRIVE_TIME");
            if (StringUtils.isNotBlank(arriveTime)) {
                dateTime = arriveTime.substring(0, 8);
            } else {
                dateTime = LocalDate.now().toString().replaceAll("-", "");
            }

            String stat_type1 = "";
            if ("0".equals(result)) {
                stat_type1 = "aps";
            } else {
                stat_type1 = "apf";
            }

            // aps and apf count only reports with NUM "0", while as and af under the same hash
            // count every report.
            if (num != null && "0".equals(num)) {
                StringBuffer phoneSum = new StringBuffer();
                String spDayPhoneKey = phoneSum.append(stat_type1).append("_").append(spId).append("_").append(dateTime).toString();
                pipeline.hincrBy("sp_day_sum_" + pnow, spDayPhoneKey, 1L);
            }

            StringBuffer daySum = new StringBuffer();
            spDayKey = daySum.append(stat_type).append("_").append(spId).append("_").append(dateTime).toString();
            pipeline.hincrBy("sp_day_sum_" + pnow, spDayKey, 1L);
            pipeline.hset("sp_day_sum_flag", String.valueOf(pnow), "0");
            // With a UID field present, the SP config is taken from the combined map keyed by spId
            // followed directly by uid, e.g. 88 and 7 give 887; a miss there means no refund.
            Map<String, String> spinfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(spId);
            String uid = "";
            if (record.containsKey("UID")) {
                uid = (String) record.get("UID");
                spinfo = (Map) SpInfoHandler.getInstance().getSpIdAndUserIdMap().get(spId + uid);
            }

            if (spinfo != null) {
                String return_fee_type = spinfo.get("return_fee_type");
                String is_api_billing = spinfo.get("is_api_billing");
                String sa_id = spinfo.get("sa_id");
                String billing_mode = spinfo.get("billing_mode");
                String sub_account_billing_mode = spinfo.get("sub_account_billing_mode");
                String role_id = spinfo.get("role_id");
                // Refunds go to the SP id unless a sub-account with billing mode 1 and role 1 is
                // involved, in which case the field becomes spId_uid, e.g. 88_7.
                String fieldkey = spId;
                if (StringUtils.isNotBlank(uid) && sub_account_billing_mode != null && sub_account_billing_mode.equals("1")) {
                    if (Objects.equals(role_id, "1") && StringUtils.isNotBlank(uid)) {
                        fieldkey = spId + "_" + uid;
                    }

                    logger.info("返回计费的fieldkey：" + fieldkey + ",（1：子账号计费）计费方式：" + sub_account_billing_mode + "，return_fee_type：" + return_fee_type + ",企业ID：" + spId + ",子账户：" + uid + ",role_id：" + role_id);
                }

                // failed delivery: refund money or message count to the sp
                if ("2".equals(return_fee_type) && !"0".equals(result) && !"1".equals(is_api_billing)) {
                    String fail_retrun = spinfo.get("fail_retrun");
                    String return_feekey;
                    // Money refunds need sa_id and PRICE and a billing_mode other than 1; the
                    // amount added is PRICE parsed as a long.
                    if (sa_id != null && !"".equals(sa_id) && price != null && !"".equals(price) && !"1".equals(billing_mode)) {
                        return_feekey = "";
                        String sp_return_money_flag = "";
                        // A blank or 0 fail_retrun refunds at once via rmoney_; any other value
                        // uses the delay_ keys, except 4 on a channel other than "0", which takes
                        // the logging branch.
                        if (fail_retrun != null && !"".equals(fail_retrun) && !"0".equals(fail_retrun)) {
                            if (fail_retrun == null || !"4".equals(fail_retrun) || "0".equals(channelid)) {
                                return_feekey = "delay_rmoney_" + pnow;
                                sp_return_money_flag = "delay_sp_return_money_flag";
                            } else {
                                logger.info("fail_retrun 提交成功，到达失败金额不返回,");
                            }
                        } else {
                            return_feekey = "rmoney_" + pnow;
                            sp_return_money_flag = "sp_return_money_flag";
                        }

                        pipeline.hincrBy(return_feekey, fieldkey, Long.parseLong(price));
                        pipeline.hset(sp_return_money_flag, String.valueOf(pnow), "0");
                        logger.info(return_feekey + "," + fieldkey + "," + spId + "," + taskid + "," + mdn + "," + price + ",rmoney(" + (System.currentTimeMillis() - begin) + "ms)");
                    } else {
                        return_feekey = "";
                        String return_feekey_flag = "";
                        if (fail_retrun != null && !"".equals(fail_retrun) && !"0".equals(fail_retrun)) {
                            if (fail_retrun == null || !"4".equals(fail_retrun) || "0".equals(channelid)) {
                                // DESC DB:1051 returns before any count refund is queued; counters
                                // queued earlier in this call are kept.
                                if ("DB:1051".equals(desc)) {
                                    return;
                                }

                                return_feekey = "delay_rfee_" + pnow;
                                return_feekey_flag = "delay_sp_return_fee_flag";
                                if ("mmsweb".equals(source) || "webmms".equals(source) || "mmsapi".equals(source)) {
                                    return_feekey = "delay_rfee_mms_" + pnow;
                                    return_feekey_flag = "delay_sp_mms_return_fee_flag";
                                }
                            } else {
                                logger.info("fail_retrun 提交成功，到达失败条数不返回");
                            }
                        } else {
                            if ("DB:1051".equals(desc)) {
                                return;
                            }

                            return_feekey = "rfee_" + pnow;
                            return_feekey_flag = "sp_return_fee_flag";
                            if ("mmsweb".equals(source) || "webmms".equals(source) || "mmsapi".equals(source)) {
                                return_feekey = "rfee_mms_" + pnow;
                                return_feekey_flag = "sp_mms_return_fee_flag";
                            }
                        }

                        pipeline.hincrBy(return_feekey, fieldkey, 1L);
                        pipeline.hset(return_feekey_flag, String.valueOf(pnow), "0");
                        logger.info(return_feekey + "," + fieldkey + "," + spId + "," + taskid + "," + mdn + "," + num + ",rfee(" + (System.currentTimeMillis() - begin) + "ms)");
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("smsSendTaskSummary error: " + record + e.getMessage(), e);
        }

    }

    /**
     * Counts results per SP, channel, operator type and signature under signc_sum_, using its own
     * bucket width.
     */
    public static void smsSpSignSummary(Map record, Pipeline pipeline) {
        try {
            long begin = System.currentTimeMillis();
            String spid = (String) record.get("SPID");
            String channelid = (String) record.get("CHANNELID");
            String result = (String) record.get("RESULT");
            String taskid = (String) record.get("TASKID");
            String mdn = (String) record.get("MDN");
            String source = (String) record.get("SOURCE");
            String sign = "【未知签名】";
            // SIGN wins over the sign extracted from CONTENT; when neither field exists the
            // unknown placeholder is counted.
            if (record.containsKey("SIGN")) {
                sign = (String) record.get("SIGN");
            } else if (record.containsKey("CONTENT")) {
                String content = (String) record.get("CONTENT");
                sign = ReplaceSignUtil.getContainsSign(content);
            }

            String stat_type = "";
            if ("0".equals(result)) {
                stat_type = "as";
            } else {
                stat_type = "af";
            }

            StringBuffer sb1 = new StringBuffer();
            // OTYPE is not filled in here; methods such as smsSpChannelSummary write it into the
            // record, and without it parseInt throws and the count is skipped.
            Integer otype = Integer.parseInt((String) record.get("OTYPE"));
            long pnow = System.currentTimeMillis() / 1000L / (long) REDIS_SIGN_SUMMARY_INTERVAL * (long) REDIS_SIGN_SUMMARY_INTERVAL;
            String key = "signc_sum_" + pnow;
            String key_flag = "signc_sum_flag";
            // Underscores are removed because the field is joined with underscores, e.g. a sign
            // like A_B is counted as AB.
            if (sign != null && sign.contains("_")) {
                sign = sign.replace("_", "");
            }

            String spDayKey = sb1.append(stat_type).append("_").append(spid).append("_").append(channelid).append("_").append(otype).append("_").append(sign).append("_20").append(taskid.substring(0, 6)).toString();
            pipeline.hincrBy(key, spDayKey, 1L);
            pipeline.hset(key_flag, String.valueOf(pnow), "0");
            long l = System.currentTimeMillis() - begin;
        } catch (Exception e) {
            logger.warn("smsSpSignSummary error: " + record + e.getMessage(), e);
        }

    }

    /**
     * Counts results per SP, task prefix and sub-account under sp_uid_sum_; a record without UID
     * counts under 0.
     */
    public static void smsSpUidSummary(Map record, Pipeline pipeline) {
        try {
            long begin = System.currentTimeMillis();
            String spid = (String) record.get("SPID");
            String result = (String) record.get("RESULT");
            String taskid = (String) record.get("TASKID");
            String source = (String) record.get("SOURCE");
            // A UID field that exists but is null is appended as the text null.
            String uid = "0";
            if (record.containsKey("UID")) {
                uid = (String) record.get("UID");
            }

            String stat_type = "";
            if ("0".equals(result)) {
                stat_type = "as";
            } else {
                stat_type = "af";
            }

            long pnow = System.currentTimeMillis() / 1000L / (long) REDIS_SUMMARY_INTERVAL * (long) REDIS_SUMMARY_INTERVAL;
            String key = "sp_uid_sum_" + pnow;
            String key_flag = "sp_uid_sum_flag";
            StringBuffer sb1 = new StringBuffer();
            String spDayKey = sb1.append(stat_type).append("_").append(spid).append("_20").append(taskid.substring(0, 6)).append("_").append(uid).toString();
            pipeline.hset(key_flag, String.valueOf(pnow), "0");
            pipeline.hincrBy(key, spDayKey, 1L);
            long du = System.currentTimeMillis() - begin;
            logger.info("smsSpSignSummary spDayKey:" + spDayKey + ",time:" + du + "(ms)");
        } catch (Exception e) {
            logger.warn("smsSpUidSummary error: " + record + e.getMessage(), e);
        }

    }

    /**
     * Counts every report regardless of result under the allnumber prefix, per SP, channel, sign,
     * province, error code and operator type, then passes the channel and code to the error code
     * alarm.
     */
    public static void smsSpErrcodeSummary(Map record, Pipeline pipeline) {
        try {
            String spid = (String) record.get("SPID");
            String result = (String) record.get("RESULT");
            String taskid = (String) record.get("TASKID");
            String otype = (String) record.get("OTYPE");
            String errCode = (String) record.get("DESC");
            String channelid = (String) record.get("CHANNELID");
            String province = (String) record.get("PROVINCE");
            String CALLMDN = (String) record.get("CALLMDN");
            String sign = "【未知签名】";
            if (record.containsKey("SIGN")) {
                sign = (String) record.get("SIGN");
            } else if (record.containsKey("CONTENT")) {
                String content = (String) record.get("CONTENT");
                sign = ReplaceSignUtil.getContainsSign(content);
            }

            // A blank or missing DESC is counted under the unknown-code placeholder.
            if ("".equals(errCode) || errCode == null) {
                errCode = "未知错误码";
            }

            // PROVINCE and OTYPE are appended as they are in the record; a missing one appears as
            // the text null in the field.
            String stat_type = "allnumber";
            long pnow = System.currentTimeMillis() / 1000L / (long) REDIS_SUMMARY_INTERVAL * (long) REDIS_SUMMARY_INTERVAL;
            String key = "sp_errcode_sum_" + pnow;
            String key_flag = "sp_errcode_sum_flag";
            StringBuffer sb1 = new StringBuffer();
            if (sign != null && sign.contains("_")) {
                sign = sign.replace("_", "");
            }

            if (errCode != null && errCode.contains("_")) {
                errCode = errCode.replace("_", "");
            }

            String spDayKey = sb1.append(stat_type).append("_").append(spid).append("_20").append(taskid.substring(0, 6)).append("_").append(channelid).append("_").append(sign).append("_").append(province).append("_").append(errCode).append("_").append(otype).toString();
            pipeline.hset(key_flag, String.valueOf(pnow), "0");
            pipeline.hincrBy(key, spDayKey, 1L);
            // The alarm receives the code after underscores were removed, the same value used in
            // the counter field.
            ChannelErrorCodeHandler channelErrorCodeHandler = new ChannelErrorCodeHandler();
            channelErrorCodeHandler.sendAlarm(channelid, errCode, CALLMDN);
        } catch (Exception e) {
            logger.warn("smsSpErrcodeSummary error: " + record + e.getMessage(), e);
        }

    }

    /**
     * Delegates to the single-argument parseMsg.
     */
    public void parseMsg(String msg, long diff) {
        this.parseMsg(msg);
    }

    /**
     * Sends the rebuilt report to sms_report: through RocketMQ with tag report when mq_type is
     * rocket, otherwise to the Redis list in database 0; send failures are only logged.
     */
    public static void writeReport(SendRequest sendRequest, Map deliverReport) {
        String msgs = getReportString(sendRequest, deliverReport);

        try {
            String topic = "sms_report";
            boolean send_result;
            // A false send result is logged; the report is not retried or written anywhere else.
            if ("rocket".equals(mq_type)) {
                send_result = sendToMQHandler.send2(msgs, topic, "report");
                if (!send_result) {
                    logger.info("send_result:" + send_result + ",report_topic:" + msgs);
                }
            } else {
                JedisUtil.lpush(0, topic, new String[]{msgs});
            }
        } catch (Exception e) {
            logger.error(msgs + "_" + e.getMessage(), e);
        }

    }

    /**
     * Builds a tab-separated KEY=VALUE report from the cached send request plus the MESSAGEID,
     * DESC and DYNCKEY of the received report, e.g. SPID=88\tMESSAGEID=M9\tCHANNELID=12 and so on.
     */
    public static String getReportString(SendRequest sendRequest, Map report) {
        StringBuffer buff = new StringBuffer();
        String spid = sendRequest.getSpId();
        buff.append("SPID=");
        buff.append(spid);
        buff.append("\t");
        String msgId = report.get("MESSAGEID") == null ? "" : (String) report.get("MESSAGEID");
        buff.append("MESSAGEID=");
        buff.append(msgId);
        buff.append("\t");
        buff.append("CHANNELID=");
        buff.append(sendRequest.getChannelId());
        buff.append("\t");
        String callMdn = sendRequest.getCallMdn();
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
        String stat = (String) report.get("DESC");
        // RESULT is 0 only when DESC is exactly DELIVRD; any other status, including a missing
        // one, gives 1.
        if ("DELIVRD".equals(stat)) {
            buff.append("RESULT=0");
            buff.append("\t");
        } else {
            buff.append("RESULT=1");
            buff.append("\t");
        }

        buff.append("DESC=");
        buff.append(stat);
        buff.append("\t");
        buff.append("ARRIVE_TIME=");
        // ARRIVE_TIME is the time the report is rebuilt, not a time taken from the received
        // report.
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
        if (content != null && !"".equals(content)) {
            buff.append("CONTENT=");
            // Tabs inside the content are removed because a tab would split the field.
            buff.append(sendRequest.getContent().replaceAll("\t", ""));
            buff.append("\t");
        }

        String sn = sendRequest.getSn();
        if (sn != null && !"".equals(sn)) {
            buff.append("\t");
            buff.append("SN=");
            buff.append(sn);
        }

        String source = sendRequest.getSource();
        if (source != null && !"".equals(source)) {
            buff.append("\t");
            buff.append("SOURCE=");
            buff.append(source);
        }

        // The DYNCKEY of the received report wins; otherwise one is built as JSON from GID with
        // FCID, or from FCID alone, and it is omitted when neither exists.
        String dynckey = (String) report.get("DYNCKEY");
        if (dynckey != null && !"".equals(dynckey)) {
            buff.append("\t");
            buff.append("DYNCKEY=");
            buff.append(dynckey);
        } else {
            String gid = sendRequest.getGid();
            if (gid != null && !"".equals(gid)) {
                buff.append("\t");
                JSONObject json = new JSONObject();
                json.put("FCID", sendRequest.getFcid());
                json.put("GID", gid);
                buff.append("DYNCKEY=" + json.toJSONString());
            } else {
                String fcid = sendRequest.getFcid();
                if (fcid != null && !"".equals(fcid)) {
                    buff.append("\t");
                    JSONObject json = new JSONObject();
                    json.put("FCID", sendRequest.getFcid());
                    buff.append("DYNCKEY=" + json.toJSONString());
                }
            }
        }

        // ARRIVETIMEOUT=1 is appended to every report built here.
        buff.append("\t");
        buff.append("ARRIVETIMEOUT=1");
        String userId = sendRequest.getUserId();
        if (userId != null && !"".equals(userId)) {
            buff.append("\t");
            buff.append("UID=");
            buff.append(userId);
        }

        return buff.toString();
    }

    /**
     * Counts results per task, channel, operator type, province and send day under task_sum_;
     * unlike the other summaries it has no surrounding catch, so failures other than the SENDTIME
     * parse reach the caller.
     */
    public static void smsWebTaskSummary(Map record, Pipeline pipeline) {
        String result = (String) record.get("RESULT");
        String taskId = (String) record.get("TASKID");
        String mdn = (String) record.get("MDN");
        String sendTime = (String) record.get("SENDTIME");
        String channelId = (String) record.get("CHANNELID");
        String oType = null;
        if (record.get("OTYPE") != null) {
            oType = record.get("OTYPE").toString();
        } else {
            int otype = mdnRegexUtil.isValid(mdn);
            oType = String.valueOf(otype);
        }

        String province = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
        long lsendtime = 0L;
        String[] parsePatterns = new String[2];

        // SENDTIME must be epoch milliseconds; on a parse failure lsendtime stays 0 and the day is
        // derived from epoch zero.
        try {
            lsendtime = Long.parseLong(sendTime);
        } catch (Exception e) {
            logger.error("parse date error: " + e);
        }

        long pnow = System.currentTimeMillis() / 1000L / (long) REDIS_SUMMARY_INTERVAL * (long) REDIS_SUMMARY_INTERVAL;
        String res = "";
        if ("0".equals(result)) {
            res = "tas";
        } else {
            res = "taf";
        }

        String key = "task_sum_" + pnow;
        // The day part of the field uses the send time, not the arrival time.
        String statTime = fst.format(lsendtime);
        StringBuffer sb1 = new StringBuffer();
        String spDayKey = sb1.append(res).append("_").append(taskId).append("_").append(channelId).append("_").append(oType).append("_").append(province).append("_").append(statTime).toString();
        pipeline.hset("task_sum_flag", String.valueOf(pnow), "0");
        pipeline.hincrBy(key, spDayKey, 1L);
        logger.info("smsWebTaskSummary:" + key + ":" + spDayKey);
    }

    /**
     * Fills the derived fields needed before a report is inserted as a timeout record: operator
     * type, province, SN, city, sign, a shortened NUM, UID and a formatted send time; fields
     * already present keep their values.
     */
    private void createRecord(Map record) {
        String mdn = (String) record.get("MDN");
        // Checked with containsKey, so an OTYPE entry that exists with a null value is left as it
        // is.
        if (!record.containsKey("OTYPE")) {
            int otype = mdnRegexUtil.isValid(mdn);
            record.put("OTYPE", String.valueOf(otype));
        }

        if (!record.containsKey("PROVINCE")) {
            String province = "未知";
            if (mdn != null && !"".equals(mdn) && mdn.length() > 7) {
                province = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
            }

            record.put("PROVINCE", province);
        }

        // A missing SN is stored as an empty string so the later cmpp checks can read it.
        if (!record.containsKey("SN")) {
            record.put("SN", "");
        }

        String sn = (String) record.get("SN");
        Integer size = Integer.valueOf((String) record.get("SIZES"));
        // cmpp long messages carry one sn per segment; keep the one matching this segment
        if (StringUtils.isNotBlank(sn) && sn.startsWith("cmpp:")) {
            String prefixStr = StringUtil.getPrefixSubString(sn, ":");
            List<String> snList = Arrays.asList(StringUtil.getSubString(sn, ":").split(","));
            Integer num;
            String snStr;
            // With at least as many ids as segments, segment NUM takes id NUM and the last segment
            // takes every remaining id; e.g. five ids with SIZES 3 give NUM 0 the first id and NUM
            // 2 the third to fifth ids joined by commas.
            if (size != null && size.intValue() > 1 && CollectionUtils.isNotEmpty(snList) && snList.size() >= size) {
                num = Integer.valueOf((String) record.get("NUM"));
                // Integer == int unboxes here, so this is a numeric comparison.
                if (size == num + 1) {
                    snStr = String.join(",", snList.subList(size - 1, snList.size()));
                    sn = prefixStr + snStr;
                } else if (size <= num) {
                    snStr = snList.get(size - 1);
                    sn = prefixStr + snStr;
                } else {
                    snStr = snList.get(num);
                    sn = prefixStr + snStr;
                }

                record.put("SN", sn);
            } else if (size != null && size.intValue() > 1 && CollectionUtils.isNotEmpty(snList) && snList.size() < size) {
                num = Integer.valueOf((String) record.get("NUM"));
                // NUM must be numeric here, or Integer.valueOf throws out of createRecord.
                int index = num % size;
                if (index >= snList.size()) {
                    index = snList.size() - 1;
                }

                snStr = snList.get(index);
                sn = prefixStr + snStr;
                record.put("SN", sn);
            }
        }

        // City comes from the first seven digits only when the mdn is longer than seven
        // characters, and a failed lookup stores the unknown placeholder.
        if (!record.containsKey("CITY") && mdn != null && mdn.length() > 7) {
            String city = MdnProvinceUtil.getMdnCity(mdn.substring(0, 7));
            if (city == null) {
                city = "未知";
            }

            record.put("CITY", city);
        }

        String content = (String) record.get("CONTENT");
        if (record.containsKey("CONTENT") && !record.containsKey("SIGN") && content != null && !"".equals(content)) {
            String sign = ReplaceSignUtil.getContainsSign(content);
            record.put("SIGN", sign);
        }

        // NUM is cut to its first two characters, e.g. 123 becomes 12.
        String num = (String) record.get("NUM");
        if (num != null && num.length() > 2) {
            num = num.substring(0, 2);
            record.put("NUM", num);
        }

        // The literal text null in UID is replaced with 0.
        if (record.containsKey("UID")) {
            String uid = (String) record.get("UID");
            if (uid != null && "null".equals(uid)) {
                record.put("UID", "0");
            }
        }

        // FORMAT_SEND_TIME requires SENDTIME in epoch milliseconds; a parse failure is only logged
        // and leaves the field unset.
        try {
            if (record.containsKey("SENDTIME")) {
                String sendtime = (String) record.get("SENDTIME");
                String formatSendTime = FAST_DATE_FORMAT.format(Long.parseLong(sendtime));
                record.put("FORMAT_SEND_TIME", formatSendTime);
            }
        } catch (Exception e) {
            logger.error("DURATION:" + e.getMessage());
        }

    }
}

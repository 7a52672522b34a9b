/*
 * Stores submit log lines through InterSubmitDAO and adds Redis counters for each line that is not
 * a recent duplicate. parseMsg drives the flow. A Redis counter on the message id filters repeats.
 * processAgainSend reconciles resend reports against the stored row, and processLine normalises
 * and stores new rows. The summary methods then add counts to hashes named by a time bucket, and
 * each bucket is recorded in a matching flag hash. Lines that fail go to a failure file, with
 * their duplicate marker removed. The parsed field map is shared and changed along the way, so
 * processLine's normalisation is seen by the counters that run after it.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.InterSubmitDAO;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.channel.parser.handler.SpSmsAlarmAutoSwitchHandler;
import cn.com.talrolor.util.CountryCodeHandler;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.ReplaceSignUtil;
import cn.com.talrolor.util.SystemMessage;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance owns one failure writer; the settings and date formatters are static and shared by
 * every instance.
 */
public class InterSubmitLogParser extends LogParser {

    private static Logger logger = LoggerFactory.getLogger(InterSubmitLogParser.class);

    /**
     * Directory for lines that could not be processed, read from inter_submit_fail_path with the
     * shown default.
     */
    private static String submit_fail_path = SystemMessage.getString("inter_submit_fail_path", "/data/flume/fail/inter_submit/");

    /**
     * Created per instance; failure records are written under submit_fail_path with the prefix
     * submit_fail_.
     */
    private FileIntervalWriter writer = new FileIntervalWriter(submit_fail_path, "submit_fail_");

    /**
     * Width in seconds of the time bucket in every summary hash name; with the default 30, epoch
     * second 1000000017 falls into bucket 999999990.
     */
    private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);

    /**
     * Minutes a duplicate marker lives in Redis, and also the send-time age past which processLine
     * asks the database about repeats; the default 60 gives 3,600 s of marker life and an age
     * limit of 3,600,000 ms.
     */
    private static Integer repeat_cache_time = SystemMessage.getInteger("repeat_cache_time", 60); //in_minutes

    /**
     * Day stamp (yyyyMMdd) used in daily summary fields and for the lookup day in
     * processAgainSend.
     */
    private static FastDateFormat fst = FastDateFormat.getInstance("yyyyMMdd");

    /**
     * Minute stamp (yyyyMMddHHmm) used in channel alarm keys and delay summary fields.
     */
    private static FastDateFormat fst1 = FastDateFormat.getInstance("yyyyMMddHHmm");

    private static String hl_mongodbflag = SystemMessage.getString("hl_mongodbflag", "0");

    /**
     * Shared lookup from an MDN to its country code, used by processLine and several summaries.
     */
    private static CountryCodeHandler countryUtil = CountryCodeHandler.getInstance();

    /**
     * Runs one raw line through duplicate check, resend handling, store and counters, and never
     * returns a result. Lines to retry are written to the failure file. Lines that are dropped
     * only log.
     */
    @Override
    public void parseMsg(String msg) {
        String msgId = null;
        try {
            long begin = System.currentTimeMillis();
            Map obj = parse(msg);

            String spId = (String) obj.get("SPID");
            String sn = (String) obj.get("SN");
            // An SN longer than 100 characters is logged and blanked in the map, so later stores
            // see an empty SN.
            if (sn != null && sn.length() > 100) {
                logger.info(msg);
                sn = "";
                obj.put("SN", sn);
            }
            // Lines with no usable SPID, including the literal text null, are dropped with a
            // warning before any duplicate marker is set.
            if (spId == null || "".equals(spId) || "null".equals(spId)) {
                logger.warn("process line " + msg + " spid in null");
                return;
            }
            String again_send = (String) obj.get("AGAIN_SEND");

            StringBuilder sb = new StringBuilder();
            // Message id is m_ followed by TASKID, MDN, NUM, MESSAGEID and CHANNELID joined by
            // underscores, e.g. t1, 555, 1, x and 7 give m_t1_555_1_x_7; a missing field appears
            // as null.
            sb.append("m_").append((String) obj.get("TASKID")).append("_").append((String) obj.get("MDN")).append("_").append(
                    (String) obj.get("NUM")).append("_").append((String) obj.get("MESSAGEID")).append("_").append((String) obj.get("CHANNELID"));
            msgId = sb.toString();

            // duplicate check: the counter for this message id expires after repeat_cache_time minutes
            begin = System.currentTimeMillis();
            // INCR returns 1 only for the first arrival within the window. The expiry is reset on
            // every arrival, repeats included, so a steady stream of repeats keeps the marker
            // alive.
            Long flag = JedisUtil.incr(REDIS_MSGID_DATABASE_NUM_SUBMIT, msgId);
            JedisUtil.expire(REDIS_MSGID_DATABASE_NUM_SUBMIT, msgId, repeat_cache_time * 60);
            if (flag > 1) {
                logger.info(msgId + " is repeat");
                return;
            }
            // d1 times only the Redis duplicate check; begin is not reset afterwards, so d2 and d3
            // measure from that check onward.
            long d1 = System.currentTimeMillis() - begin;

            // A resend record (AGAIN_SEND=arrive) updates the earlier row; any nonzero result skips
            // processLine. Only 3 (no row yet) within two hours is retried through the failure file.
            int returnNum = processAgainSend(obj);
            // With no SEND_TIME the line counts as just sent and is retried. A send time three
            // hours old fails the two-hour (7,200,000 ms) test, falls through to the counters
            // below, and then stops at returnNum > 0.
            if (returnNum == 3) {
                String send_time = (String) obj.get("SEND_TIME");
                Date time = new Date();
                if (send_time != null && !"".equals(send_time)) {
                    time = DateUtils.parseDate(send_time, new String[]{"yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss"});
                }
                if (time.after(new Date(System.currentTimeMillis() - 1000 * 3600 * 2))) {
                    // The marker is removed before the line is written out, so a later arrival of
                    // the same message id is not taken for a repeat.
                    JedisUtil.del(REDIS_MSGID_DATABASE_NUM_SUBMIT, new String[]{msgId});
                    // Each line-break character becomes one form feed, so the record stays on a
                    // single line with unchanged length; \r\n becomes \f\f.
                    writer.writeRecord(msg.replace("\r\n", "\f\f").replace("\n", "\f").replace("\r", "\f"));
                    return;
                }
            }

            Map<String, String> spInfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
            // These two counters run for every non-duplicate line that gets here, resend reports
            // included, and before the store, so failed stores are counted too.
            smsChannelSummary(obj);
            smsSpChannelSubmitDelay(obj);
            // Resend records already updated their row in processAgainSend and skip processLine;
            // d1 is the only timing logged for them.
            if (returnNum > 0) {
                logger.info("result:" + returnNum + ",process again send " + msgId + " (" + d1 + "ms)");
                return;
            }
            int result = 0;

            // 0 means stored, 1 means the store failed or threw, 2 means an old line that the
            // database already holds.
            result = processLine(obj, msg);
            long d2 = System.currentTimeMillis() - begin;

            if (result != 0) {
                // A repeat found in the database ends here with its Redis marker kept, so copies
                // arriving within the window are also dropped.
                if (result == 2) {
                    return;
                }
                // A failed store removes the marker and keeps the line, with line breaks replaced
                // as above, in the failure file.
                JedisUtil.del(REDIS_MSGID_DATABASE_NUM_SUBMIT, new String[]{msgId});
                msg = msg.replace("\r\n", "\f\f").replace("\n", "\f").replace("\r", "\f");
                writer.writeRecord(msg);
                return;
            }
            // These counters run only after a successful store, unlike the two that ran before
            // processLine.
            smsSpChannelSummary(obj);
            smsSendTaskSummary(obj);
            long d3 = System.currentTimeMillis() - begin;
            StringBuffer sb1 = new StringBuffer();
            // The log id starts with SPID instead of m_ and uses NUM as processLine left it, so it
            // can differ from the Redis marker.
            sb1.append((String) obj.get("SPID")).append("_").append((String) obj.get("TASKID")).append("_").append(
                    (String) obj.get("MDN")).append("_").append((String) obj.get("NUM")).append("_").append((String) obj.get("MESSAGEID")).append("_").append((String) obj.get("CHANNELID"));
            String msgId1 = sb1.toString();
            logger.info("result:" + result + ",process line " + msgId1 + " (" + d1 + "," + d2 + "," + d3 + "ms)");

        } catch (Exception e) {
            // Any exception escaping the steps above writes the line to the failure file, with
            // line breaks replaced as above, and removes the duplicate marker.
            logger.error(msg + "_" + e.getMessage(), e);
            writer.writeRecord(msg.replace("\r\n", "\f\f").replace("\n", "\f").replace("\r", "\f"));
            if (msgId != null) {
                try {
                    JedisUtil.del(REDIS_MSGID_DATABASE_NUM_SUBMIT, new String[]{msgId});
                } catch (Exception e1) {
                    logger.error(msgId + "_" + e1.getMessage(), e1);
                }
            }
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
     * Normalises the record map in place and stores it through a new InterSubmitDAO. Returns 0 on
     * success or on a null or empty map, 1 when the DAO reports failure or anything throws, and 2
     * when an old line is already in the database. Changes to SIGN, COUNTRYCODE, NUM and UID
     * remain in the caller's map.
     */
    public int processLine(Map record, String msg) {

        int result = 0;
        try {
            if (record == null || record.size() <= 0) {
                return result;
            }
            InterSubmitDAO submitDbHandler = new InterSubmitDAO();

            long s = System.currentTimeMillis();
            String content = (String) record.get("CONTENT");
            String mdn = (String) record.get("MDN");

            // SIGN is derived from CONTENT only when the key is absent; a SIGN the line already
            // carries is kept whatever its value.
            if (content != null && !record.containsKey("SIGN")) {
                String sign  = ReplaceSignUtil.getContainsSign(content);
                record.put("SIGN", sign);
            }

            // Same rule for COUNTRYCODE, which is looked up from a non-empty MDN only when the key
            // is absent.
            if (!record.containsKey("COUNTRYCODE") && mdn != null && mdn.length() > 0) {
                String countrycode = countryUtil.getMdnCountry(mdn);
                record.put("COUNTRYCODE",countrycode);
            }

            String num = (String) record.get("NUM");
            // NUM is cut to its first two characters: 123 becomes 12, while 7 or 12 stay as they
            // are.
            if (num != null && num.length() > 2) {
                num = num.substring(0, 2);
                record.put("NUM",num);
            }
            
            String uid = (String)record.get("UID");
            // A blank UID or the text null is stored as 0.
            if(StringUtils.isBlank(uid) || "null".equals(uid)) {
            	record.put("UID", "0");
            }

            String send_time = (String) record.get("SEND_TIME");
            // A SEND_TIME matching neither pattern throws, and the catch below turns that into
            // result 1; a line with no SEND_TIME skips the database repeat check.
            if (send_time != null && !"".equals(send_time)) {
        		String[] parsePatterns = {"yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss"};
        		Date time = DateUtils.parseDate(send_time,parsePatterns);
        		long sendtime = time.getTime();
        		long now = System.currentTimeMillis();
        		// older than the duplicate cache window: check the database for repeats instead
        		if(sendtime > 0 && (now - sendtime) > repeat_cache_time * 60 * 1000){
        			boolean b = submitDbHandler.checkRepeat(record);
        			if(!b){
        				result = 2;
        				return result;
        			}
        		}
            }
            boolean b = submitDbHandler.process(record);
            long e = System.currentTimeMillis() - s;
            // The DAO's boolean becomes the result code: true gives 0, false gives 1.
            if (!b) {
                result = 1;
            } else {
                result = 0;
            }
        } catch (Exception e) {
            // Any exception, a date parse failure included, reports failure, so the caller keeps
            // the line in the failure file.
            e.printStackTrace();
            result = 1;
            logger.warn(msg + "_" + e, e);
        }
        return result;
    }

    /**
     * Counts one send outcome in country_sum_<bucket> under ss (RESULT 0 only) or sf, SPID,
     * CHANNELID, country and 20 plus the first six TASKID characters, then feeds the optional
     * alarm and switch counters. Called after a successful store and, from processAgainSend, for
     * resend reports. Exceptions are logged, and counts already made stay.
     */
    private void smsSpChannelSummary(Map record) {
        try {
            long begin = System.currentTimeMillis();
            String spid = (String) record.get("SPID");
            String channelid = (String) record.get("CHANNELID");
            String result = (String) record.get("RESULT");
            String taskid = (String) record.get("TASKID");
            String mdn = (String) record.get("MDN");
            String source = (String) record.get("SOURCE");
            String stat_type = "";
            if ("0".equals(result)) {
                stat_type = "ss";
            } else {
                stat_type = "sf";
            }
            // Current epoch second floored to a multiple of the interval; 1000000017 with interval
            // 30 gives hash country_sum_999999990.
            long pnow = (System.currentTimeMillis() / 1000) / (REDIS_SUMMARY_INTERVAL) * (REDIS_SUMMARY_INTERVAL);
            String key = "country_sum_" + pnow;
            String key_flag = "country_sum_flag";
            StringBuffer sb1 = new StringBuffer();
            // An MDN of 7 characters or fewer is counted under the placeholder country 未知 without
            // a lookup.
            String countrycode = "未知";
            if (mdn != null && !"".equals(mdn) && mdn.length() > 7) {
                countrycode = countryUtil.getMdnCountry(mdn);
            }
            // A TASKID shorter than six characters throws here, before any Redis write, so the
            // line is only logged.
            String spDayKey = sb1.append(stat_type).append("_").append(spid).append("_").append(channelid).append("_").append(countrycode).append(
                    "_20").append(taskid.substring(0, 6)).toString();
            // Each count marks its bucket in country_sum_flag with value 0.
            JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
            JedisUtil.hincby(key, spDayKey, 1);
            logger.info("taskid:" + taskid + ",key:" + spDayKey + ",pnow:" + pnow + ",provc_sum");

            Map<String, String> spInfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spid));
            // Per-SP alarm counting applies only to SPs whose cached info has alarm_flag 1.
            if (spInfo != null) {
                String alarm_flag = spInfo.get("alarm_flag");
                if ("1".equals(alarm_flag)) {
                    smsSpAlarm(record);
                }
            }
            Map<String, Map<String, String>> channelAlarmConfigMap = ChannelArriveAlarmParser.getChannelAlarmConfigMap();
            // Per-channel alarm counting applies only to channels present in
            // ChannelArriveAlarmParser's config map.
            if (channelAlarmConfigMap != null) {
                if (channelAlarmConfigMap.get(channelid) != null) {
                    smsChannelAlarm(record);
                }
            }
            // The switch handler is looked up by SPID-CHANNELID, e.g. 12-7; only pairs with a
            // handler get the spid_channel daily counts.
            SpSmsAlarmAutoSwitchHandler spSmsAlarmAutoSwitchHandler = SpSmsAlarmAutoSwitchParser.getSwitchHandlerMap().get(String.valueOf(spid + "-" + channelid));
            if (spSmsAlarmAutoSwitchHandler != null) {
                logger.info("进入 smsSpIdChannelSummary");
                smsSpIdChannelSummary(record);
            }
        }catch (Exception e) {
            logger.error("smsSpChannelSummary_error:"+record+"_"+e.getMessage(),e);
        }
    }

    /**
     * Counts one outcome per day in pa_day_sum_<bucket> under stat, CHANNELID, day, SPID, country,
     * PRICE and 2. Day is SEND_TIME's yyyyMMdd, or today's when SEND_TIME is empty. A missing
     * PRICE appears as null in the field, and errors are logged as warnings.
     */
    private void smsChannelSummary(Map record){
        try {
            long begin = System.currentTimeMillis();
        String spid = (String)record.get("SPID");
        String channelid = (String)record.get("CHANNELID");
        String result = (String)record.get("RESULT");
        String taskid = (String)record.get("TASKID");
        String mdn = (String)record.get("MDN");
        String source = (String)record.get("SOURCE");
            String send_time = (String) record.get("SEND_TIME");
            String time = fst.format(new Date());
            if (send_time != null && !"".equals(send_time)) {
                // Tries the compact form first; a value matching neither pattern throws, and
                // nothing is counted.
                String[] parsePatterns = {"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"};
                Date d = DateUtils.parseDate(send_time, parsePatterns);
                time = fst.format(d);
            }
            // Unlike smsSpChannelSummary, this country lookup has no MDN length check.
            String interCode = countryUtil.getMdnCountry((String) record.get("MDN"));
            String price = (String) record.get("PRICE");
        String stat_type = "";
        if("0".equals(result)){
            stat_type = "ss";
        }else{
             stat_type = "sf";
        }
        String spId = (String)record.get("SPID");
        long pnow = (System.currentTimeMillis() / 1000)/(REDIS_SUMMARY_INTERVAL) * (REDIS_SUMMARY_INTERVAL);
        String key = "pa_day_sum_" + pnow;
        String key_flag = "pa_day_sum_flag";
        StringBuffer sb1 = new StringBuffer();
        String spDayKey = sb1.append(stat_type).append("_").append(channelid).append("_").append(time).append("_").append(spId).append("_").append(interCode).append("_").append(price).append("_").append("2").toString();
        JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
        JedisUtil.hincby(key, spDayKey, 1);
    }catch (Exception e) {
        logger.warn("statSmsData error: "+e);
    }
}

    /**
     * Adds one to the single spid_channel hash under sp_ss or sp_sf, SPID, CHANNELID and day, e.g.
     * sp_ss_12_7_ followed by the yyyyMMdd day. That hash has no time bucket, flag or expiry set
     * here. The value is read back only for logging.
     */
    private void smsSpIdChannelSummary(Map record) {
        try {
            long begin = System.currentTimeMillis();
            String spid = (String) record.get("SPID");
            String channelid = (String) record.get("CHANNELID");
            String result = (String) record.get("RESULT");
            String send_time = (String) record.get("SEND_TIME");
            String time = fst.format(new Date());

            if (send_time != null && !"".equals(send_time)) {
                String[] parsePatterns = {"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"};
                Date d = DateUtils.parseDate(send_time, parsePatterns);
                time = fst.format(d);
            }

            String stat_type = "";
            if ("0".equals(result)) {
                stat_type = "sp_ss";
            } else {
                stat_type = "sp_sf";
            }

            String key = "spid_channel";
            StringBuffer sb1 = new StringBuffer();
            String spDayKey = sb1.append(stat_type).append("_").append(spid).append("_").append(channelid).append("_").append(time).toString();
            logger.info("key:" + spDayKey);
            JedisUtil.hincby(key, spDayKey, 1);
            logger.info("a:{}的value:{}", spDayKey, JedisUtil.hget(key, spDayKey));
        }catch (Exception e) {
            logger.warn("statSmsData error: "+e);
        }
    }

    /**
     * Counts resend outcomes per channel and day in the same pa_day_sum_<bucket> hash as
     * smsChannelSummary, with brss or brsf prefixes and no SPID in the field. Day and PRICE follow
     * the same rules.
     */
    private void smsChannelBeReSendSummary(Map record){
        try {
            long begin = System.currentTimeMillis();
            String spid = (String) record.get("SPID");
            String channelid = (String) record.get("CHANNELID");
            String result = (String) record.get("RESULT");
            String taskid = (String) record.get("TASKID");
            String mdn = (String) record.get("MDN");
            String source = (String) record.get("SOURCE");
            String send_time = (String) record.get("SEND_TIME");
            String time = fst.format(new Date());
            if (send_time != null && !"".equals(send_time)) {
                String[] parsePatterns = {"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"};
                Date d = DateUtils.parseDate(send_time, parsePatterns);
                time = fst.format(d);
            }
            String interCode = countryUtil.getMdnCountry((String) record.get("MDN"));
            String price = (String) record.get("PRICE");
            String stat_type = "";
            if ("0".equals(result)) {
                stat_type = "brss";
            } else {
                stat_type = "brsf";
            }
            long pnow = (System.currentTimeMillis() / 1000) / (REDIS_SUMMARY_INTERVAL) * (REDIS_SUMMARY_INTERVAL);
            String key = "pa_day_sum_" + pnow;
            String key_flag = "pa_day_sum_flag";
            StringBuffer sb1 = new StringBuffer();
            String spDayKey = sb1.append(stat_type).append("_").append(channelid).append("_").append(time).append("_").append(interCode).append("_").append(price).append("_").append("2").toString();
            JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
            JedisUtil.hincby(key, spDayKey, 1);
        } catch (Exception e) {
            logger.warn("statSmsData error: "+e);
        }
    }

    /**
     * Keeps a plain Redis counter per SP and TASKID prefix, named sp_ss or sp_sf, SPID and 20 plus
     * the first ten TASKID characters. The one-hour expiry is set only when INCR returns 1, so the
     * key lives 3,600 s from its first count and later counts do not extend it. A TASKID under ten
     * characters throws and is logged.
     */
    public static void  smsSpAlarm(Map record){
        try {
            String spid = (String)record.get("SPID");
            String result = (String)record.get("RESULT");
        String taskid = (String)record.get("TASKID");
        String stat_type = "";
        if("0".equals(result)){
            stat_type = "sp_ss";
        }else{
             stat_type = "sp_sf";
        }
        StringBuffer sb1 = new StringBuffer();
        String spDayKey = sb1.append(stat_type).append("_").append(spid).append("_20").append(taskid.substring(0, 10)).toString();
        long v = JedisUtil.incr(spDayKey);
        if(v == 1){
            JedisUtil.expire(spDayKey, 60 * 60);
        }
    }catch (Exception e) {
        logger.warn("statSmsData error: "+e);
    }
}

    /**
     * Same pattern per channel: key cha_ss or cha_sf, CHANNELID and a 12-character minute stamp,
     * kept 7,200 s from its first count.
     */
    public static void smsChannelAlarm(Map record){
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
            // The default stamp, 20 plus ten TASKID characters, has the width of yyyyMMddHHmm and
            // is replaced by SEND_TIME's minute when present. The substring runs first, so a short
            // TASKID throws even when SEND_TIME is set.
            String min = "20" + taskid.substring(0, 10);
            if (send_time != null && !"".equals(send_time)) {
                String[] parsePatterns = {"yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss"};
                Date sendDate = DateUtils.parseDate(send_time, parsePatterns);
                min = fst1.format(sendDate);
            }
            String spDayKey = sb1.append(stat_type).append("_").append(channelid).append("_").append(min).toString();
            long v = JedisUtil.incr(spDayKey);
            if (v == 1) {
                JedisUtil.expire(spDayKey, 2 * 60 * 60);
            }
        } catch (Exception e) {
            logger.warn("statSmsData error: " + e);
        }
    }

    /**
     * Counts one outcome per task in web_ts_<bucket> as ss_TASKID or sf_TASKID, skipped only for
     * SOURCE interapi. It then counts per SP in inter_sp_sum_<bucket> and adds refunds. Runs only
     * after a successful store.
     */
    private void smsSendTaskSummary(Map record){
        try {
            long begin = System.currentTimeMillis();
            String result = (String) record.get("RESULT");
            String taskid = (String) record.get("TASKID");
            String source = (String) record.get("SOURCE");
            String spId = (String) record.get("SPID");
            String price = (String) record.get("PRICE");
            long pnow = (System.currentTimeMillis() / 1000) / (REDIS_SUMMARY_INTERVAL) * (REDIS_SUMMARY_INTERVAL);

            StringBuffer sb = new StringBuffer();
            String stat_type = "";
            if ("0".equals(result)) {
                // success
                stat_type = "ss";
            } else {
                stat_type = "sf";
            }
            String field = sb.append(stat_type).append("_").append(taskid).toString();

            // A null SOURCE is not interapi, so it is counted in the web task hash.
            if (!"interapi".equals(source)) {
                String key = "web_ts_" + pnow;
                JedisUtil.hset("web_send_task_summary_flag", String.valueOf(pnow), "0");
                JedisUtil.hincby(key, field, 1);
                logger.info("key: " + key + ",field:" + field + "(" + (System.currentTimeMillis() - begin) + "ms)");
            }

            String key = "inter_sp_sum_" + pnow;
            String key_flag = "inter_sp_sum_flag";


            StringBuffer sb1 = new StringBuffer();
            // Stat sf, SPID 12 and a TASKID starting abcdef give field sf_12_20abcdef.
            String spDayKey = sb1.append(stat_type).append("_").append(spId).append("_20").append(taskid.substring(0, 6)).toString();

            JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
            JedisUtil.hincby(key, spDayKey, 1);

            // failed sends are refunded for SPs with return_fee_type 1 that are not billed by api
            Map<String, String> spinfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(spId);
            if (spinfo != null) {
                String return_fee_type = spinfo.get("return_fee_type");
                String is_api_billing = spinfo.get("is_api_billing");
                if ("1".equals(return_fee_type) && !"0".equals(result) && !"1".equals(is_api_billing)) {

                    // The refund adds PRICE to the SP's field in rmoney_<bucket>. PRICE must parse
                    // as a whole number for Long.valueOf; a value such as 0.5 throws and is
                    // logged, leaving the counters above already incremented.
                    if (price != null && !"".equals(price)) {
                        String return_feekey = "rmoney_"+pnow;
                        String fieldkey = spId;
                        JedisUtil.hset("sp_return_money_flag", String.valueOf(pnow), "0");
                        JedisUtil.hincby(return_feekey, fieldkey,Long.valueOf(price));
                        logger.info("key:" + return_feekey + ",field:" + fieldkey + " (" + (System.currentTimeMillis() - begin) + "ms)");

                    } else {

                        // An empty PRICE only logs, and no refund is recorded.
                        logger.info("短信单价为空，返还失败"+record.toString());
                    }
                }
            }
        }catch (Exception e) {
            logger.error("smsSendTaskSummary_error:" + record + "_" + e.getMessage(), e);
        }
    }

    /**
     * Moves one count from failure to success when a resend turns a stored failure into success:
     * ss +1 and sf -1 in web_ts_<bucket> (skipped for interapi), then the same in the SP hash. The
     * SP hash is sp_mms_sum_<bucket> for SOURCE mmsweb or mmsapi and inter_sp_sum_<bucket>
     * otherwise. Adjustments land in the current bucket. Errors are logged, and steps already done
     * stay.
     */
    private void repairSmsSendTaskSummary(Map record){
        try {
            long begin = System.currentTimeMillis();
            String result = (String) record.get("RESULT");
            String taskid = (String) record.get("TASKID");
            String source = (String) record.get("SOURCE");
            String spId = (String) record.get("SPID");
            String price = (String) record.get("PRICE");
            long pnow = (System.currentTimeMillis() / 1000) / (REDIS_SUMMARY_INTERVAL) * (REDIS_SUMMARY_INTERVAL);

            StringBuffer sb = new StringBuffer();
            String stat_type = "";
            stat_type = "ss";
            String field = sb.append(stat_type).append("_").append(taskid).toString();

            // The web task counters are skipped only for SOURCE exactly "interapi".
            if (!"interapi".equals(source)) {
                String key = "web_ts_" + pnow;
                JedisUtil.hset("web_send_task_summary_flag", String.valueOf(pnow), "0");
                JedisUtil.hincby(key, field, 1);
                logger.info("key: " + key + ",field:" + field + "(" + (System.currentTimeMillis() - begin) + "ms)");
            }

            sb = new StringBuffer();
            stat_type = "sf";
            field = sb.append(stat_type).append("_").append(taskid).toString();

            if (!"interapi".equals(source)) {
                String key = "web_ts_" + pnow;
                JedisUtil.hset("web_send_task_summary_flag", String.valueOf(pnow), "0");
                JedisUtil.hincby(key, field, -1);
                logger.info("key: " + key + ",field:" + field + "(" + (System.currentTimeMillis() - begin) + "ms)");
            }

            String key = "inter_sp_sum_" + pnow;
            String key_flag = "inter_sp_sum_flag";

            if ("mmsweb".equals(source) || "mmsapi".equals(source)) {
                key = "sp_mms_sum_" + pnow;
                key_flag = "sp_mms_sum_flag";

            }
            stat_type = "ss";
            StringBuffer sb1 = new StringBuffer();
            String spDayKey = sb1.append(stat_type).append("_").append(spId).append("_20").append(taskid.substring(0, 6)).toString();

            JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
            JedisUtil.hincby(key, spDayKey, 1);


            stat_type = "sf";
            sb1 = new StringBuffer();
            spDayKey = sb1.append(stat_type).append("_").append(spId).append("_20").append(taskid.substring(0, 6)).toString();

            JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
            JedisUtil.hincby(key, spDayKey, -1);
            logger.info("key:" + key + ",field:" + spDayKey + ",repair:-1");

            Map<String, String> spinfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(spId);
            if (spinfo != null) {
                String return_fee_type = spinfo.get("return_fee_type");
                String is_api_billing = spinfo.get("is_api_billing");
                // Refund reversal uses the same conditions as smsSendTaskSummary, judged on this
                // record's RESULT. PRICE is subtracted from rmoney_<bucket>; with no PRICE, the
                // SP's count in rfee_<bucket> (rfee_mms_<bucket> for MMS sources) drops by one.
                if ("1".equals(return_fee_type) && !"0".equals(result) && !"1".equals(is_api_billing)) {

                    if (price != null && !"".equals(price)) {
                        String return_feekey = "rmoney_"+pnow;
                        String fieldkey = spId;
                        JedisUtil.hset("sp_return_money_flag", String.valueOf(pnow), "0");
                        JedisUtil.hincby(return_feekey, fieldkey,-Long.valueOf(price));
                        logger.info("key:" + return_feekey + ",field:" + fieldkey + " (" + (System.currentTimeMillis() - begin) + "ms)");

                    } else {

                        String return_feekey = "rfee_"+pnow;
                        field = spId;
                        String return_feekey_flag = "sp_return_fee_flag";
                        if ("mmsweb".equals(source) || "mmsapi".equals(source)) {
                            return_feekey = "rfee_mms_"+pnow;
                            return_feekey_flag = "sp_mms_return_fee_flag";
                        }
                        JedisUtil.hset(return_feekey_flag, String.valueOf(pnow), "0");
                        JedisUtil.hincby(return_feekey, field,-1);
                        logger.info("key: " + return_feekey + ",field:" + field + "(" + (System.currentTimeMillis() - begin) + "ms)");
                    }
                }
            }
        }catch (Exception e) {
            logger.warn("statSmsData error: "+e);
        }
    }

    /**
     * Mirror of repairSmsSendTaskSummary for a stored success replaced by a failure: ss -1 and sf
     * +1 in the same hashes. Under the refund conditions, PRICE is added to rmoney_<bucket>, or
     * the rfee count rises by one.
     */
    private void repairSmsSendTaskSummaryFail(Map record){
        try {
            long begin = System.currentTimeMillis();
            String result = (String) record.get("RESULT");
            String taskid = (String) record.get("TASKID");
            String source = (String) record.get("SOURCE");
            String spId = (String) record.get("SPID");
            String price = (String) record.get("PRICE");
            long pnow = (System.currentTimeMillis() / 1000) / (REDIS_SUMMARY_INTERVAL) * (REDIS_SUMMARY_INTERVAL);

            StringBuffer sb = new StringBuffer();
            String stat_type = "";
            stat_type = "ss";
            String field = sb.append(stat_type).append("_").append(taskid).toString();

            if (!"interapi".equals(source)) {
                String key = "web_ts_" + pnow;
                JedisUtil.hset("web_send_task_summary_flag", String.valueOf(pnow), "0");
                JedisUtil.hincby(key, field, -1);
                logger.info("key: " + key + ",field:" + field + "(" + (System.currentTimeMillis() - begin) + "ms)");
            }

            sb = new StringBuffer();
            stat_type = "sf";
            field = sb.append(stat_type).append("_").append(taskid).toString();

            if (!"interapi".equals(source)) {
                String key = "web_ts_" + pnow;
                JedisUtil.hset("web_send_task_summary_flag", String.valueOf(pnow), "0");
                JedisUtil.hincby(key, field, 1);
                logger.info("key: " + key + ",field:" + field + "(" + (System.currentTimeMillis() - begin) + "ms)");
            }

            String key = "inter_sp_sum_" + pnow;
            String key_flag = "inter_sp_sum_flag";

            if ("mmsweb".equals(source) || "mmsapi".equals(source)) {
                key = "sp_mms_sum_" + pnow;
                key_flag = "sp_mms_sum_flag";

            }
            stat_type = "ss";
            StringBuffer sb1 = new StringBuffer();
            String spDayKey = sb1.append(stat_type).append("_").append(spId).append("_20").append(taskid.substring(0, 6)).toString();

            JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
            JedisUtil.hincby(key, spDayKey, -1);


            stat_type = "sf";
            sb1 = new StringBuffer();
            spDayKey = sb1.append(stat_type).append("_").append(spId).append("_20").append(taskid.substring(0, 6)).toString();

            JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
            JedisUtil.hincby(key, spDayKey, 1);


            Map<String, String> spinfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(spId);
            if (spinfo != null) {
                String return_fee_type = spinfo.get("return_fee_type");
                String is_api_billing = spinfo.get("is_api_billing");
                if ("1".equals(return_fee_type) && !"0".equals(result) && !"1".equals(is_api_billing)) {
                    if (price != null && !"".equals(price)) {
                        String return_feekey = "rmoney_"+pnow;
                        String fieldkey = spId;
                        JedisUtil.hset("sp_return_money_flag", String.valueOf(pnow), "0");
                        JedisUtil.hincby(return_feekey, fieldkey, Long.valueOf(price));
                        logger.info("key:" + return_feekey + ",field:" + fieldkey + " (" + (System.currentTimeMillis() - begin) + "ms)");

                    } else {

                        field = spId;
                        String return_feekey = "rfee_"+pnow;
                        String return_feekey_flag = "sp_return_fee_flag";
                        if ("mmsweb".equals(source) || "mmsapi".equals(source)) {
                            return_feekey = "rfee_mms_"+pnow;
                            return_feekey_flag = "sp_mms_return_fee_flag";
                        }
                        JedisUtil.hset(return_feekey_flag, String.valueOf(pnow), "0");
                        JedisUtil.hincby(return_feekey, field,1);
                        logger.info("key: " + return_feekey + ",field:" + field + "(" + (System.currentTimeMillis() - begin) + "ms)");
                    }
                }
            }
        }catch (Exception e){
            logger.warn("statSmsData error: "+e);
        }
    }

    /**
     * Takes one count back from country_sum_<bucket>, using the stored result, channel and country
     * code passed in rather than the record's. Paired with smsSpChannelSubmitDelay's sibling
     * smsSpChannelSummary, this moves a resend's count: stored sf on channel 7 and new ss on
     * channel 9 give sf_..._7 -1 and ss_..._9 +1. With alarm_flag 1 it also decrements the stored
     * outcome's per-SP alarm key, setting a one-hour expiry when the decremented value is 1.
     */
    private void repairSmsChannelCountrySummary(Map record, String countrycode, String channelid,String res_result){
        try {
            String spid = (String) record.get("SPID");
            String taskid = (String) record.get("TASKID");
            String source = (String) record.get("SOURCE");
            String mdn = (String) record.get("MDN");
            String stat_type = "";
            if ("0".equals(res_result)) {
                stat_type = "ss";
            } else {
                stat_type = "sf";
            }
            long pnow = (System.currentTimeMillis() / 1000) / (REDIS_SUMMARY_INTERVAL) * (REDIS_SUMMARY_INTERVAL);
            String key = "country_sum_" + pnow;
            String key_flag = "country_sum_flag";
            String city = "未知";
            if (mdn != null && !"".equals(mdn) && mdn.length() > 7) {
                String provinceCode = mdn.substring(0, 7);
                city = MdnProvinceUtil.getMdnCity(provinceCode);
            }

            StringBuffer sb1 = new StringBuffer();
            StringBuffer sb2 = new StringBuffer();

            String spDayKey = sb1.append(stat_type).append("_").append(spid).append("_").append(channelid).append("_").append(countrycode).append("_20").append(taskid.substring(0, 6)).toString();
            JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
            JedisUtil.hincby(key, spDayKey, -1);
            logger.info("taskid:" + taskid + ",field:" + spDayKey + ",repair:-1");

            Map<String, String> spInfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spid));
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
                    long len = JedisUtil.incrBy(spDayKey, -1);
                    if (len == 1) {
                        JedisUtil.expire(spDayKey, 60 * 60);
                    }


                }
            }
        }catch (Exception e) {
            logger.error("repairSmsChannelProvinceSummary_error:"+record+"_"+e.getMessage(),e);
        }
    }

    /**
     * Handles records whose AGAIN_SEND is arrive and returns 0 for all others. The stored row
     * comes back as comma-separated submit id, result, channel, country code and send time. Codes:
     * 3 no row; 0 fewer than five fields, so the caller stores it as a new line; 1 result changed;
     * 2 stored result already equal to the new one.
     */
    private int processAgainSend(Map record) {
        String again_send = (String) record.get("AGAIN_SEND");
        int returnNum = 0;
        if (again_send != null && "arrive".equals(again_send)) {
            InterSubmitDAO submitDbHandler = new InterSubmitDAO();
            // 172,800,000 ms is 48 hours; the yyyyMMdd day of that moment is passed to
            // getSubmitResult.
            Date yestody = new Date(System.currentTimeMillis() - 172800000);
            String day = fst.format(yestody);
            String submit_result = submitDbHandler.getSubmitResult(record, day);
            if (submit_result == null) {
                logger.info("processAgainSend:" + record.toString() + ",not in db");
                return 3;
            }
            String[] ss = submit_result.split(",");
            if (ss == null || ss.length < 5) {
                return returnNum;
            }
            String result = (String) record.get("RESULT");
            String channelId = (String) record.get("CHANNELID");
            String callmdn = (String) record.get("CALLMDN");
            String msgId = (String) record.get("MESSAGEID");

            String submitId = ss[0];
            String res_result = ss[1];
            String oldChannelId = ss[2];
            String countrycode = ss[3];
            String send_time = ss[4];

            // Both counts run before the comparison, so they are adjusted even when the result is
            // unchanged.
            smsSpChannelSummary(record);
            repairSmsChannelCountrySummary(record, countrycode, oldChannelId,res_result);
            if ("0".equals(result)) {
                // New success over a stored failure: the row is set to 0 and task totals move from
                // sf to ss.
                if (!result.equals(res_result) && !"0".equals(res_result)) {

                    String desc = (String) record.get("DESC");
                    submitDbHandler.updateSubmitResult(submitId, "0", desc, channelId, callmdn, msgId);
                    repairSmsSendTaskSummary(record);
                    logger.info("repairSmsSendTaskSummary:" + record.toString() + ",db_result:" + submit_result);
                    returnNum = 1;
                    return returnNum;
                } else {

                    // Both results 0: the row is still rewritten with the new DESC, channel,
                    // CALLMDN and MESSAGEID, and code 2 is returned.
                    String desc = (String) record.get("DESC");
                    submitDbHandler.updateSubmitResult(submitId, "0", desc, channelId, callmdn, msgId);
                    returnNum = 2;
                    return returnNum;

                }
            } else {
                // A new failure that differs from the stored result updates the row; task totals
                // move from ss to sf only when the stored result was 0. An unchanged failure
                // returns 2 without any update.
                if (!result.equals(res_result)) {
                    String desc = (String) record.get("DESC");
                    submitDbHandler.updateSubmitResult(submitId, result, desc, channelId, callmdn, msgId);
                    if ("0".equals(res_result)) {
                        repairSmsSendTaskSummaryFail(record);
                        logger.info("repairSmsSendTaskSummaryFail:" + record.toString() + ",db_result:" + submit_result);

                    }
                    returnNum = 1;
                    return returnNum;
                } else {
                    returnNum = 2;
                    return returnNum;

                }
            }
        }
        return returnNum;
    }

    /**
     * Counts outcomes per SP, channel and send minute in inter_deley_sum_<bucket> under ss or sf,
     * SPID, CHANNELID and SEND_TIME's yyyyMMddHHmm. Runs for every non-duplicate line before the
     * store.
     */
    public static void smsSpChannelSubmitDelay(Map record){

        try {
            String spid = (String) record.get("SPID");
            String channelid = (String) record.get("CHANNELID");
        String taskid = (String)record.get("TASKID");
        String sendtime = (String)record.get("SEND_TIME");
        String result = (String)record.get("RESULT");
        long lsendtime = 0;

        String[] parsePatterns = {"yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss"};
        try {
            Date d = DateUtils.parseDate(sendtime, parsePatterns);
            lsendtime = d.getTime();
        }catch (NumberFormatException e){

            logger.error(record+"_"+e.getMessage(),e);
        }

        long pnow = (System.currentTimeMillis() / 1000) / (REDIS_SUMMARY_INTERVAL) * (REDIS_SUMMARY_INTERVAL);
        String report_result = "";
        if("0".equals(result)){
                report_result = "ss";
            }else{
                report_result = "sf";
            }
            String key = "inter_deley_sum_" + pnow;
            String delayAppendTime = fst1.format(lsendtime);
            StringBuffer sb1 = new StringBuffer();
            String spDayKey = sb1.append(report_result).append("_").append(spid).append("_").append(channelid).append("_").append(delayAppendTime).toString();
            JedisUtil.hset("inter_deley_sum_flag", String.valueOf(pnow), "0");
            JedisUtil.hincby(key, spDayKey, 1);
        }catch (Exception e){
            logger.warn("statSmsData error: "+record,e);
        }
}

    /**
     * The interval is ignored; the line goes through the single-argument path.
     */
    @Override
    public void parseMsg(String str, long interval) {
        parseMsg(str);
    }
}

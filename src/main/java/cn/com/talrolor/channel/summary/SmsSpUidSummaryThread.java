/*
 * Moves per-SP, per-UID counters from Redis time buckets into a summary table through
 * SmsSpUidSummaryDAO, and retries failed writes. run calls stat and then restat, then sleeps one
 * interval. For each bucket in the sp_uid_sum_flag hash that is old enough, stat reads
 * sp_uid_sum_<time> and turns every type_spId_statTime_uid counter into its own record. It inserts
 * or updates that record depending on checkRepeat, appends successes to a dated success file, and
 * pushes failures onto the sp_uid_sum_retry list. restat drains that list, re-queuing up to five
 * times before writing to a failure file and appending later successes to the success file.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.SmsSpUidSummaryDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsSpUidSummaryThread extends HookThread {
    private static Logger logger = LoggerFactory.getLogger(SmsSpUidSummaryThread.class);
    /**
     * Seconds between passes and the width of a time bucket used in the ripeness check.
     */
    private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
    /**
     * Retry list pushed with lpush and popped with rpop, giving oldest-first retries.
     */
    private static String RESTAT_MQ = "sp_uid_sum_retry";

    private static String spSum_fail_path = SystemMessage.getString("fail_path", "/data/flume/fail") + File.separator + "spsum";
    /**
     * The failure and success writers use the same spsum subdirectories and file prefixes as
     * SmsSpSummaryThread.
     */
    private FileIntervalWriter writer = new FileIntervalWriter(spSum_fail_path, "spsum_fail_");


    private static String spSum_succ_path = SystemMessage.getString("summary_path", "/data/sms/summary") + File.separator + "spsum";
    /**
     * Success file with a .txt suffix and a yyyyMMdd date pattern; both stat and restat append to
     * it here.
     */
    private FileIntervalWriter writer_succ = new FileIntervalWriter(spSum_succ_path, "spsum_succ_", ".txt", "yyyyMMdd");

    @Override
    public void run() {

        // stat has no stop check of its own, so a pass handles every ripe bucket before this loop
        // sees the stop flag.
        while (!stop) {
            try {
                stat();
                restat();

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Thread.sleep(REDIS_SUMMARY_INTERVAL * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        logger.info("SmsSpUidSummaryThread  is stop");
        down = true;

    }

    /*
     * sp_uid_sum_flag
     * 		member=时间
     * sp_uid_sum_xxxtime
     * 		member=ss_+spId_+ time_+uid
     * */
    private void stat() {
        try {
            logger.debug("execute job start===========");

            // Fields are bucket start times in epoch seconds; each bucket's counters are in the
            // hash sp_uid_sum_ plus that time.
            String key = "sp_uid_sum_flag";

            Map<String, String> map = JedisUtil.hgetAll(key);
            SmsSpUidSummaryDAO smsSpUidSummaryDAO = new SmsSpUidSummaryDAO();

            if (map != null && map.size() > 0) {
                logger.info(key + ",map size:" + map.size());

                Iterator<String> it = map.keySet().iterator();

                while (it.hasNext()) {
                    String pnow = it.next();
                    logger.info(pnow);

                    try {
                        // Non-numeric fields are deleted from the flag hash instead of being
                        // skipped on every pass.
                        Long.valueOf(pnow);
                    } catch (NumberFormatException e) {
                        JedisUtil.hdel(key, pnow);
                        continue;
                    }

                    long now = System.currentTimeMillis() / 1000;
                    // Suppose the interval is configured as 60 and now = 1000; the boundary is
                    // then 960. Bucket 930 is skipped (960 - 930 = 30 < 60) and bucket 900 is
                    // processed (difference 60).
                    long pnow_1 = (now / REDIS_SUMMARY_INTERVAL) * REDIS_SUMMARY_INTERVAL;
                    if ((pnow_1 - Integer.valueOf(pnow)) < REDIS_SUMMARY_INTERVAL) {
                        logger.info("now:" + pnow_1 + ",pnow" + pnow + ",duration less:" + REDIS_SUMMARY_INTERVAL);
                        continue;
                    }

                    String field = "sp_uid_sum_" + pnow;

                    Map<String, String> spSum_map_5min = JedisUtil.hgetAll(field);

                    if (spSum_map_5min != null && spSum_map_5min.size() > 0) {
                        logger.info(field + ",spSum_map size:" + spSum_map_5min.size());
                        Map<String, Map<String, Object>> stat_map = new HashMap<String, Map<String, Object>>();
                        String k;
                        String v;


                        Iterator<String> iter = spSum_map_5min.keySet().iterator();
                        while (iter.hasNext()) {
                            long start = System.currentTimeMillis();

                            k = iter.next();
                            v = spSum_map_5min.get(k);
                            logger.info("key:" + k + ",value:" + v);

                            // The split limit of 4 keeps underscores inside the UID. So
                            // ss_7_1200_ab_c gives type ss, SPID 7, STAT_TIME 1200 and UID ab_c.
                            // Keys with fewer than three parts are skipped.
                            String ss[] = k.split("_", 4);

                            if (ss != null && ss.length >= 3) {
                                String type = ss[0];
                                String spId = ss[1];
                                String stat_time = ss[2];
                                String uid = ss.length > 3 ? ss[3] : null;

                                Map<String, Object> record = new HashMap<String, Object>();
                                record.put("SPID", spId);
                                record.put("STAT_TIME", stat_time);

                                // A key without a UID part (ss_7_1200) or with an empty one
                                // (ss_7_1200_) is stored under UID "0".
                                if (uid == null || "".equals(uid)) {
                                    record.put("UID", "0");
                                } else {
                                    record.put("UID", uid);
                                }

                                // 按类型将值放入对应字段
                                if ("ss".equals(type)) {
                                    record.put("SUCC", v);
                                } else if ("sf".equals(type)) {
                                    record.put("FAIL", v);
                                } else if ("as".equals(type)) {
                                    record.put("ARRIVE_SUCC", v);
                                } else if ("af".equals(type)) {
                                    record.put("ARRIVE_FAIL", v);
                                } else if ("total".equals(type)) {
                                    record.put("TOTAL", v);
                                } else if ("allnumber".equals(type)) {
                                    record.put("ALLNUMBER", v);
                                }
                                
                                // 1.查询唯一索引是否重复，重复——>更新  不重复——>插入新的
                                boolean b;
                                // A true result selects insert and a false one selects update;
                                // each counter key gets its own DAO round trip.
                                boolean repeat_b = smsSpUidSummaryDAO.checkRepeat(record);
                                logger.info("是否插入新的汇总数据：" + repeat_b);
                                if (repeat_b) {
                                    b = smsSpUidSummaryDAO.insert(record);
                                } else {
                                    b = smsSpUidSummaryDAO.update(record);
                                }

                                // The same JSON string goes to the retry list on failure or to the
                                // success file on success, so every processed counter ends up in
                                // one of the two.
                                String json = new JSONObject(record).toJSONString();

                                // 如果插入或者更新失败则将其放入到sp_uid_sum_retry
                                if (!b) {
                                    logger.info(json + " not update,put reUpdate mq");
                                    JedisUtil.lpush(RESTAT_MQ, json);
                                } else {
                                    writer_succ.writeRecord(json);
                                }
                                long duration = System.currentTimeMillis() - start;
                                logger.info(b + ":process line " + record + " (" + duration + "ms)");
                            }

                        }

                    }

                    // The bucket and its flag entry are removed after the loop, including when
                    // writes failed, since those records are already queued for retry.
                    JedisUtil.del(field);
                    JedisUtil.hdel(key, pnow);
                }

            }

        } catch (Exception e) {
            // Logged at error level with the stack trace; buckets not yet deleted stay in Redis
            // for the next pass.
            logger.error(e.getMessage(), e);
        }
        logger.debug("execute job end=============");

    }

    private void restat() {
        try {

            // The loop runs for the length read here, so records re-queued during this pass wait
            // for the next one.
            Long len = JedisUtil.llen(RESTAT_MQ);
            if (len != null && len > 0) {
                logger.info("restat size:" + len);
            } else {
                return;
            }

            SmsSpUidSummaryDAO smsSpUidSummaryDAO = new SmsSpUidSummaryDAO();
            boolean b;
            for (int i = 0; i < len; i++) {
                String json = JedisUtil.rpop(RESTAT_MQ);
                // The record parsed back from JSON carries SPID, STAT_TIME, UID, one counter field
                // and possibly retry, and takes the same insert or update path as in stat.
                JSONObject record = JSON.parseObject(json);
                boolean repeat_b = smsSpUidSummaryDAO.checkRepeat(record);
                if (repeat_b) {
                    b = smsSpUidSummaryDAO.insert(record);
                } else {
                    b = smsSpUidSummaryDAO.update(record);
                }
                if (!b) {
                    logger.info("record:" + record + " not update");
                    Integer retry = record.getInteger("retry");
                    if (retry == null) {
                        retry = 1;
                        record.put("retry", retry);
                    } else {
                        // Pre-increment makes the saved and compared retry equal. Counts 1 to 5
                        // return to the list, so a record reaches the failure file on its sixth
                        // failed retry.
                        record.put("retry", ++retry);
                    }
                    if (retry <= 5) {
                        JedisUtil.lpush(RESTAT_MQ, record.toJSONString());
                    } else {
                        logger.info(record.toJSONString());
                        String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
                        record.put("UUID", uuid);
                        writer.writeRecord(record.toJSONString());
                    }

                } else {
                    // The popped string is written as it was, so any retry count it carried stays
                    // in the success file.
                    writer_succ.writeRecord(json);
                }
            }
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
    }
}

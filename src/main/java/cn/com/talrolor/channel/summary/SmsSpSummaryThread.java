/*
 * Moves per-SP send and delivery counters from Redis time buckets into an SP summary table, one
 * insert or update per counter, and retries failures. run calls stat and then restat, then sleeps
 * one interval. stat reads bucket times from the sp_sum_flag hash, reads each ripe sp_sum_<time>
 * hash, and writes every type_spId_statTime counter through SmsSpSummaryDAO, choosing insert or
 * update by checkRepeat. Failed records go onto the sp_sum_retry list. restat drains that list,
 * re-queuing a record up to five times before writing it to a failure file, and appends records
 * that succeed there to a success file.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.SmsSpSummaryDAO;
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

public class SmsSpSummaryThread extends HookThread {
    private static Logger logger = LoggerFactory.getLogger(SmsSpSummaryThread.class);
    /**
     * Seconds between passes and the width of a time bucket; the same setting drives the sleep and
     * the ripeness check in stat.
     */
    private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
    /**
     * Retry list filled with lpush and drained from the other end with rpop, so the oldest
     * failures are retried first.
     */
    private static String RESTAT_MQ = "sp_sum_retry";

    private static String spSum_fail_path = SystemMessage.getString("fail_path", "/data/flume/fail") + File.separator + "spsum";
    /**
     * Failure file under fail_path/spsum for records that used up their retries; each line carries
     * a random UUID.
     */
    private FileIntervalWriter writer = new FileIntervalWriter(spSum_fail_path, "spsum_fail_");


    private static String spSum_succ_path = SystemMessage.getString("summary_path", "/data/sms/summary") + File.separator + "spsum";
    /**
     * Success file under summary_path/spsum with a .txt suffix and a yyyyMMdd date pattern; in
     * this class only restat writes to it.
     */
    private FileIntervalWriter writer_succ = new FileIntervalWriter(spSum_succ_path, "spsum_succ_", ".txt", "yyyyMMdd");

    @Override
    public void run() {

        // stop is checked between passes here and also after each bucket inside stat.
        while (!stop) {
            try {
                // 1.redis一段时间 会批量扔来 对应的SPID，提交统计数据
                stat();
                //2.提交统计失败的 数据，尝试 重新走统计
                restat();

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // With the default interval of 30 this sleeps 30,000 ms; an interrupt only
                // shortens the sleep.
                Thread.sleep(REDIS_SUMMARY_INTERVAL * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        logger.info("SmsSpSummaryThread  is stop");
        down = true;

    }

    /*
     * sp_sum_flag
     * 		member=时间
     * sp_sum_xxxtime
     * 		member=ss_+spId_+ time_
     * */
    private void stat() {
        try {
            logger.debug("execute job start===========");

            // Each field is a bucket start in epoch seconds, and the counters for it are kept in
            // the hash sp_sum_ plus that time.
            String key = "sp_sum_flag";

            Map<String, String> map = JedisUtil.hgetAll(key);
            // One DAO instance serves every bucket and counter in this pass; it is created even
            // when the flag hash is empty.
            SmsSpSummaryDAO smsSpSummaryDAO = new SmsSpSummaryDAO();

            if (map != null && map.size() > 0) {
                logger.info(key + ",map size:" + map.size());

                Iterator<String> it = map.keySet().iterator();

                while (it.hasNext()) {
                    String pnow = it.next();
                    logger.info(pnow);

                    try {
                        // A field that is not a number is removed from the flag hash so it is not
                        // examined again.
                        Long.valueOf(pnow);
                    } catch (NumberFormatException e) {
                        JedisUtil.hdel(key, pnow);
                        continue;
                    }

                    // With interval 30 and now = 1000 the boundary is 990. Buckets 990 and 970 are
                    // skipped (differences 0 and 20), while 960 is processed (difference 30).
                    long now = System.currentTimeMillis() / 1000;
                    // 当前时间按统计间隔取整, 秒级时间戳
                    long pnow_1 = (now / REDIS_SUMMARY_INTERVAL) * REDIS_SUMMARY_INTERVAL;
                    
                    // 如果取整后的时间减去 之前的时间小于 统计时间间隔 则进入下次循环
                    if((pnow_1 - Integer.valueOf(pnow)) <REDIS_SUMMARY_INTERVAL ) {
                        logger.info("now:"+pnow_1+",pnow"+pnow+",duration less:"+REDIS_SUMMARY_INTERVAL);
                        continue;
                    }

                    // 组装field
                    String field = "sp_sum_"+pnow;

                    Map<String, String> spSum_map_5min = JedisUtil.hgetAll(field);
                 // 之后对该时间段的统计信息进行处理
                    if(spSum_map_5min!=null && spSum_map_5min.size()>0) {
                        logger.info(field+",spSum_map size:"+spSum_map_5min.size());

                        String k;
                        String v;


                        Iterator<String> iter=spSum_map_5min.keySet().iterator();
                        while(iter.hasNext()) {
                            long start = System.currentTimeMillis();

                            k =iter.next();
                            v=spSum_map_5min.get(k);
                            logger.info("key:"+k+",value:"+v + ",pnow:" + pnow);

                            // Keys are split on every underscore and only the first three parts
                            // are used. For example, sf_7_1200 gives SPID 7, STAT_TIME 1200 and
                            // FAIL set to the value. Keys with fewer than three parts are skipped.
                            String ss[] = k.split("_");
                            if(ss!=null && ss.length>=3) {
                                String type=ss[0];
                                String spId=ss[1];
                                String stat_time=ss[2];
                                
                                // 后面都是入库,所以SPID和STAT_TIME都是一样的，只不过state不一样，这里进行分情况判断
                                Map<String,Object> record = new HashMap<String, Object>();
                                // Each counter key becomes its own record, so the ss and sf counts
                                // for the same SP and time reach the database in two separate DAO
                                // calls. An unknown type leaves a record with only SPID and
                                // STAT_TIME.
                                record.put("SPID", spId);
                                record.put("STAT_TIME", stat_time);

                                // 当是当前进来的是ss的时候，将v放入SUCC字段中，这样就能知道当前这条扫到的数据键是是ss_spid_time，值是具体多少
                                if("ss".equals(type)) {
                                    record.put("SUCC", v);
                                }else if("sf".equals(type)) {
                                    record.put("FAIL", v);
                                }else if("as".equals(type)) {
                                    record.put("ARRIVE_SUCC",v);
                                } else if ("af".equals(type)) {
                                    record.put("ARRIVE_FAIL", v);
                                } else if ("total".equals(type)) {
                                    record.put("TOTAL", v);
                                } else if ("allnumber".equals(type)) {
                                    record.put("ALLNUMBER", v);
                                }
                                
                                // 1.查询唯一索引是否重复，重复——>更新  不重复——>插入新的
                                // 这里主要是查询这个key对应的数据库中是否存在，上文中的SPID和STAT_TIME是这个key的组成部分，如果没有就需要新增，有就更新
                                // 当这里是false的时候说明需要更新
                                boolean b;
                                // A true result from checkRepeat leads to insert and a false one
                                // to update; the boolean from that call is the only success
                                // signal.
                                boolean repeat_b = smsSpSummaryDAO.checkRepeat(record);
                                if(repeat_b) {
                                    b=smsSpSummaryDAO.insert(record);
                                }else {
                                    b=smsSpSummaryDAO.update(record);
                                }

                                // The JSON is built for every record but queued only on failure.
                                // Successes in stat are not written to the success file, unlike in
                                // restat.
                                String json=new JSONObject(record).toJSONString();
                                // 如果插入或者更新失败则将其放入到sp_sum_retry
                                if(!b) {
                                    logger.info(json+" not update,put reUpdate mq");
                                    JedisUtil.lpush(RESTAT_MQ, json);
                                }
                                long duration = System.currentTimeMillis() - start;
                                logger.info(b+":process line "+record+" ("+duration+"ms)");
                            }

                        }

                    }

                    
                    // Deleting after the loop clears the bucket whether or not its writes
                    // succeeded, because failed records are already on the retry list.
                    JedisUtil.del(field);
                    JedisUtil.hdel(key, pnow);

                    // This stops after the current bucket has been fully processed and deleted, so
                    // a stop request does not wait for the remaining buckets.
                    if (stop) {
                        logger.info("stop process!");
                        break;
                    }
                }

            }

        } catch (Exception e) {
            // Only the message is logged, without a stack trace; buckets not yet deleted remain in
            // Redis for the next pass.
            logger.warn(e.getMessage());
        }
        logger.debug("execute job end=============");

    }

    private void restat() {
        try {

            // The length snapshot limits the loop, so records re-pushed during this pass are
            // retried in the next one.
            Long len = JedisUtil.llen(RESTAT_MQ);
            if (len != null && len > 0) {
                logger.info("restat size:" + len);
            } else {
                return;
            }

            SmsSpSummaryDAO smsSpSummaryDAO = new SmsSpSummaryDAO();
            boolean b;
            for (int i = 0; i < len; i++) {
                String json = JedisUtil.rpop(RESTAT_MQ);
                // The popped JSON becomes a record with SPID, STAT_TIME, one counter field and
                // possibly retry, and goes through the same checkRepeat then insert or update
                // choice as in stat.
                JSONObject record=JSON.parseObject(json);
                boolean repeat_b = smsSpSummaryDAO.checkRepeat(record);
                if (repeat_b) {
                    b = smsSpSummaryDAO.insert(record);
                } else {
                    b = smsSpSummaryDAO.update(record);
                }
                if (!b) {
                    logger.info("record:" + record + " not update");
                    // The first failure stores retry = 1. Later ones store the pre-incremented
                    // value, so the value compared is the value saved. Counts 1 to 5 are re-queued
                    // and the sixth failure is written to the failure file.
                    Integer retry = record.getInteger("retry");
                    if (retry == null) {
                        retry = 1;
                        record.put("retry", retry);
                    } else {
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
                    // The original popped string is written, so a record that succeeded after
                    // earlier failures keeps its retry count in the success file.
                    writer_succ.writeRecord(json);
                }
            }
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
    }
}

/*
 * Periodically folds per-task send counters that producers leave in Redis into the task table, and
 * retries the updates that fail. run calls stat and then restat, then sleeps one interval. stat
 * walks the time buckets listed in the web_send_task_summary_flag hash and groups each bucket's
 * counters by task ID. It calls SmsSendTaskDAO.updateTask once per task and pushes failed records
 * onto the web_send_task_summary_retry list. restat drains that list and re-queues failures with a
 * retry count until the count passes five, after which the record goes to a failure file.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.SmsSendTaskDAO;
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

public class SmsSendTaskSummaryThread extends HookThread {

    private static Logger logger = LoggerFactory.getLogger(SmsSendTaskSummaryThread.class);
    /**
     * Interval in seconds, used both as the sleep between passes and as the bucket width in stat;
     * the default of 30 gives a 30,000 ms sleep.
     */
    private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
    /**
     * Redis list of JSON records whose update failed. stat adds with lpush and restat takes with
     * rpop from the other end, so records come back oldest first.
     */
    private static String RESTAT_MQ = "web_send_task_summary_retry";

    private static String taskSum_fail_path = SystemMessage.getString("fail_path", "/data/flume/fail") + File.separator + "tasksum";

    /**
     * Receives records that failed more than five retries in restat, each tagged with a UUID,
     * under the tasksum subdirectory of the configured fail_path.
     */
    private FileIntervalWriter writer = new FileIntervalWriter(taskSum_fail_path, "tasksum_fail_");

    @Override
    public void run() {

        // The stop flag is read only between passes, so a pass that has started runs to its end
        // before the thread exits.
        while (!stop) {
            try {
                //1.redis一段时间 会批量扔来 对应的任务数据， 提交统计数据
                stat();
                //2.提交统计失败的 数据，尝试 重新走统计
                restat();

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The sleep comes after the work, so the first pass runs at once on start. An
            // interrupt only cuts the current sleep short, and the loop then rechecks stop.
            try {
                Thread.sleep(REDIS_SUMMARY_INTERVAL * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        logger.info("SmsSendTaskSummaryThread  is stop");
        // Set only after the loop has exited, once no more Redis or database work will be started.
        down = true;
    }

    /*
     * web_send_task_summary_flag
     * 		member=时间
     * web_ts_xxxtime
     * 		member=ss_+id
     * */
    private void stat(){
        try {

            // Each field of this hash is a bucket start time in epoch seconds; that bucket's
            // counters live in a separate hash named web_ts_ plus the same time.
            String key = "web_send_task_summary_flag";

            Map<String,String> map = JedisUtil.hgetAll(key);

            if(map!=null && map.size()>0) {
                logger.info(key+",map size:"+map.size());

                Iterator<String> it = map.keySet().iterator();


                while(it.hasNext()) {
                    String pnow = it.next();
                    logger.info(pnow);

                    // A non-numeric field could never be processed, so it is removed from the flag
                    // hash rather than being seen again on every pass.
                    try {
                        Long.valueOf(pnow);
                    }catch(NumberFormatException e) {
                        JedisUtil.hdel(key, pnow);
                        continue;
                    }

                    long now = System.currentTimeMillis()/1000;
                    // Rounds now down to the bucket boundary, and the check below reads a bucket
                    // only once it lies at least one interval before that boundary. With interval
                    // 30 and now = 1000 the boundary is 990: bucket 970 is skipped (990 - 970 = 20
                    // < 30) and bucket 960 is processed (difference 30).
                    long pnow_1 = (now/REDIS_SUMMARY_INTERVAL) * REDIS_SUMMARY_INTERVAL;
                    if((pnow_1 - Integer.valueOf(pnow)) <REDIS_SUMMARY_INTERVAL ) {
                        logger.info("now:"+pnow_1+",pnow"+pnow+",duration less:"+REDIS_SUMMARY_INTERVAL);
                        continue;
                    }

                    String field = "web_ts_"+pnow;

                    Map<String, String> sendtask_map=JedisUtil.hgetAll(field);

                    if(sendtask_map!=null && sendtask_map.size()>0) {
                        logger.info(field+",sendtask_map size:"+sendtask_map.size());
                        Map<String,Map<String,Object>> stat_map=new HashMap<String,Map<String,Object>>();
                        String k;
                        String v;


                        Iterator<String> iter=sendtask_map.keySet().iterator();
                        while(iter.hasNext()) {
                            k =iter.next();
                            v=sendtask_map.get(k);
                            logger.info("key:"+k+",value:"+v);
                            
                            // Counter keys have the form type_taskid, for example ss_42. Keys with
                            // fewer than two parts are ignored, and any parts after the task ID
                            // are dropped.
                            String ss[] = k.split("_");
                            if(ss!=null && ss.length>=2) {
                                String type=ss[0];
                                String taskid=ss[1];
                                // All counters of one task merge into a single record keyed by
                                // upper-cased type plus ID. So ss_42=10 and sf_42=2 become {ID=42,
                                // SS=10, SF=2} and lead to one update, not two.
                                Map<String,Object> sub_map=stat_map.get(taskid);
                                if(sub_map!=null){
                                    sub_map.put(type.toUpperCase(), v);
                                }else {
                                    sub_map = new HashMap<String, Object>();
                                    sub_map.put(type.toUpperCase(), v);
                                    sub_map.put("ID", taskid);
                                    stat_map.put(taskid, sub_map);
                                }
                            }

                        }

                        if(stat_map!=null && stat_map.size()>0) {
                            logger.info(field+",stat_map size:"+stat_map.size());
                            
                            SmsSendTaskDAO smsSendTaskDAO=new SmsSendTaskDAO();

                            Iterator<String> iter1=stat_map.keySet().iterator();
                            String taskid;
                            while(iter1.hasNext()) {
                                long start = System.currentTimeMillis();
                                taskid=iter1.next();
                                Map<String,Object> record=stat_map.get(taskid);
                                // A false result does not stop the loop: the record is queued as
                                // JSON for restat and the remaining tasks are still updated.
                                boolean b=smsSendTaskDAO.updateTask(record);

                                if(!b) {
                                    String json=new JSONObject(record).toJSONString();
                                    logger.info(json+" not update,put reUpdate mq");
                                    JedisUtil.lpush(RESTAT_MQ, json);
                                }
                                long duration = System.currentTimeMillis() - start;
                                logger.info(b+":process line "+record+" ("+duration+"ms)");
                            }
                        }
                    }

                    // The bucket hash and its flag entry are removed even when some updates
                    // failed, because those records already sit on the retry list. An empty or
                    // missing bucket hash is cleared the same way.
                    JedisUtil.del(field);
                    JedisUtil.hdel(key, pnow);
                    
                }
            }
            
        }catch(Exception e) {
            // An exception ends the whole pass with only a warning. Buckets not yet deleted stay
            // in Redis for the next pass.
            logger.warn(e.getMessage());
        }
    }

    private void restat() {
        try {

            // The length is read once, so this pass pops at most that many entries. Records
            // re-queued during the loop go back on the lpush end and wait for the next pass.
            Long len = JedisUtil.llen(RESTAT_MQ);
            if(len!=null && len>0) {
                logger.info("restat size:"+len);
            }else {
                return;
            }

            SmsSendTaskDAO smsSendTaskDAO=new SmsSendTaskDAO();
            boolean b;
            for(int i=0;i<len;i++) {
                String json = JedisUtil.rpop(RESTAT_MQ);
                if(json!=null) {
                    JSONObject record=JSON.parseObject(json);

                    b=smsSendTaskDAO.updateTask(record);
                    String taskId = (String) record.get("ID");

                    if(!b) {
                        logger.info("taskid:"+taskId+" not update");
                        // A record fresh from stat has no retry field and starts at 1. Failures
                        // with counts 1 to 5 are re-queued, so the sixth failed attempt here sends
                        // the record to the failure file.
                        Integer retry = record.getInteger("retry");
                        if(retry==null) {
                            retry=1;
                            record.put("retry", retry);
                        }else{
                            retry++;
                            record.put("retry", retry);
                        }
                        if(retry<=5) {
                            JedisUtil.lpush(RESTAT_MQ, record.toJSONString());
                        }else {
                            logger.info(record.toJSONString());

                            // The random UUID is stripped of dashes and lower-cased before it is
                            // attached to the record.
                            String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
                            record.put("UUID", uuid);
                            writer.writeRecord(record.toJSONString());
                        }

                    }

                }
            }
        }catch(Exception e) {
            logger.warn(e.getMessage(), e);
        }
    }

}

/*
 * Every REDIS_SUMMARY_INTERVAL seconds, turns per-task SMS counters held in Redis into summary
 * rows. The hash task_sum_flag lists time buckets as epoch-second fields. For each bucket whose
 * window has closed, stat splits every counter key of hash task_sum_<bucket> into a record for
 * SmsTaskSummaryDAO.insert, then deletes the bucket hash and its flag. Records whose insert
 * returns false are pushed as JSON onto the task_sum_retry list. restat drains that list in the
 * same loop right after stat, re-queuing failures with a growing retry count.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.SmsTaskSummaryDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsTaskSummaryThread  extends HookThread{
	private final static Logger logger = LoggerFactory.getLogger(SmsTaskSummaryThread.class);
	
	/**
	 * Default 30; used both as the width of a time bucket in stat and as the pause between passes
	 * in run.
	 */
	private final static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);//秒
	
	private static final String REDIS_MQ = "task_sum_retry";

	public SmsTaskSummaryThread() {
		super();
		logger.info("SmsTaskSummaryThread init");
	}

	@Override
	public void run() {
		logger.info("SmsTaskSummaryThread 启动任务维度汇总线程-----------------");
		// Loops until the inherited stop flag is set; down is set only after the loop exits, once
		// the last pass has finished.
		while(!stop){
			try{
		    	// stat runs before restat, so records that fail in this pass are already retried
		    	// within the same wake-up.
		    	this.stat();
		    	//重试失败的记录
		    	this.restat();
		    	
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		    try {
				// The interval is in seconds, so 30 gives a 30000 ms pause; an interrupt is only
				// printed and the loop goes on.
				Thread.sleep(REDIS_SUMMARY_INTERVAL*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		logger.info("SmsTaskSummaryThread  is stop");
		this.down = true;
	}
	
	private void stat(){
        try{
        	logger.info("execute SmsTaskSummary Thread start===========");
        	String key = "task_sum_flag";
            
        	Map<String,String> map = JedisUtil.hgetAll(key);
            SmsTaskSummaryDAO dao = new SmsTaskSummaryDAO();
            if (map != null && map.size() > 0) {
            	logger.info(key + ",map size:" + map.size());
                Iterator<String> it = map.keySet().iterator();
                while (it.hasNext()) {
                	String pnow = it.next();
                	try{
                		// A non-numeric field can never name a bucket, so it is removed from the
                		// flag hash rather than read again every pass.
                		Long.valueOf(pnow);//为了判断pnow为数字
                	}catch(NumberFormatException e){
                		JedisUtil.hdel(key, pnow);
                		continue;
                	}
                    // Rounds the current epoch second down to a bucket start: with interval 30 and
                    // now 1000015, 1000015/30 = 33333, and times 30 gives 999990. A bucket flagged
                    // 999990 gives a difference of 0 and is left for later; one flagged 999960
                    // gives 30 and is processed, so only buckets whose window has fully ended are
                    // read.
                    long pnow_1 = (System.currentTimeMillis() / 1000) / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
                    //设置延迟处理时间判断操作，当现在的时间值与保存的时间值之差小于汇总间隔时不进行后续处理
                    if (pnow_1 - Integer.valueOf(pnow)<REDIS_SUMMARY_INTERVAL) {
                        logger.info("now:" + pnow_1 + ",pnow" + pnow + ",duration less:" + REDIS_SUMMARY_INTERVAL);
                        continue;
                    }
                    String field = "task_sum_" + pnow;
                    //字段格式: 类型_taskId_channelId_otype_province_statTime
                    Map<String, String> spSum_map = JedisUtil.hgetAll(field);
                    if (spSum_map != null && spSum_map.size() > 0) {
                        logger.info(field + ",task_summary_map size:" + spSum_map.size());
                        Iterator<String> iter = spSum_map.keySet().iterator();
                        while (iter.hasNext()) {
                        	long start = System.currentTimeMillis();
                        	String k = iter.next();
                            String v = spSum_map.get(k);
                            logger.info("key:" + k + ",value:" + v);
                        	// Keys with fewer than six parts are skipped without an insert, yet
                        	// they still vanish when the bucket hash is deleted below.
                        	String[] ss = k.split("_");
                        	if(ss.length>=6){
                        		Map<String, String> record = new HashMap<String, String>();
                        		record.put("taskId",ss[1]);
                        		record.put("channelId",ss[2]);
                        		record.put("otype",ss[3]);
                        		record.put("province",ss[4]);
                        		record.put("stat_time",ss[5]);
                        		
                        		// The first part picks the column that receives the counter; a key
                        		// with any other prefix still inserts a record that carries only
                        		// the five key columns.
                        		if("tss".equals(ss[0])){
                        			record.put("succ", v);
                        		}else if("tsf".equals(ss[0])){
                        			record.put("fail", v);
                        		}else if("tas".equals(ss[0])){
                        			record.put("arrive_succ", v);
                        		}else if("taf".equals(ss[0])){
                        			record.put("arrive_fail", v);
                        		}
                        		
                        		// One DAO instance serves the whole pass; a false result keeps the
                        		// record for restat instead of losing it.
                        		boolean isSuccess = dao.insert(record);
                        		logger.info("taskId:"+ss[1]+",执行插入操作,result:" + isSuccess);       
                        		if(!isSuccess){
                        			String json = JSONObject.toJSONString(record);
                        			logger.info(json + " not update,put reUpdate mq");
                        			JedisUtil.lpush(REDIS_MQ, json);
                        		}
                        		long duration = (System.currentTimeMillis() - start);
                                logger.info(isSuccess + ":process line " + record + " (" + duration + "ms)");
                        	}
                        }
                    }
                    // The bucket hash and its flag are removed only after every key has been
                    // handled; an exception before this point leaves the flag, so the whole bucket
                    // is read again on a later pass.
                    JedisUtil.del(field);
                    JedisUtil.hdel(key, pnow);
                }
            }
        } catch (Exception e) {
            logger.warn("exception:" + e.getMessage(),e);
        }
        logger.debug("execute job end=============");
	}
	
	/**
	 * 重试插入失败的记录
	 */
	private void restat(){
		try {
			// The length is read once, so a pass pops at most that many entries; records pushed
			// back with lpush land at the head while rpop takes from the tail, so they wait for
			// the next pass.
			Long len = JedisUtil.llen(REDIS_MQ);
			if(len!=null && len>0){
				logger.info("restat size:"+ len);
				SmsTaskSummaryDAO dao = new SmsTaskSummaryDAO();
				for(int i=0;i<len;i++){
					String json = JedisUtil.rpop(REDIS_MQ);
					Map<String,String> record = JSONObject.parseObject(json, new TypeReference<Map<String,String>>(){});
					boolean isSuccess = dao.insert(record);
					if(!isSuccess){
						logger.info("record:" + record + " not update");
						String retryVal = record.get("retry");						
                		// Trace for one record: a missing retry field counts as 0 and is stored as
                		// 1, and later failures store 2, 3 up to 6, all re-queued while the value
                		// read is at most 5. When the value read is 6, the record is stored as 7
                		// but not pushed, so it is dropped after seven failed retries.
                		int retry = StringUtils.isNotEmpty(retryVal) ? Integer.parseInt(retryVal) : 0;
                		if(retry == 0){
                			record.put("retry", "1");
                		}else{
                			record.put("retry", String.valueOf(retry + 1));
                		}
                		if(retry <= 5){
                			JedisUtil.lpush(REDIS_MQ, JSONObject.toJSONString(record));//放回队列
                		}
					}
				}
			}
		} catch (Exception e) {
			// Any exception, such as an unparsable entry, ends this pass's drain; the entries not
			// yet popped stay on the list for the next pass.
			logger.warn("task summary retry exception:" + e.getMessage());
		}
		
	}

}

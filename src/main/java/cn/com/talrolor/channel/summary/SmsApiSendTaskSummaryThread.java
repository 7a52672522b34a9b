/*
 * Loops until stop is set, running a summary pass and a retry pass every REDIS_SUMMARY_INTERVAL
 * seconds and setting down when the loop ends. stat reads the flag hash send_task_summary_flag,
 * whose field names are period start times in seconds. It handles only periods at least one
 * interval old, reading hash ts_<period> and grouping its fields named <type>_<taskid> into one
 * record per task. Each record goes to update_api_task through SendToMQHandler when mq_type is
 * "rocket", otherwise onto a Redis list. Records that fail to send are pushed to the
 * send_task_summary_retry list, which restat drains in the same cycle.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.SendToMQHandler;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SnowflakeIdWorker;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsApiSendTaskSummaryThread extends HookThread {

	private static Logger logger = LoggerFactory.getLogger(SmsApiSendTaskSummaryThread.class);
	
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
	
	private static String RESTAT_MQ = "send_task_summary_retry";
	
	private static String mq_type = SystemMessage.getString("mq_type");

	/**
	 * Created only when mq_type is "rocket", and every use sits behind the same check.
	 */
	private static SendToMQHandler sendToMQHandler = null;
	
	private static SnowflakeIdWorker snowflakeIdWorker;
	
	
	private static Integer workerId = SystemMessage.getInteger("workerId", 0);
	
	private static Integer datacenterId = SystemMessage.getInteger("datacenterId", 0);
	
	static {
		// Each summary record gets a fresh id from this worker as its UUID field.
		snowflakeIdWorker = SnowflakeIdWorker.getInstance(workerId,datacenterId);
		if("rocket".equals(mq_type)){
			sendToMQHandler = SendToMQHandler.getInstance();
		}
	}
	
	
	@Override
	public void run() {
		while (!stop) {
			try {
				stat();
				restat();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// The sleep follows every pass, including failed ones; an interrupt is printed and
				// the loop goes on to check stop again.
				Thread.sleep(REDIS_SUMMARY_INTERVAL * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		logger.info("SmsSendTaskSummaryThread  is stop");
		down = true;
	}
	
	
	private void stat(){
		try {
			logger.debug("execute job start===========");
			String key = "send_task_summary_flag";
			Map<String, String> map = JedisUtil.hgetAll(key);
			if (map != null && map.size() > 0) {
				logger.info(key + ",map size:" + map.size());
				Iterator<String> it = map.keySet().iterator();
				while (it.hasNext()) {
					String pnow = it.next();
					logger.info(pnow);
					try{
						// Non-numeric flag fields are removed so they are not retried on every
						// pass.
						Long.valueOf(pnow);
					}catch(NumberFormatException e){
						JedisUtil.hdel(key, new String[] { pnow });
						continue;
					}
					// Rounds now down to the start of the current interval. Example with interval
					// 30: at 1000 s, pnow_ is 990. A flag of 975 (15 apart) is skipped, while a
					// flag of 960 (30 apart) is processed.
					long pnow_ = (System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL) * REDIS_SUMMARY_INTERVAL;
					if((pnow_ - Integer.valueOf(pnow)) < REDIS_SUMMARY_INTERVAL){
						logger.info("now:" + pnow_ + ",pnow" + pnow + ",duration less:" + REDIS_SUMMARY_INTERVAL);
						continue;
					}
					String field = "ts_" + pnow;
					Map<String, String> sendtask_map = JedisUtil.hgetAll(field);
					if (sendtask_map != null && sendtask_map.size() > 0) {
						logger.info(field + ",sendtask_map size:" + sendtask_map.size());
						Map<String, Map<String, Object>> stat_map = new HashMap<String, Map<String, Object>>();
						Iterator<String> iter = sendtask_map.keySet().iterator();
						while (iter.hasNext()) {
							String k = iter.next();
							String v = sendtask_map.get(k);
							if(logger.isDebugEnabled()){
								logger.debug("key:" + k + ",value:" + v);
							}
							// Example: key "succ_123" gives type succ and task 123. The value is
							// stored under SUCC in task 123's map, and ID is set to 123. Keys
							// without an underscore are skipped, and parts after the second are
							// ignored.
							String[] ss = k.split("_");
							if (ss == null || ss.length < 2) {
								continue;
							}
							String type = ss[0];
							String taskid = ss[1];
							Map<String, Object> sub_map = stat_map.get(taskid);
							if (sub_map != null) {
								sub_map.put(type.toUpperCase(), v);
								continue;
							}
							sub_map = new HashMap<String, Object>();
							sub_map.put(type.toUpperCase(), v);
							sub_map.put("ID", taskid);
							stat_map.put(taskid, sub_map);
						}
						if(stat_map != null && stat_map.size() > 0){
							logger.info(field + ",stat_map size:" + stat_map.size());
							Iterator<String> iter_ = stat_map.keySet().iterator();
							while (iter_.hasNext()) {
								long start = System.currentTimeMillis();
								String taskid = iter_.next();
								boolean b = false;
								Map<String, Object> record = stat_map.get(taskid);
								long snowId = snowflakeIdWorker.nextId();
								record.put("UUID", String.valueOf(snowId));
								if("rocket".equals(mq_type)){
									b = sendToMQHandler.send(JSON.toJSONString(record), "update_api_task", "st");
								}else{
									// The Redis path always counts as success, so only the handler
									// path can send a record to the retry list.
									long len = JedisUtil.lpush(0, "update_api_task", new String[]{JSON.toJSONString(record)});
									if(logger.isDebugEnabled()){
										logger.info("len:" + len + ",topic:update_api_task");
									}
									b = true;
								}
								if (!b) {
									JSONObject jsonobj = new JSONObject(record);
									logger.info(jsonobj.toJSONString() + " not update,put reUpdate mq");
									// A record fresh from the summary has no retry field, so its
									// first failure sets retry to 1.
									Integer retry = jsonobj.getInteger("retry");
									if(retry == null){
										jsonobj.put("retry", 1);
									}else{
										jsonobj.put("retry", retry + 1);
									}
									if(jsonobj.getInteger("retry") <= 5){//大于5次后丢弃
										JedisUtil.lpush(RESTAT_MQ, new String []{jsonobj.toJSONString()});
										long duration = System.currentTimeMillis() - start;
										logger.info(b + ":process line " + record + " (" + duration + "ms)");
									}else{
										logger.info(jsonobj.toJSONString());
									}
								}
							}
						}
					}
					// The period hash and its flag are removed even if some sends failed, since
					// those records already sit in the retry list.
					JedisUtil.del(new String [] {field});
					JedisUtil.hdel(key, new String[] { pnow });
				}
			}

		}catch(Exception e){
			// Any exception ends the whole pass; unprocessed flags stay in the hash for the next
			// cycle.
			logger.warn(e.getMessage());
			//如果有异常，不处理
		}
		logger.debug("execute job end=============");
	}
	
	private void restat(){
		try{
			Long len = JedisUtil.llen(RESTAT_MQ);
			if(len != null && len > 0){
				logger.info("restat size:" + len);
				// Pops exactly the length counted at the start. Re-queued records go onto the left
				// end while pops take from the right, so records failing again here wait for the
				// next cycle.
				for(int i = 0; i < len; i++){
					String json = JedisUtil.rpop(RESTAT_MQ);
					Map<String, Object> record = (Map<String, Object>) JSON.parseObject(json);
					boolean b = false;
					if("rocket".equals(mq_type)){
						b = sendToMQHandler.send(JSON.toJSONString(record), "update_api_task", "st");
					}else{
						long lenth = JedisUtil.lpush(0, "update_api_task", new String[]{JSON.toJSONString(record)});
						logger.info("len:" + lenth + ",topic:update_api_task");
						b = true;
					}
					// The task id is used only for the failure log.
					String taskId = (String) record.get("ID");
					if (!b) {
						logger.info("taskid:" + taskId + " not update");
						// Re-queued with the retry count raised; dropped after 5 tries.
						JSONObject jsonobj = new JSONObject(record);
						Integer retry = jsonobj.getInteger("retry");
						jsonobj.put("retry", retry == null ? 1 : retry + 1);
						if(jsonobj.getInteger("retry") <= 5){//大于5次后丢弃
							JedisUtil.lpush(RESTAT_MQ, new String [] {jsonobj.toJSONString()});
						}else{
							logger.info(jsonobj.toJSONString());
						}
					}
				}
			}
		}catch(Exception e){
			logger.warn(e.getMessage());
			//如果有异常，不处理
		}
	}

}

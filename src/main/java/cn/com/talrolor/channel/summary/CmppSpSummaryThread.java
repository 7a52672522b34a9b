/*
 * Every CMPP_PUSH_SUMMARY_INTERVAL seconds, flushes per-SP CMPP report counters from Redis into
 * the database through CmppSpSummaryDAO, then retries earlier failed writes. The hash
 * crpt_sum_flag lists time slots. For each finished slot, the hash crpt_<slot> holds counters
 * keyed type_spId_statTime, and each counter becomes one insert or update. Failed writes go to the
 * Redis list cmpp_sum_retry, which restat drains with a retry count; records that keep failing end
 * up in a fail file, and each successful write is appended to the success file.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.CmppSpSummaryDAO;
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

/*
 * CMPP渠道回执汇总类
 * 汇总所有通道的回执信息并写入到DB中
 */
public class CmppSpSummaryThread extends HookThread{

	private static Logger logger = LoggerFactory.getLogger(CmppSpSummaryThread.class);
	
	//CMPP渠道推送SP信息汇总的时间间隔
	private static Integer CMPP_PUSH_SUMMARY_INTERVAL = SystemMessage.getInteger("cmpp.push.summary.interval", 60);
	
	//入库异常时的再处理队列
	private static String RESTAT_MQ = "cmpp_sum_retry";
	
	//入库最终失败
	private static String spSum_fail_path=SystemMessage.getString("fail_path","/data/flume/fail")+File.separator+"cmppsum";
	/**
	 * Receives the records that restat gives up on, each tagged with a UUID.
	 */
	private FileIntervalWriter writer = new FileIntervalWriter(spSum_fail_path, "cmppsum_fail_");
	private static String spSum_succ_path=SystemMessage.getString("summary_path","/data/sms/summary")+File.separator+"cmppsum";
	private FileIntervalWriter writer_succ = new FileIntervalWriter(spSum_succ_path, "cmppsum_succ_",".txt","yyyyMMdd");
	
	@Override
	public void run() {
		 while (!stop) {
			 try{
				 //执行统计
				 stat();
				 //执行再统计
				 restat();
				} catch(Exception e){
					 e.printStackTrace();
				 }
			 try {
	                Thread.sleep(CMPP_PUSH_SUMMARY_INTERVAL * 1000);
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
			
		 }
        logger.info("CmppSpSummaryThread  is stop");
        down = true;
	}
	
	private void stat(){
		try{
			logger.debug("execute job start===========");
			// The field names in this hash are slot start times, in seconds.
			String key = "crpt_sum_flag";
			Map<String, String> map = JedisUtil.hgetAll(key);
			
			CmppSpSummaryDAO cmppSpSummaryDAO = new CmppSpSummaryDAO();
			
			if(map!=null&&map.size()>0){
				logger.info(key +",map size:"+ map.size());
				Iterator<String> it = map.keySet().iterator();
				while(it.hasNext()){
					String pnow = it.next();
					logger.info(pnow);
					
					//过滤掉不符合要求的key，防止组装后出现后导致脏数据一直在这里走
					try{
						// Non-numeric fields are removed so they aren't revisited on every pass.
						Long.valueOf(pnow);
					}catch(NumberFormatException ne){
						JedisUtil.hdel(key, pnow);
						continue;
					}
					//比较当前时间减去key值对应的时间，如果小于配置的时间间隔则继续累计
					long pnow_1 = System.currentTimeMillis()/1000/CMPP_PUSH_SUMMARY_INTERVAL*CMPP_PUSH_SUMMARY_INTERVAL;
					if((pnow_1- Integer.valueOf(pnow))<CMPP_PUSH_SUMMARY_INTERVAL){
						logger.info("now:"+pnow_1+",pnow"+pnow+",duration less:"+CMPP_PUSH_SUMMARY_INTERVAL);
						continue;
					}
					
					String field = "crpt_"+pnow;
					Map<String, String> spSum_map = JedisUtil.hgetAll(field);
					if(spSum_map!=null&&spSum_map.size()>0){
						logger.info(field+",cmppSum_map size:"+ spSum_map.size());
						Iterator<String> iter = spSum_map.keySet().iterator();
						while(iter.hasNext()){
							long start = System.currentTimeMillis();
							String k = iter.next();
							String v = spSum_map.get(k);
							logger.info("key:"+k+",value:"+v);
							// A key such as rs_SP1_T1 gives type rs, SPID SP1 and STAT_TIME T1;
							// parts after the third are ignored, and keys with fewer than three
							// parts are skipped.
							String[] ss = k.split("_");
							if(ss!=null&&ss.length>=3){
								String type = ss[0];
								String spId = ss[1];
								String stat_time = ss[2];
								
								Map  record = new HashMap();
								record.put("SPID", spId);
								record.put("STAT_TIME", stat_time);
								// The types rs, rf, rps and rpf fill SUCCNUM, FAILNUM, RESPSUCC
								// and RESPFAIL; any other type yields a record with only SPID and
								// STAT_TIME.
								if("rs".equals(type)){
									record.put("SUCCNUM", v);
								}else if("rf".equals(type)){
									record.put("FAILNUM", v);
								}else if("rps".equals(type)){
									record.put("RESPSUCC", v);
								}else if("rpf".equals(type)){
									record.put("RESPFAIL", v);
								}
								
								boolean repeat_b = cmppSpSummaryDAO.checkRepeat(record);
								
								boolean b = true;
								// Inserts when checkRepeat returns true and updates otherwise.
								if(repeat_b){
									b = cmppSpSummaryDAO.insert(record);
								}else{
									b = cmppSpSummaryDAO.update(record);
								}
								
								String json = new JSONObject(record).toJSONString();
								if(!b){
									//入库失败，塞入队列进行再入库操作
									logger.info(json+" not update,put reUpdate mq");
									// Queued with no retry field, so restat treats it as a first
									// retry.
									JedisUtil.lpush(RESTAT_MQ, json);
								}else{
									writer_succ.writeRecord(json);
								}
								long duration = System.currentTimeMillis() - start;
								logger.info(b+":process line " +record+ " (" + duration + "ms)");
							}
						 }
						}
					
					// Both keys are removed after every counter in the slot has been handled,
					// failed ones included, since those now sit in the retry queue. An exception
					// before this point leaves both keys in place, so the slot is processed again
					// on the next pass.
					JedisUtil.del(field);
					JedisUtil.hdel(key, pnow);
					
				 }
			}
			
		}catch (Exception e) {
			logger.warn(e.getMessage());
		}
		logger.debug("execute job end=============");
		
	
	}
	
	private void restat(){
		 try {
			 	// A snapshot of the length: only this many entries are popped, so records
			 	// re-pushed during this pass wait for the next one.
			 	Long len = JedisUtil.llen(RESTAT_MQ);
			 	if(len!=null&&len>0){
			 		logger.info("restat size:"+len);
			 		CmppSpSummaryDAO cmppSpSummaryDAO = new CmppSpSummaryDAO();
			 		for(int i = 0;i<len;i++){
			 			String json = JedisUtil.rpop(RESTAT_MQ);
			 			JSONObject record = JSON.parseObject(json);
			 			
			 			boolean repeat_b = cmppSpSummaryDAO.checkRepeat(record);
						
						boolean b = true;
						if(repeat_b){
							b = cmppSpSummaryDAO.insert(record);
						}else{
							b = cmppSpSummaryDAO.update(record);
						}
						
						if(!b){
							logger.info("record:"+record+" not update");
							Integer retry = record.getInteger("retry");
							// Successive failures set retry to 1, 2, and so on up to 7. The record
							// is re-queued while the old value is null or at most 5, so it is
							// re-queued six times, and the seventh failure writes it to the fail
							// file.
							if(retry==null){
								record.put("retry", 1);
							}else{
								record.put("retry", retry+1);
							}
							if(retry==null||retry<=5){
								JedisUtil.lpush(RESTAT_MQ, record.toJSONString());
							}else{
								logger.info(record.toJSONString());
								String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
								record.put("UUID", uuid);
								writer.writeRecord(record.toJSONString());
							}
							
						}else{
							// A success writes the popped JSON, which carries any retry count the
							// record had.
							writer_succ.writeRecord(json);
						}
			 		}
			 	}
			 } catch(Exception e){
				 logger.warn(e.getMessage());
			 }
	}
}

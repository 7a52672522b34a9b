/*
 * Moves per-province MMS counters from Redis into the database every REDIS_SUMMARY_INTERVAL
 * seconds. stat reads the hash provc_mms_sum_flag, whose fields are time buckets in epoch seconds.
 * For each bucket that is old enough, it turns every field of provc_mms_sum_<bucket> into one
 * record and writes it through MmsProvinceSummaryDAO. Records that were written go to the success
 * file, and failed ones go onto the Redis list RESTAT_MQ. restat then drains that list and gives
 * each record a few more tries before it goes to the failure file.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.MmsProvinceSummaryDAO;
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

public class MmsProvinceSummaryThread extends HookThread {
	
	private static Logger logger = LoggerFactory.getLogger(MmsProvinceSummaryThread.class);
	
	/**
	 * Serves both as the sleep between passes and as the width of a time bucket.
	 */
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);//单位为秒
	
	/**
	 * Filled by stat with lpush and read by restat with rpop, so retries come out in the order
	 * they failed.
	 */
	private static String RESTAT_MQ = "provc_mms_sum_retry";
	
	private static String provinceSum_fail_path = SystemMessage.getString("fail_path","/data/flume/fail")+File.separator+"provincemmssum";
	private FileIntervalWriter writer = new FileIntervalWriter(provinceSum_fail_path, "provincemmssum_fail_");
	
	
	private static String provinceSum_succ_path = SystemMessage.getString("summary_path","/data/sms/mms_summary")+File.separator+"provincemmssum";
	private FileIntervalWriter writer_succ = new FileIntervalWriter(provinceSum_succ_path, "provincemmssum_succ_",".txt","yyyyMMdd");
	
	public void run() {
		while (!stop) {
			try {
				stat();
				restat();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				Thread.sleep(REDIS_SUMMARY_INTERVAL*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		logger.info("SmsProvinceSummaryThread  is stop");
		// Set only after the loop exits, which signals through the inherited flag that no pass is
		// still running.
		down = true;
	}
	
	private void stat(){
		try{
			String key = "provc_mms_sum_flag";
			
			Map<String,String> map = JedisUtil.hgetAll(key);
			//省网关统计入库
			MmsProvinceSummaryDAO mmsSpSummaryDAO = new MmsProvinceSummaryDAO();
			if(map != null && map.size() > 0){
				logger.info(key+",map size:"+map.size());
				
				Iterator it = map.keySet().iterator();
				while(it.hasNext()){
					String pnow = (String) it.next();
					logger.info(pnow);
					
					try{
						// Non-numeric bucket names are removed from the flag hash so they are not
						// seen again.
						Long.valueOf(pnow);
					}catch(NumberFormatException e){
						JedisUtil.hdel(key, pnow);
						continue;
					}
					
					// Current time floored to a bucket boundary. Example with interval 30 at 95 s:
					// 95/30*30 = 90, so bucket "60" (gap 30) is processed and bucket "90" (gap 0)
					// is skipped until the next bucket starts.
					long pnow_1 = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
					
					if(pnow_1 - Integer.valueOf(pnow)<REDIS_SUMMARY_INTERVAL){
						logger.info("now:"+pnow_1+",pnow"+pnow+",duration less:"+REDIS_SUMMARY_INTERVAL);
						continue;
					}
					
					String field = "provc_mms_sum_"+pnow;
					Map<String,String> spSum_map = JedisUtil.hgetAll(field);
					if(spSum_map != null && spSum_map.size() > 0){
						logger.info(field+",spProvince_map size:"+spSum_map.size());
						Iterator iter = spSum_map.keySet().iterator();
						while(iter.hasNext()){
							long start = System.currentTimeMillis();
							String k = (String) iter.next();
							String v = spSum_map.get(k);
							logger.info("key:"+k+",value:"+v);
							
							// Expected field layout is
							// type_spId_channelid_otype_province_statTime; parts past the sixth
							// are ignored, and fields with fewer parts are skipped but still
							// dropped with the hash below.
							String[] ss = k.split("_");
							if(ss != null && ss.length >= 6){
								String type = ss[0];
								String spId = ss[1];
								String channelid = ss[2];
								String otype = ss[3];
								String province = ss[4];
								String stat_time = ss[5];
								
								
								Map record = new HashMap();
								record.put("SPID", spId);
								record.put("CHANNELID", channelid);
								record.put("OTYPE", otype);
								record.put("PROVINCE", province);
								record.put("STAT_TIME", stat_time);
								
								// An unrecognised type leaves the record with no count column, but
								// it is still written.
								if("ss".equals(type)){
									record.put("SUCC", v);
								}else if ("sf".equals(type)){
									record.put("FAIL", v);
								}else if ("as".equals(type)){
									record.put("ARRIVE_SUCC", v);
								}else if ("af".equals(type)){
									record.put("ARRIVE_FAIL", v);
								}
								// A true result from checkRepeat leads to insert and false leads
								// to update; both return false on failure.
								boolean repeat_b = mmsSpSummaryDAO.checkRepeat(record);
								boolean b = true;
								if(repeat_b){
									b = mmsSpSummaryDAO.insert(record);
								}else{
									b = mmsSpSummaryDAO.update(record);
								}
								String json = new JSONObject(record).toJSONString();
								if(!b){
									logger.info(json+" not update,put reUpdate mq");
									JedisUtil.lpush(RESTAT_MQ, json);
								}else{
									writer_succ.writeRecord(json);
								}
								long duration = System.currentTimeMillis() - start;
								logger.info(b+":process line "+record+" ("+duration+"ms)");
								
							}
						}
					}
					// Runs even when some records failed, because those are already on the retry
					// list. An exception earlier in this bucket skips both deletions, so the whole
					// bucket is read again on the next pass.
					JedisUtil.del(field);
					JedisUtil.hdel(key, pnow);
				}
			}
		}catch(Exception e){
			logger.warn(e.getMessage());
		}
	}
	
	private void restat(){
		try {
			// The length is read once, so records pushed back during this loop sit at the head of
			// the list and wait for the next pass.
			Long len = JedisUtil.llen(RESTAT_MQ);
			if(len != null && len > 0){
				logger.info("restat size:"+len);
				
				MmsProvinceSummaryDAO mmsSpSummaryDAO = new MmsProvinceSummaryDAO();
				for(int i=0;i<len;i++){
					String json = JedisUtil.rpop(RESTAT_MQ);
					JSONObject record = JSON.parseObject(json);
					
					boolean repeat_b = mmsSpSummaryDAO.checkRepeat(record);
					boolean b = true;
					if(repeat_b){
						b = mmsSpSummaryDAO.insert(record);
					}else{
						b = mmsSpSummaryDAO.update(record);
					}
					
					if(!b){
						logger.info("record:"+record+" not update");
						Integer retry = record.getInteger("retry");
						if(retry == null){
							record.put("retry", 1);
						}else{
							
							record.put("retry", retry+1);
						}
						
						// Counting from the first restat failure, retry goes 1 to 6 while being
						// re-queued. The failure that sees retry 6 sets it to 7 and writes the
						// record to the failure file, so there are seven restat attempts in total.
						if(retry == null || retry <= 5){
							JedisUtil.lpush(RESTAT_MQ, record.toJSONString());
						}else{
							logger.info(record.toJSONString());
							
							// A lowercase 32-character hex id is added to each record written to
							// the failure file.
							String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();//生成UUID
							record.put("UUID", uuid);
							writer.writeRecord(record.toJSONString());
						}
						
					}else{
						// The string written here is the one popped from the list, so it keeps any
						// retry count from earlier passes.
						writer_succ.writeRecord(json);
					}
				}
				
			}
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
	}

}

/*
 * Returns delayed MMS fees in two stages on a fixed cycle. stat reads a flag hash of per-second
 * bucket timestamps. For each bucket at least one interval old, it turns every spId or spId_userid
 * entry into a record with its count and the bucket's yyyyMMdd date, and writes it through
 * MmsSpReturnFeeDelayDAO. Records whose write returns false go onto the Redis list
 * delay_rfee_mms_retry. restat drains that list right after stat in the same cycle, re-queues
 * records that fail again, and writes records that keep failing through a FileIntervalWriter.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.MmsSpReturnFeeDelayDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpMmsReturnFeeDelayThread extends HookThread{
	private static Logger logger = LoggerFactory.getLogger(SpMmsReturnFeeDelayThread.class);
	/**
	 * Cycle length in seconds, and also the bucket width used by the age check in stat.
	 */
	private static Integer REDIS_SUMMARY_INTERVAL=SystemMessage.getInteger("redis.summary.interval",30);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMdd");
	private static String RESTAT_MQ = "delay_rfee_mms_retry";
	private static String refee_fail_path = SystemMessage.getString("fail_path","/data/flume/fail")+File.separator+"delay_rfee_mms";
	/**
	 * Used only by restat, for records that have run out of retries.
	 */
	private FileIntervalWriter writer =new FileIntervalWriter(refee_fail_path, "delay_rfee_fail_");
	/**
	 * Runs stat and then restat, and sleeps REDIS_SUMMARY_INTERVAL seconds between cycles. An
	 * exception is printed and the loop goes on. Once stop is set, the loop ends and down is set
	 * to true.
	 */
	public void run(){
		while(!stop){
			try{
				stat();
				restat();
			}catch(Exception e){
				e.printStackTrace();
			}try {
				Thread.sleep(REDIS_SUMMARY_INTERVAL *1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		logger.info("SpMmsReturnFeeDelayThread  is stop");
		down=true;
	}
	private void stat(){
		try{
			logger.debug("execute job start===========");
			String key = "delay_sp_mms_return_fee_flag";
			Map<String,String> map = JedisUtil.hgetAll(key);
			MmsSpReturnFeeDelayDAO mmsSpReturnFeeDelayDAO = new MmsSpReturnFeeDelayDAO();
			if(map!=null&&map.size()>0){
				logger.info(key+",map size:"+map.size());
				Iterator<String> it = map.keySet().iterator();
				while(it.hasNext()){
					String pnow = it.next();
					try{
						// Parsed only to check it; a non-numeric field is deleted from the flag
						// hash so it is not read again.
						Long.valueOf(pnow);
					}catch(NumberFormatException e){
						JedisUtil.hdel(key,new String[]{pnow});
						continue;
					}
					// Current time in seconds, floored to a multiple of the interval. With
					// interval 30 and now at 125 s this is 120, so bucket 120 is skipped as still
					// open, while bucket 90 gives 30 and is processed.
					long pnow_ = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
					if(pnow_-Integer.valueOf(pnow)<REDIS_SUMMARY_INTERVAL){
						logger.info("now:"+pnow_+",pnow"+pnow+",duration less:"+REDIS_SUMMARY_INTERVAL);
						continue;
					}
					String field = "delay_rfee_mms_"+pnow;
					Map<String,String> sendtask_map = JedisUtil.hgetAll(field);
					Date date = new Date(Long.valueOf(pnow)*1000l);
					String returntime = fdt.format(date);
					if(sendtask_map!=null&&sendtask_map.size()>0){
						logger.info(field+",delay_rfee_map size:"+sendtask_map.size());
						Iterator<String> iter = sendtask_map.keySet().iterator();
						while(iter.hasNext()){
							String fieldkey = iter.next();
							String userid = "";
							String spId = fieldkey;
							// The entry key is spId or spId_userid; for example, 123_456 gives
							// spId 123 and userid 456.
							if(fieldkey.indexOf("_")!=-1){
								String[] strings = spId.split("_");
								spId = strings[0];
								userid = strings[1];
							}
							String number = sendtask_map.get(fieldkey);
							logger.info("delay_returnMmsSpFee "+",spId:"+spId+",number:"+number
									+",userid:"+userid);
							JSONObject json = new JSONObject();
							json.put("SP_ID", spId);
							json.put("ALLNUMBER",number);
							json.put("MONEY", "0");
							json.put("BILLING_MODE", "1");
							json.put("RETURNTIME", returntime);
							boolean b = true;
							// Entries with a user id use the sub-account methods and others use
							// the plain ones; in both, a true check result leads to the
							// insert-style call and false to the update.
							if(StringUtils.isNotBlank(userid)){
								json.put("USER_ID", userid);
								boolean repeat_b = mmsSpReturnFeeDelayDAO.checkSubRepeat(json);
								if(repeat_b){
									b = mmsSpReturnFeeDelayDAO.inssertSub(json);
								}else{
									b = mmsSpReturnFeeDelayDAO.updateSub(json);
								}
								
							}else{
								boolean repeat_b = mmsSpReturnFeeDelayDAO.checkRepeat(json);
								if(repeat_b){
									b = mmsSpReturnFeeDelayDAO.process(json);
								}else{
									b = mmsSpReturnFeeDelayDAO.update(json);
								}
							}
							if(!b){
								logger.info(json+" not update,put reUpdate mq");
								JedisUtil.lpush(RESTAT_MQ, new String[]{json.toJSONString()});
							}
						}
					}
					// The bucket and its flag are removed after the loop whatever the writes
					// returned, so failures remain only in the retry list.
					JedisUtil.del(new String[]{field});
					JedisUtil.hdel(key,new String[]{pnow});
				}
			}
		}catch(Exception e){
			logger.warn(e.getMessage());
		}
		logger.debug("execute job end=============");
	}
	
	private void restat(){
		try{
			Long len = JedisUtil.llen(RESTAT_MQ);
			if(len!=null&&len>0L){
				logger.info("restat size:" + len);
				MmsSpReturnFeeDelayDAO mmsSpReturnFeeDelayDAO = new MmsSpReturnFeeDelayDAO();
				// The length is read once, so at most len records are popped. lpush adds re-queued
				// records at the head and rpop takes from the tail, so a record re-queued here
				// waits for a later cycle.
				for(int i=0;i<len;i++){
					String json = JedisUtil.rpop(RESTAT_MQ);
					JSONObject record = JSON.parseObject(json);
					String userid = record.getString("USER_ID");
					boolean b = true;
					if(StringUtils.isNotBlank(userid)){
						boolean repeat_b = mmsSpReturnFeeDelayDAO.checkSubRepeat(record);
						if(repeat_b){
							b = mmsSpReturnFeeDelayDAO.inssertSub(record);
						}else{
							b = mmsSpReturnFeeDelayDAO.updateSub(record);
						}
					}else{
						boolean repeat_b = mmsSpReturnFeeDelayDAO.checkRepeat(record);
						if(repeat_b){
							b = mmsSpReturnFeeDelayDAO.process(record);
						}else{
							b = mmsSpReturnFeeDelayDAO.update(record);
						}
					}
					if(!b){
						logger.info("record:"+ record +" not update");
						// The test below uses retry as it was before this increment. A record
						// popped with null or 1 to 5 is re-queued; one popped with 6 is stored as
						// 7 and written to file, after seven failed passes.
						Integer retry = record.getInteger("retry");
						if(retry==null){
							record.put("retry", 1);
						}else{
							record.put("retry", retry+1);
						}
						if(retry==null||retry<=5)
							JedisUtil.lpush(RESTAT_MQ, new String[]{record.toJSONString()});
						else{//写文件
							logger.info(record.toJSONString());
							String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
							record.put("UUID", uuid);
							writer.writeRecord(record.toJSONString());
						}
					}
				}
			}
		}catch(Exception e){
			logger.warn(e.getMessage());
		}
	}
}

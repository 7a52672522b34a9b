/*
 * Every REDIS_SUMMARY_INTERVAL seconds, deducts SP money totals collected in Redis. The flag hash
 * sp_deduct_money_flag lists buckets by epoch second. For each bucket whose window has closed,
 * stat reads hash spcutmoney_<bucket> and sends each operate_ key's count to
 * SpReturnMoneyThread.updateSpMoney. It then deletes the bucket hash and its flag.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 扣除sp金额
 *
 */
public class SpDeductMoneyThread extends HookThread{
	private static Logger logger = LoggerFactory
			.getLogger(SpDeductMoneyThread.class);
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);//秒

	@Override
	public void run() {
		// Stops once the inherited stop flag is set and then sets down; exceptions from a pass are
		// printed, and the next pass still runs after the sleep.
		while(!stop){
			try{
		    	this.stat();
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		    try {
				Thread.sleep(REDIS_SUMMARY_INTERVAL*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		logger.info("SpDeductMoneyThread  is stop");
		this.down = true;
	}
	private void stat(){
		try{
        	String key = "sp_deduct_money_flag";
            Map<String,String> map = JedisUtil.hgetAll(key);
            if (map != null && map.size() > 0) {
            	logger.info(key + ",map size:" + map.size());
                Iterator it=map.keySet().iterator();
                while (it.hasNext()) {
                	String pnow=(String) it.next();
                	logger.info(pnow);
                	try{
                		// A non-numeric field cannot name a bucket, so it is dropped from the flag
                		// hash.
                		Long.valueOf(pnow);//为了判断pnow为数字
                	}catch(NumberFormatException e){
                		JedisUtil.hdel(key, pnow);
                		continue;
                	}
                    // Floors the current second to a bucket start; with interval 30, a bucket is
                    // processed only once it is at least 30 seconds older than that start.
                    long pnow_1 = (System.currentTimeMillis() / 1000) / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
                    if (pnow_1 - Integer.valueOf(pnow)<REDIS_SUMMARY_INTERVAL) {
                        logger.info("now:" + pnow_1 + ",pnow" + pnow + ",duration less:" + REDIS_SUMMARY_INTERVAL);
                        continue;
                    }
                    String field = "spcutmoney_" + pnow;
                    Map<String, String> sendtask_map = JedisUtil.hgetAll(field);
                    if (sendtask_map != null && sendtask_map.size() > 0) {
                        logger.info(field + ",sendtask_map size:" + sendtask_map.size());
                        Iterator iter = sendtask_map.keySet().iterator();
                        while (iter.hasNext()){
                        	// Each key has its own try, so a key whose spId or count is not
                        	// numeric is logged and skipped without stopping the bucket.
                        	try{
                        		String spkey = (String) iter.next();
                        		if(spkey!=null&&spkey.startsWith("operate_")){
	                        		// Form operate_<type>_<spId>; unlike the fee thread, no userId
	                        		// is read. A key with fewer than three parts, such as
	                        		// operate_x, is ignored, and so is any key without the
	                        		// operate_ prefix.
	                        		String[] spkeys = spkey.split("_");
	                        		if(spkeys!=null && spkeys.length>=3){	
	                        			String operateType = spkeys[1];
		                        		String spId = spkeys[2];
		                        		String number = sendtask_map.get(spkey);
		                        		logger.info(spkey + ",deductSpMoney ,spId:" + spId + ",number:" + number);
		                        		JSONObject json = new JSONObject();
		                        		json.put("spId", Long.valueOf(spId));                        		
		                        		json.put("allnumber", Long.valueOf(number));	
		                        		// An empty or literal null type leaves operateType out of
		                        		// the JSON.
		                        		if(operateType!=null&&!"".equals(operateType)&&!"null".equals(operateType)){	
		                        			json.put("operateType", operateType);
		                        		} 
		                        		SpReturnMoneyThread.updateSpMoney(json);
		                        	}
                        		}
                        	}catch(Exception e){
                        		logger.error(e.getMessage(),e);
                        	}
                        }
                    } 
                    // Deleting the bucket also drops its ignored keys; an exception outside the
                    // per-key try skips this step, so the flag survives and the bucket is read
                    // again.
                    JedisUtil.del(field);
                    JedisUtil.hdel(key, pnow);
                }
            }
        }catch(Exception e){
        	logger.error(e.getMessage(),e);
        }
	}

}

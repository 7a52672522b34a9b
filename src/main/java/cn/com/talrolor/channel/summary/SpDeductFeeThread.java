/*
 * Every REDIS_SUMMARY_INTERVAL seconds, applies SP usage counters collected in Redis to SP fee and
 * usage totals. The hash sp_deduct_fee_flag lists time buckets by epoch second. For each bucket
 * whose window has ended, stat reads hash spcutfee_<bucket> and routes each key by its shape to
 * one of three static updates on SpReturnFeeThread: fee deduction for operate_ keys, day usage for
 * day, keys and month usage for month, keys. The bucket hash and its flag are deleted after the
 * whole bucket has been walked.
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
 * 将redis中汇总的sp下发条数同步扣除
 *
 */
public class SpDeductFeeThread extends HookThread{
	private static Logger logger = LoggerFactory
			.getLogger(SpDeductFeeThread.class);
	/**
	 * Default 30 seconds, read from the same setting key as SmsTaskSummaryThread and
	 * SpDeductMoneyThread; it serves both as the bucket width and as the pause between passes.
	 */
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);//秒

	@Override
	public void run() {
		// Runs until the inherited stop flag is set, then sets down; any exception from a pass or
		// from the sleep is printed and the loop carries on.
		while(!stop){
			try{
		    	this.stat();
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		    try {
				Thread.sleep(REDIS_SUMMARY_INTERVAL*1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		logger.info("SpDeductFeeThread  is stop");
		this.down = true;
	}
	private void stat(){
		try{
        	String key = "sp_deduct_fee_flag";
            Map<String,String> map = JedisUtil.hgetAll(key);
            if (map != null && map.size() > 0) {
            	logger.info(key + ",map size:" + map.size());
                Iterator it=map.keySet().iterator();
                while (it.hasNext()) {
                	String pnow=(String) it.next();
                	logger.info(pnow);
                	try{
                		// Non-numeric flag fields are removed for good, since they cannot name a
                		// bucket.
                		Long.valueOf(pnow);//为了判断pnow为数字
                	}catch(NumberFormatException e){
                		JedisUtil.hdel(key, pnow);
                		continue;
                	}
                    // The current second is floored to a multiple of the interval, and a bucket
                    // less than one interval older than that start is left for a later pass.
                    long pnow_1 = (System.currentTimeMillis() / 1000) / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
                    if (pnow_1 - Integer.valueOf(pnow)<REDIS_SUMMARY_INTERVAL) {
                        logger.info("now:" + pnow_1 + ",pnow" + pnow + ",duration less:" + REDIS_SUMMARY_INTERVAL);
                        continue;
                    }
                    String field = "spcutfee_" + pnow;
                    Map<String, String> sendtask_map = JedisUtil.hgetAll(field);
                    if (sendtask_map != null && sendtask_map.size() > 0) {
                        logger.info(field + ",sendtask_map size:" + sendtask_map.size());
                        Iterator iter = sendtask_map.keySet().iterator();
                        while (iter.hasNext()){
                        	// Each key has its own try, so a bad key is logged and the rest of the
                        	// bucket still runs; for example, a non-numeric spId or count makes
                        	// Long.valueOf throw.
                        	try{
                        		String spkey = (String) iter.next();
                        		if(spkey!=null&&spkey.startsWith("operate_")){
	                        		// Underscore form operate_<type>_<spId>[_<userId>]:
	                        		// operate_send_123_u9 gives operateType send, spId 123 and
	                        		// userId u9. Without a fourth part, userId is sent as an empty
	                        		// string. A key with fewer than three parts, such as
	                        		// operate_send, is ignored.
	                        		String[] spkeys = spkey.split("_");
	                        		if(spkeys!=null && spkeys.length>=3){	
	                        			String operateType = spkeys[1];
		                        		String spId = spkeys[2];
		                        		String userId = "";
		                        		if(spkeys.length>=4){	
		                        			userId = spkeys[3];
		                        		}
		                        		String number = sendtask_map.get(spkey);
		                        		logger.info(spkey + ",deductSpFee ,spId:" + spId + ",number:" + number+",userId:"+userId);
		                        		JSONObject json = new JSONObject();
		                        		json.put("spId", Long.valueOf(spId));
		                        		json.put("userId", userId);
		                        		json.put("allnumber", Long.valueOf(number));
		                        		// operateType is left out of the JSON when it is empty or
		                        		// the literal text null; operate__123 splits into operate,
		                        		// an empty string and 123, so only spId, userId and
		                        		// allnumber are sent.
		                        		if(operateType!=null&&!"".equals(operateType)&&!"null".equals(operateType)){	
		                        			json.put("operateType", operateType);
		                        		} 
		                        		SpReturnFeeThread.updateSpFee(json);
		                        	}
		                        	// This continue keeps an operate_ key from also being tested
		                        	// against the day and month forms.
		                        	continue;
                        		}
	                        	if(spkey!=null&&spkey.startsWith("day,")){
	                        		// Day and month keys use commas, as in
	                        		// day,<type>,<daySendKey>,<spId>, so a key with fewer than
	                        		// four parts is skipped. Keys that match none of the three
	                        		// prefixes are ignored.
	                        		String[] spkeys = spkey.split(",");
	                        		if(spkeys!=null && spkeys.length>=4){	
	                        			String operateType = spkeys[1];
	                        			String daySendKey = spkeys[2];
		                        		String spId = spkeys[3];
		                        		String number = sendtask_map.get(spkey);
		                        		logger.info(spkey + ",addSpDayUsed ,spId:" + spId + ",number:" + number);
		                        		JSONObject json = new JSONObject();
		                        		json.put("spId", Long.valueOf(spId));                        		
		                        		json.put("allnumber", Long.valueOf(number));
		                        		json.put("operateType", operateType);
		                        		json.put("daySendKey", daySendKey);
		                        		SpReturnFeeThread.updateSpDayUserd(json);
	                        		}
	                        		continue;
	                        	}
	                        	if(spkey!=null&&spkey.startsWith("month,")){
	                        		String[] spkeys = spkey.split(",");
	                        		if(spkeys!=null && spkeys.length>=4){	
	                        			String operateType = spkeys[1];
	                        			String monthSendKey = spkeys[2];
		                        		String spId = spkeys[3];
		                        		String number = sendtask_map.get(spkey);
		                        		logger.info(spkey + ",addSpMonthUsed ,spId:" + spId + ",number:" + number);
		                        		JSONObject json = new JSONObject();
		                        		json.put("spId", Long.valueOf(spId));                        		
		                        		json.put("allnumber", Long.valueOf(number));	
		                        		json.put("operateType", operateType);	
		                        		json.put("monthSendKey", monthSendKey);	
		                        		SpReturnFeeThread.updateSpMonthUserd(json);
	                        		}
	                        	}
	                        	
                        	}catch(Exception e){
                        		logger.error(e.getMessage(),e);
                        	}
                        }
                    } 
                    // Cleanup runs only once the bucket has been walked; an exception outside the
                    // per-key try skips it, so the flag stays and the bucket is read again later.
                    JedisUtil.del(field);
                    JedisUtil.hdel(key, pnow);
                }
            }
        }catch(Exception e){
        	logger.error(e.getMessage(),e);
        }
	}

}

/*
 * Moves refund amounts held in Redis into SP balances. run calls stat every REDIS_SUMMARY_INTERVAL
 * seconds until stop is set, then sets down. stat scans the sp_return_money_flag hash, whose
 * fields are bucket starts in epoch seconds. For each closed bucket it reads the matching rmoney_
 * hash of spId or spId_userId entries, credits each through updateSpCharge, and upserts a daily
 * refund row through the SP-level or sub-account DAO. updateSpCharge and updateSpMoney share the
 * static locks map, so their calls for the same SP run one at a time within this JVM.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.CheckSpMoneyDAO;
import cn.com.talrolor.channel.dao.SmsSpReturnFeeDAO;
import cn.com.talrolor.channel.dao.SmsSpReturnFeeSubAccountDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpReturnMoneyThread extends HookThread{
	private static Logger logger = LoggerFactory.getLogger(SpReturnMoneyThread.class);
	
    // Summary 的时间间隔
    private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
    
    /**
     * One monitor object per spId string, created on first use by computeIfAbsent so two threads
     * asking for the same SP get the same object; entries are never removed, so the map grows with
     * the number of distinct SPs seen.
     */
    private static Map<String, Object> locks = new ConcurrentHashMap<String, Object>();
    
    /**
     * Formats a bucket start as yyyyMMdd for the RETURNTIME column; FastDateFormat is thread-safe,
     * so one static instance can serve every call.
     */
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMdd");
    
	public  void run(){
        while (!stop) {
        	// A failing pass is printed and the loop still sleeps, so one bad pass does not end
        	// later ones; stop is checked only between passes, so shutdown can take up to one
        	// interval.
        	try {
        		stat();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				Thread.sleep(REDIS_SUMMARY_INTERVAL* 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        
        logger.info("SmsSendTaskSummaryThread  is stop");
        // down is set only after the loop has exited, so it shows that the last pass has finished.
        down = true;
	}
	
	private void stat(){
		try {
			logger.debug("execute job start===========");
			String key = "sp_return_money_flag";
			// Each field of this hash is a bucket start in epoch seconds; only the field names are
			// used, the values are never read.
			Map<String, String> map = JedisUtil.hgetAll(key);
			SmsSpReturnFeeDAO smsSpReturnFeeDAO = new SmsSpReturnFeeDAO();
			SmsSpReturnFeeSubAccountDAO smsSpReturnFeeSubAccountDAO = new SmsSpReturnFeeSubAccountDAO();
			if (map != null && map.size() > 0) {
				logger.info(key + ",map size:" + map.size());
				Iterator it = map.keySet().iterator();
				while (it.hasNext()) {
					String pnow = (String) it.next();
					logger.info(pnow);
					try
					{
						// Parsed only to reject non-numeric fields, which are deleted at once so
						// later passes do not see them again.
						Long.valueOf(pnow);
					}
					catch(NumberFormatException e )
					{
						JedisUtil.hdel(key, new String[] { pnow });
						continue;
					}

					// 取整计算
					long pnow_1 = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
					
					// Example with interval 30: at 1015 s pnow_1 is 990, so bucket 990 gives 0 and
					// waits for a later pass, while bucket 960 gives 30 and is processed; only
					// buckets whose interval has fully ended are refunded.
					if (pnow_1 - Integer.valueOf(pnow) < REDIS_SUMMARY_INTERVAL) {
						logger.info("now:" + pnow_1 + ",pnow" + pnow + ",duration less:" + REDIS_SUMMARY_INTERVAL);
						continue;
					}
					// The bucket's own hash: each field is spId or spId_userId, and each value is
					// the amount to refund.
					String field = "rmoney_" + pnow;
				
					Map<String, String> sendtask_map = JedisUtil.hgetAll(field);

					// RETURNTIME is the bucket's day in the JVM's default time zone, so every
					// entry of one bucket lands on the same daily row.
					Date date = new Date(Long.valueOf(pnow) * 1000);
				    String returntime = fdt.format(date);
					
					if (sendtask_map != null && sendtask_map.size() > 0) {
						logger.info(field + ",sendtask_map size:" + sendtask_map.size());
						Iterator iter = sendtask_map.keySet().iterator();
						while (iter.hasNext()) {
							String fieldkey = (String) iter.next();
							String userid ="";
							String spId = fieldkey;
							// For a key like 88_u1 the parts give spId 88 and userid u1; a key
							// without an underscore leaves userid empty, which later selects the
							// SP-level DAO and balance counter.
							if(fieldkey.indexOf("_")!=-1){
								String[] strings = spId.split("_");
								spId = strings[0];
								userid = strings[1];
							}
							
							Map<String, Map<String, String>> spIdMap = SpInfoHandler.getInstance().getSpIdMap();
							Map<String, String> spInfo = spIdMap.get(String.valueOf(spId));
							// Entries whose SP is unknown, or whose return_fee_type is 1, are not
							// credited; they stay in the hash only until the whole bucket is
							// deleted below.
							if (spInfo != null && !spInfo.isEmpty()) {
    							// 国际短信接入方式单独退费
    							String returnFeeType = spInfo.get("return_fee_type");
    							
    							if ("1".equals(returnFeeType)) {
    								logger.info("spId:" + spId + ",is inter,and return_fee_type=" + returnFeeType + ",not return fee");
    								continue;
    							}
    						} else { // 未找到SP，不处理
    							logger.error(spId + " => get spInfo map is null or empty,not return fee");
    							continue;
    						}
							
							
							
							String number = sendtask_map.get(fieldkey);
							logger.info("returnSpFee ,spId:" + spId + ",number:" + number + ",userid:" + userid);
							JSONObject json = new JSONObject();
							// An entry with a non-numeric spId or amount is skipped, so the rest
							// of the bucket is still credited and the bucket is deleted.
							try {
								json.put("spId", Long.valueOf(spId));
								json.put("allnumber", Long.valueOf(number));
							} catch (NumberFormatException e) {
								logger.warn("returnSpMoney skip invalid entry:" + fieldkey + ",number:" + number);
								continue;
							}
							json.put("userId", userid);
							json.put("operateType", "returnAmount");
							// The balance is credited first and the Redis entry removed right
							// after; the entry is removed whatever updateSpCharge returns.
							updateSpCharge(json);
							JedisUtil.hdel(field, new String[] { fieldkey });
							
							// checkRepeat returns 0 when no daily row exists yet, and a new row is
							// then inserted; otherwise the row with that id is updated. MONEY
							// carries the amount, ALLNUMBER is fixed at 0 and BILLING_MODE at 2.
							JSONObject json1 = new JSONObject();
							json1.put("SP_ID", spId);
							json1.put("ALLNUMBER", "0");
							json1.put("MONEY", number);
							json1.put("BILLING_MODE", "2");
							json1.put("RETURNTIME", returntime);
							if(StringUtils.isNotBlank(userid)){
								json1.put("USER_ID", userid);
								int id = smsSpReturnFeeSubAccountDAO.checkRepeat(json1);
								boolean b = true;
								if (id == 0) {
									b = smsSpReturnFeeSubAccountDAO.process(json1);
								} else {
									b = smsSpReturnFeeSubAccountDAO.update(json1, id);
								}
								
							}else{
								int id = smsSpReturnFeeDAO.checkRepeat(json1);
								boolean b = true;
								if (id == 0) {
									b = smsSpReturnFeeDAO.process(json1);
								} else {
									b = smsSpReturnFeeDAO.update(json1, id);
								}
							}
							
						}

					}

					// An exception earlier in the pass skips both deletes, so the next pass
					// repeats the entries still left in the bucket.
					JedisUtil.del(new String[] { field });
					JedisUtil.hdel(key, new String[] { pnow });
				}
			}
		} catch (Exception e) {
			// Any exception ends the whole pass with only its message logged; buckets not yet
			// reached wait for the next pass.
			logger.warn(e.getMessage());
		}
		logger.debug("execute job end=============");
	}
	
	
	
	/**
	 * 更新SP信息
	 * @param obj
	 * @return
	 */
	public static boolean updateSpCharge(JSONObject obj){
		
		try {
			
			// fastjson's getLongValue yields 0 for a missing spId, so such a call updates nothing
			// and still returns true.
			long spId = obj.getLongValue("spId");
			String userId = obj.getString("userId");
			if (spId > 0) {
				// The same monitor is used by updateSpMoney, so a refund and a recharge for one SP
				// never interleave their database update and Redis increment.
				Object lock = locks.computeIfAbsent(String.valueOf(spId), k -> new Object());
				
				
				synchronized (lock) {
					long allnumber = obj.getLongValue("allnumber");
					// A non-blank userId selects the sub-account DAO and the
					// MONEY_LEFTOVER_spId_userId counter; otherwise the SP-level DAO and
					// MONEY_LEFTOVER_spId are used. incrBy adds allnumber to the counter, e.g. 500
					// plus 30 gives 530.
					if(StringUtils.isNotBlank(userId)){
						SmsSpReturnFeeSubAccountDAO checkSpMoneyDAO = new SmsSpReturnFeeSubAccountDAO();
						int result = checkSpMoneyDAO.updateSpCharge(obj);
						
						String chargeKey =  "MONEY_LEFTOVER_"+spId+"_"+ userId;
						long nowRemain = JedisUtil.incrBy(chargeKey, allnumber);
						logger.info(obj + ",result:"+result+",nowRemain:" + nowRemain);
					}else{
						CheckSpMoneyDAO checkSpMoneyDAO = new CheckSpMoneyDAO();
						int result = checkSpMoneyDAO.updateSpCharge(obj);
						
						String chargeKey =  "MONEY_LEFTOVER_"+spId;
						long nowRemain = JedisUtil.incrBy(chargeKey, allnumber);
						logger.info(obj + ",result:"+result+",nowRemain:" + nowRemain);
					}
				}
				
			}
			
			// true means only that no exception was thrown; the DAO result count is logged, not
			// checked.
			return true;
		} catch(Exception e){
			logger.error(obj+"_"+e.getMessage(), e);
		}
		
		return false;
	}
	
	
	
	/**
	 * 更新SP充值
	 * @param obj
	 * @return
	 */
	public static boolean updateSpMoney(JSONObject obj){
		try {
			long spId = obj.getLongValue("spId");
			if (spId > 0) {
				// Takes the same per-SP lock as updateSpCharge but updates only the database; the
				// MONEY_LEFTOVER counters are left unchanged.
				Object lock = locks.computeIfAbsent(String.valueOf(spId), k -> new Object());
				
				
				synchronized (lock) {
					CheckSpMoneyDAO checkSpMoneyDAO = new CheckSpMoneyDAO();
					int result = checkSpMoneyDAO.updateSpCharge(obj);
					
					logger.info(obj + ",result:"+result);
				}
				
			}
			return true;
		} catch(Exception e){
			logger.error(obj+"_"+e.getMessage(), e);
		}
		
		return false;
	}
	
	
}

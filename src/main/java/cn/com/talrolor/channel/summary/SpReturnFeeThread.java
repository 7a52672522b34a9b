/*
 * Runs a background loop that, every redis.summary.interval seconds, turns per-bucket return
 * counts held in Redis into account updates and return-fee records. stat reads the time buckets
 * listed in the sp_return_fee_flag hash and skips the one still filling. For each entry it first
 * calls updateSpCharge, then writes a BILLING_MODE 1 record through SmsSpReturnFeeDAO or, for a
 * sub-account, through SmsSpReturnFeeSubAccountDAO. The four public static update methods share
 * one lock object per spId, so their updates for the same SP run one at a time within this JVM.
 * updateSpCharge updates the database charge, adds the count to a CHARGE_LEFTOVER Redis counter
 * and keeps the day and month usage rows; each of the other three methods does one part of that.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.CheckSpFeeDAO;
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

public class SpReturnFeeThread extends HookThread {
	private static Logger logger = LoggerFactory.getLogger(SpReturnFeeThread.class);
	/*存入redis的时间区间 默认30s*/
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
	/**
	 * Holds one monitor per spId string. computeIfAbsent makes concurrent callers receive the same
	 * object for the same spId; nothing in this class removes entries, so the map keeps one object
	 * for every spId it has seen.
	 */
	private static Map<String,Object> locks = new ConcurrentHashMap<String,Object>();
	/**
	 * Formats a bucket's epoch second as the yyyyMMdd RETURNTIME day in the JVM default time zone.
	 */
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMdd");
	@Override
	public void run() {
		while(!stop){
			try {
				stat();
			} catch (Exception e) {
				// The error is logged and the loop goes on to sleep and try again in the next
				// pass.
				logger.error("SpReturnFeeThread stat exception:"+e.getMessage(),e);
			}
			try {
				Thread.sleep(REDIS_SUMMARY_INTERVAL * 1000);
			} catch (InterruptedException e) {
				logger.error("SpReturnFeeThread sleep exception:"+e.getMessage(),e);
			}
		}
		logger.info("SpReturnFeeThread  is stop");
		down = true;
	}

	/**
	 * Each flag field is a bucket's start second, and the hash rfee_<second> maps spId or
	 * spId_userId to a return count.
	 */
	private void stat() {
		
		try{
			//计数
			logger.debug("execute job start===========");
			String key="sp_return_fee_flag";
			Map<String, String> map = JedisUtil.hgetAll(key);
			SmsSpReturnFeeDAO smsSpReturnFeeDAO = new SmsSpReturnFeeDAO();
			SmsSpReturnFeeSubAccountDAO smsSpReturnFeeSubAccountDAO = new SmsSpReturnFeeSubAccountDAO();
			if(map!=null&&map.size()>0){
				logger.info(key+",map size:"+map.size());
				Iterator it = map.keySet().iterator();
				while(it.hasNext()){
					String pnow = (String)it.next();
					logger.info(pnow);
					try{
						// Only checks that the field parses; a non-numeric field is removed from
						// the flag hash.
						Long.valueOf(pnow);//为了校验是否为数字
					}catch(NumberFormatException e){
						//删除历史数据
						JedisUtil.hdel(key, pnow);
						continue;
					}
					// Floors now to the bucket grid. With interval 30 and now at 2015 s, pnow_1 is
					// 2010: bucket 2010 (difference 0) is skipped as still filling, and bucket
					// 1980 (difference 30) is handled.
					long pnow_1 = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;//自定义时间
					//30 秒统计执行一次
					if(pnow_1 - Integer.valueOf(pnow) < REDIS_SUMMARY_INTERVAL){
						logger.info("now:"+pnow_1+",pnow"+pnow+",duration less:"+REDIS_SUMMARY_INTERVAL);
						continue;
					}
					String field= "rfee_" + pnow;
					Map<String, String> sendtask_map = JedisUtil.hgetAll(field);
					Date date = new Date(Long.valueOf(pnow) * 1000);
					String returntime = fdt.format(date);
					if(sendtask_map!=null&&sendtask_map.size()>0){
						logger.info(field+",sendtask_map size:"+sendtask_map.size());
						Iterator iter = sendtask_map.keySet().iterator();
						while(iter.hasNext()){
							String fieldkey = (String)iter.next();
							String userid = "";
							String spId = fieldkey;
							// A key such as 7_55 gives spId 7 and userid 55; a key with no
							// underscore leaves userid empty and is handled as the main account.
							if(fieldkey.indexOf("_")!=-1){
								String [] strings = spId.split("_");
								spId = strings[0];
								userid =strings[1];
							}
							String number = sendtask_map.get(fieldkey);
							logger.info("returnSpFee ,spId:"+spId+",number:"+number+",userid:"+userid);
							JSONObject json = new JSONObject();
							// An entry with a non-numeric spId or count is skipped, so the rest
							// of the bucket is still applied once.
							try{
								json.put("spId", Long.valueOf(spId));
								json.put("userId", userid);
								json.put("allnumber", Long.valueOf(number));
							}catch(NumberFormatException e){
								logger.warn("returnSpFee skip invalid entry:"+fieldkey+",number:"+number);
								continue;
							}
							// The account update runs before the record is written, and its
							// boolean result is not checked, so the record is written even when
							// updateSpCharge returned false.
							json.put("operateType", "returnAmount");
							//更新子账户和主账户
							updateSpCharge(json);
							// A new object is built because the record uses the uppercase field
							// names that the return-fee DAOs read.
							json = new JSONObject();
							json.put("SP_ID", spId);
							json.put("ALLNUMBER", number);
							json.put("MONEY", "0");
							json.put("BILLING_MODE", "1");
							json.put("RETURNTIME", returntime);
							if(StringUtils.isNotBlank(userid)){
								json.put("USER_ID", userid);
								// checkRepeat returns the id of an existing record, or 0 when
								// there is none: 0 leads to process, and any other id leads to
								// update of that id.
								int id = smsSpReturnFeeSubAccountDAO.checkRepeat(json);
								boolean b = true;
								if(id==0){
									b = smsSpReturnFeeSubAccountDAO.process(json);
								}else{
									b = smsSpReturnFeeSubAccountDAO.update(json,id);
								}
								logger.info("企业ID：{},子账户：{},执行结果："+b+",ID："+id,spId,userid);
							}else{
								int id = smsSpReturnFeeDAO.checkRepeat(json);
								boolean b = true;
								if(id==0){
									b = smsSpReturnFeeDAO.process(json);
								}else{
									b = smsSpReturnFeeDAO.update(json,id);
								}
								logger.info("企业ID：{},子账户：{},执行结果："+b+",ID："+id,spId,userid);
							}
						}
					}
					// The bucket and then its flag field are removed after all entries are
					// handled. An exception before this point leaves both, and the bucket is read
					// again in a later pass.
					JedisUtil.del(field);
					JedisUtil.hdel(key, pnow);
				}
			}
		}catch(Exception e){
			logger.warn(e.getMessage());
		}
		logger.debug("execute job end=============");
	
	}
	
	/**
	 * Returns false only when an exception is caught. A missing or non-positive spId (getLongValue
	 * yields 0 for a missing key) does nothing and still returns true.
	 */
	public static boolean updateSpCharge(JSONObject obj){
		try {
			logger.info("SpReturnFeeThread|updateSpCharge|更新子账户和主账号："+obj.toJSONString());
			long spId = obj.getLongValue("spId");
			String userId = obj.getString("userId");
			if(spId>0){
				// Every update method locks on the same per-spId object, so a charge update and a
				// usage update for one SP never overlap within this JVM.
				Object lock = locks.computeIfAbsent(String.valueOf(spId), k -> new Object());
				synchronized (lock) {
					CheckSpFeeDAO checkFeeDao = new CheckSpFeeDAO();
					SmsSpReturnFeeSubAccountDAO smsSpReturnFeeSubAccountDAO = new SmsSpReturnFeeSubAccountDAO();
					
					String chargeKey = "CHARGE_LEFTOVER_"+spId;
					Map<String,String> spInfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
					
					int result = 0;
					//判断是否有子账户（主账号更新子账户）
					
					if(StringUtils.isNotBlank(userId)){
						result = smsSpReturnFeeSubAccountDAO.updateSpChargeSms(obj);
						// Sub-account counter key. The settings lookup joins spId and userId with
						// no separator, so spId 12 with userId 34 looks up 1234.
						chargeKey = "CHARGE_LEFTOVER_"+spId+"_"+userId;
						spInfo = (Map) SpInfoHandler.getInstance().getSpIdAndUserIdMap().get(String.valueOf(spId)+userId);
					}else{
						result = checkFeeDao.updateSpCharge(obj);
					}
					
					long chargeVal = obj.getLongValue("allnumber");
					// INCRBY adds atomically and returns the new value, starting from 0 when the
					// key is missing; a counter at 100 with allnumber 5 becomes 105. It runs
					// whatever result the database update returned.
					long nowRemain = JedisUtil.incrBy(chargeKey, chargeVal);
					
					logger.info(obj+",result:"+result+",nowRemain:"+nowRemain);
					// Usage rows are kept only when settings are loaded for this SP and the limit
					// is a positive number. A limit that does not parse makes the method return
					// false after the charge and counter updates have already been applied.
					if(spInfo != null){
						String perDayMaxSend = spInfo.get("day_max_send");
						if(perDayMaxSend != null && !"".equals(perDayMaxSend) && Long.valueOf(perDayMaxSend)>0){
							// When the caller supplies no daySendKey, the day step is skipped.
							String dayKey = obj.getString("daySendKey");
							if(dayKey != null){
								// An existing row for the key is updated; otherwise a new row is
								// inserted, with period day.
								String spChargeValue = checkFeeDao.getSpUserCharge(dayKey);
								if(spChargeValue != null){
									checkFeeDao.updateSpUserCharge(obj, "day");
								}else{
									checkFeeDao.insertSpUserCharge(obj, "day");
								}
							}
						}
						String perMonthMaxSend = spInfo.get("month_max_send");
						if(perMonthMaxSend != null && !"".equals(perMonthMaxSend) && Long.valueOf(perMonthMaxSend)>0){
							String monthKey = obj.getString("monthSendKey");
							// Same update-or-insert choice for the month period, keyed by
							// monthSendKey.
							String monthUser = checkFeeDao.getSpUserCharge(monthKey);
							if(monthUser != null ){
								checkFeeDao.updateSpUserCharge(obj, "month");
							}else{
								checkFeeDao.insertSpUserCharge(obj, "month");
							}
						}
					}
				}
			}
			return true;
		} catch (Exception e) {
			logger.error(obj+"_"+e.getMessage(),e);
			return false;
		}
	}
	
	/**
	 * Applies only the database charge update from updateSpCharge, under the same per-spId lock,
	 * without the Redis counter or the usage rows.
	 */
	public static boolean updateSpFee(JSONObject obj){
		try {
			long spId = obj.getLongValue("spId");
			String userId = obj.getString("userId");
			if(spId>0){
				Object lock = locks.computeIfAbsent(String.valueOf(spId), k -> new Object());
				synchronized (lock) {
					int result = 0;
					//判断是否有子账户（主账号更新子账户）
					
					if(StringUtils.isNotBlank(userId)){
						SmsSpReturnFeeSubAccountDAO checkFeeDao = new SmsSpReturnFeeSubAccountDAO();
						result = checkFeeDao.updateSpChargeSms(obj);
					}else{
						CheckSpFeeDAO checkFeeDao = new CheckSpFeeDAO();
						result = checkFeeDao.updateSpCharge(obj);
					}
					logger.info(obj+",result:"+result);
				}
			}
			return true;
		} catch (Exception e) {
			logger.error(obj+"_"+e.getMessage(),e);
			return false;
		}
	}
	
	/**
	 * Only the day-usage step of updateSpCharge. It always uses the main-account settings from
	 * getSpIdMap, because it never reads a userId.
	 */
	public static boolean updateSpDayUserd(JSONObject obj){
		try {
			long spId = obj.getLongValue("spId");
			if(spId>0){
				Object lock = locks.computeIfAbsent(String.valueOf(spId), k -> new Object());
				synchronized (lock) {
					CheckSpFeeDAO checkFeeDao = new CheckSpFeeDAO();
					Map<String,String> spInfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
					if(spInfo != null){
						String perDayMaxSend = spInfo.get("day_max_send");
						if(perDayMaxSend != null && !"".equals(perDayMaxSend)  && Long.valueOf(perDayMaxSend)>0){
							String dayKey = obj.getString("daySendKey");
							if(dayKey != null){
								String spChargeValue = checkFeeDao.getSpUserCharge(dayKey);
								if(spChargeValue != null){
									checkFeeDao.updateSpUserCharge(obj, "day");
								}else{
									checkFeeDao.insertSpUserCharge(obj, "day");
								}
							}
						}
					}
				}
			}
			return true;
		} catch (Exception e) {
			logger.error(obj+"_"+e.getMessage(),e);
			return false;
		}
	}
	
	/**
	 * Only the month-usage step of updateSpCharge, again using the main-account settings for the
	 * spId.
	 */
	public static boolean updateSpMonthUserd(JSONObject obj){
		try {
			long spId = obj.getLongValue("spId");
			if(spId>0){
				Object lock = locks.computeIfAbsent(String.valueOf(spId), k -> new Object());
				synchronized (lock) {
					CheckSpFeeDAO checkFeeDao = new CheckSpFeeDAO();
					Map<String,String> spInfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
					if(spInfo!=null){
						String perMonthMaxSend = spInfo.get("month_max_send");
						if(perMonthMaxSend != null && !"".equals(perMonthMaxSend) && Long.valueOf(perMonthMaxSend)>0){
							String monthKey = obj.getString("monthSendKey");
							String monthUser = checkFeeDao.getSpUserCharge(monthKey);
							if(monthUser != null ){
								checkFeeDao.updateSpUserCharge(obj, "month");
							}else{
								checkFeeDao.insertSpUserCharge(obj, "month");
							}
						}
					}
				}
			}
			return true;
		} catch (Exception e) {
			logger.error(obj+"_"+e.getMessage(),e);
			return false;
		}
	}
	
	

}

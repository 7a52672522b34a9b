/*
 * Returns MMS charge to SP balances and keeps per-SP day and month send records, with all work for
 * one spId running under a shared lock. The thread reads the flag hash sp_mms_return_fee_flag of
 * per-second bucket timestamps. For each bucket at least one interval old, it turns every spId or
 * spId_userid entry with its count into a returnAmount request for updateSpCharge. That method
 * updates the database, adds the count to a Redis leftover counter, and refreshes day and month
 * records when the SP has positive limits. The other static methods run parts of this work under
 * the same lock.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.CheckSpFeeDAO;
import cn.com.talrolor.channel.dao.CheckSpMmsFeeDAO;
import cn.com.talrolor.channel.dao.SmsSpReturnFeeSubAccountDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpMmsReturnFeeThread extends HookThread {
	private static Logger logger = LoggerFactory.getLogger(SpMmsReturnFeeThread.class);
	private static Integer REDIS_SUMMARY_INTERVAL=SystemMessage.getInteger("redis.summary.interval",30);
	/**
	 * Holds one lock object per spId, created on first use and shared by all four static update
	 * methods, so work for one SP runs one call at a time within this process. Entries are kept
	 * for the life of the process.
	 */
	private static Map<String, Object> locks = new ConcurrentHashMap<String, Object>();
	private static final String CHARGE_LEFTOVER_MMS = "CHARGE_LEFTOVER_MMS_";//短信网关剩余量
	private static final String OPERATOR_DAY_SEND_MMS = "OPERATOR_DAY_SEND_MMS_";//短信网关单天发送量
	private static final String OPERATOR_MONTH_SEND_MMS = "OPERATOR_MONTH_SEND_MMS_";//短信网关单月发送量
	/**
	 * Runs stat each cycle, prints any exception and goes on, then sleeps REDIS_SUMMARY_INTERVAL
	 * seconds. Once stop is set, it exits and sets down to true.
	 */
	public void run(){
		while(!stop){
			try{
				stat();
			}catch(Exception e){
				e.printStackTrace();
			}try {
				Thread.sleep(REDIS_SUMMARY_INTERVAL *1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		logger.info("SpMmsReturnFeeThread  is stop");
		down=true;
	}
	private void stat(){
		try{
			logger.debug("execute job start===========");
			String key = "sp_mms_return_fee_flag";
			Map<String,String> map = JedisUtil.hgetAll(key);
			if(map!=null&&map.size()>0){
				logger.info(key+",map size:"+map.size());
				Iterator<String> it = map.keySet().iterator();
				while(it.hasNext()){
					String pnow = it.next();
					logger.info(pnow);
					try{
						// Parsed only to check it; a non-numeric flag field is deleted and
						// skipped.
						Long.valueOf(pnow);
					}catch(NumberFormatException e){
						JedisUtil.hdel(key,new String[]{pnow});
						continue;
					}
					// Now in seconds, floored to the interval. With interval 30 and now at 125 s
					// this is 120, so bucket 120 is skipped as still current and bucket 90 is
					// processed.
					long pnow_ = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
					if(pnow_-Integer.valueOf(pnow)<REDIS_SUMMARY_INTERVAL){
						logger.info("now:"+pnow_+",pnow"+pnow+",duration less:"+REDIS_SUMMARY_INTERVAL);
						continue;
					}
					String field = "rfee_mms_"+pnow;
					Map<String,String> sendtask_map = JedisUtil.hgetAll(field);
					if(sendtask_map!=null&&sendtask_map.size()>0){
						logger.info(field+",sendtask_map size:"+sendtask_map.size());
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
							logger.info("returnSpFee "+",spId:"+spId+",number:"+number
									+",userid:"+userid);
							JSONObject json = new JSONObject();
							// An entry with a non-numeric spId or count is skipped, so the rest
							// of the bucket is still returned once.
							try{
								json.put("spId", Long.valueOf(spId));
								json.put("allnumber", Long.valueOf(number));
							}catch(NumberFormatException e){
								logger.warn("returnSpFee skip invalid entry:"+fieldkey+",number:"+number);
								continue;
							}
							// userId stays empty for plain spId entries, which sends
							// updateSpCharge down the main-account path. The request carries no
							// daySendKey, so the day step there does nothing for it.
							json.put("userId", userid);
							json.put("operateType", "returnAmount");
							// The boolean result is not read; a failure is only logged inside
							// updateSpCharge.
							updateSpCharge(json);
						}
					}
					// The bucket and its flag are removed after every entry has been tried.
					JedisUtil.del(new String[]{field});
					JedisUtil.hdel(key,new String[]{pnow});
				}
			}
		}catch(Exception e){
			logger.warn(e.getMessage());
		}
		logger.debug("execute job end=============");
	}
	
	/**
	 * Returns MMS charge for one request under the per-spId lock. A blank userId calls
	 * CheckSpMmsFeeDAO.updateSpCharge and uses the counter CHARGE_LEFTOVER_MMS_<spId>. A user id
	 * calls the sub-account DAO, uses CHARGE_LEFTOVER_MMS_<spId>_<userId>, and reads SP settings
	 * from the spId-and-userId map. A spId of 0 or below does nothing and returns true. Any
	 * exception is logged and gives false, and steps already done stay in place.
	 */
	public static boolean updateSpCharge(JSONObject obj){
		try{
			long spId = obj.getLongValue("spId");
			String userId = obj.getString("userId");
			if(spId > 0){
				Object lock = locks.computeIfAbsent(String.valueOf(spId), k -> new Object());
				synchronized (lock){
					SmsSpReturnFeeSubAccountDAO smsSpReturnFeeSubAccountDAO = new SmsSpReturnFeeSubAccountDAO();
					String chargeKey = CHARGE_LEFTOVER_MMS+spId;
					CheckSpMmsFeeDAO checkSpMmsFeeDAO = new CheckSpMmsFeeDAO();
					Map<String,String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
					int result = 0;
					if(StringUtils.isNotBlank(userId)){
						result = smsSpReturnFeeSubAccountDAO.updateSpMmsChargeSms(obj);
						chargeKey = CHARGE_LEFTOVER_MMS+spId+"_"+userId;
						// The lookup key joins spId and userId with no separator, so spId 12 with
						// user 3 reads the entry 123.
						spInfo = SpInfoHandler.getInstance().getSpIdAndUserIdMap().get(String.valueOf(spId)+userId);
					}else{
						result = checkSpMmsFeeDAO.updateSpCharge(obj);
					}
					long allnumber = obj.getLongValue("allnumber");
					// incrBy adds allnumber to the leftover counter and returns the new total,
					// which is only logged.
					long nowRemain = JedisUtil.incrBy(chargeKey, allnumber);
					logger.info(obj+",result:"+result +",nowRemain:"+nowRemain);
					if(spInfo != null){
						//日发送量
						String day_max_send = spInfo.get("day_max_send");
						if(day_max_send != null && !"".equals(day_max_send)){
							// A record is touched only when the limit parses to a positive number.
							// A non-numeric limit throws and ends in the false return.
							if(Long.valueOf(day_max_send)>0){
								String daySendKey = obj.getString("daySendKey");
								if(daySendKey!=null){
									String dayCharge = checkSpMmsFeeDAO.getSpUserCharge(daySendKey);
									if(dayCharge!=null){
										checkSpMmsFeeDAO.updateSpUserCharge(obj,"day");
									}else{
										checkSpMmsFeeDAO.insertSpUserCharge(obj,"day");
									}
								}
							}
						}
						//月发送量
						String month_max_send = spInfo.get("month_max_send");
						if(month_max_send != null && !"".equals(month_max_send)){
							if(Long.valueOf(month_max_send)>0){
								String monthSendKey = obj.getString("monthSendKey");
								String monthCharge = checkSpMmsFeeDAO.getSpUserCharge(monthSendKey);
								if(monthCharge!=null){
									checkSpMmsFeeDAO.updateSpUserCharge(obj,"month");
								}else{
									checkSpMmsFeeDAO.insertSpUserCharge(obj,"month");
								}
							}
						}
					}
				}
			}
			return true;
		}catch(Exception e){
			logger.error(obj+"_"+e.getMessage(),e);
			return false;
		}
	}
	
	/**
	 * Calls CheckSpFeeDAO.updateSpChargeMms under the same per-spId lock, and only logs its row
	 * count. It returns true when spId is 0 or below, and false if an exception is thrown.
	 */
	public static boolean updateSpFee(JSONObject obj){
		try{
			long spId = obj.getLongValue("spId");
			if(spId > 0){
				Object lock = locks.computeIfAbsent(String.valueOf(spId), k -> new Object());
				synchronized (lock){
					CheckSpFeeDAO checkFeeDao = new CheckSpFeeDAO();
					int result = checkFeeDao.updateSpChargeMms(obj);
					logger.info(obj+",result:"+result);
				}
			}
			return true;
		}catch(Exception e){
			logger.error(obj+"_"+e.getMessage(),e);
			return false;
		}
	}
	
	/**
	 * Runs only the day-record step of updateSpCharge, using the spId map and changing no balance.
	 * It returns true when nothing applies and false on an exception.
	 */
	public static boolean updateSpDayUserd(JSONObject obj){
		try{
			long spId = obj.getLongValue("spId");
			if(spId > 0){
				Object lock = locks.computeIfAbsent(String.valueOf(spId), k -> new Object());
				synchronized (lock){
					CheckSpMmsFeeDAO checkSpMmsFeeDAO = new CheckSpMmsFeeDAO();
					Map<String,String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
					if(spInfo != null){
						//日发送量
						String day_max_send = spInfo.get("day_max_send");
						if(day_max_send != null && !"".equals(day_max_send)){
							if(Long.valueOf(day_max_send)>0){
								String daySendKey = obj.getString("daySendKey");
								if(daySendKey!=null){
									String dayCharge = checkSpMmsFeeDAO.getSpUserCharge(daySendKey);
									if(dayCharge!=null){
										checkSpMmsFeeDAO.updateSpUserCharge(obj,"day");
									}else{
										checkSpMmsFeeDAO.insertSpUserCharge(obj,"day");
									}
								}
							}
						}
					}	
				}
			}
			return true;
		}catch(Exception e){
			logger.error(obj+"_"+e.getMessage(),e);
			return false;
		}
	}
	
	/**
	 * Runs only the month-record step, with the same lock, spId map and return rules as
	 * updateSpDayUserd.
	 */
	public static boolean updateSpMonthUserd(JSONObject obj){
		try{
			long spId = obj.getLongValue("spId");
			if(spId > 0){
				Object lock = locks.computeIfAbsent(String.valueOf(spId), k -> new Object());
				synchronized (lock){
					CheckSpMmsFeeDAO checkSpMmsFeeDAO = new CheckSpMmsFeeDAO();
					Map<String,String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
					if(spInfo != null){
						//月发送量
						String month_max_send = spInfo.get("month_max_send");
						if(month_max_send != null && !"".equals(month_max_send)){
							if(Long.valueOf(month_max_send)>0){
								String monthSendKey = obj.getString("monthSendKey");
								String monthCharge = checkSpMmsFeeDAO.getSpUserCharge(monthSendKey);
								if(monthCharge!=null){
									checkSpMmsFeeDAO.updateSpUserCharge(obj,"month");
								}else{
									checkSpMmsFeeDAO.insertSpUserCharge(obj,"month");
								}
							}
						}
					}	
				}
			}
			return true;
		}catch(Exception e){
			logger.error(obj+"_"+e.getMessage(),e);
			return false;
		}
	}
}

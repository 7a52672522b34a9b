/*
 * Deducts a send count or a money amount for an enterprise from a balance held in Redis and, when
 * the balance stays non-negative, queues a record of the deduction for later processing. Both
 * public checks follow the same path. They read the balance key, decrement it with incrBy, and
 * refund the same amount when the result is below zero. On success they build a LockModel that
 * putQ serializes and hands either to a Redis list or to SendToMQHandler, depending on mq_type.
 * Results come back as a map whose "flag" entry holds the outcome code; on success "value" holds
 * the balance after deduction.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.sms.channel.bo.LockModel;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpChargeHandler {
	private static Logger log = LoggerFactory.getLogger(SpChargeHandler.class);
	
	private static final FastDateFormat fdf_day = FastDateFormat.getInstance("yyyyMMdd");
	private static final FastDateFormat fdf_month = FastDateFormat.getInstance("yyyyMM");
	//失败日志写入目录，文件夹，文件前缀
	private static String checkfee_fail_path = SystemMessage.getString("checkfee_fail_path","/data/flume/fail/checkfee");
	/**
	 * Records whose queue send returns false or throws are written here, under checkfee_fail_path
	 * with the checkfee_fail_ prefix.
	 */
	private static FileIntervalWriter writer = new FileIntervalWriter(checkfee_fail_path, "checkfee_fail_");
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd");
	private static final String CHARGE_LEFTOVER = "CHARGE_LEFTOVER_";
	private static final String OPERATOR_DAY_SEND = "OPERATOR_DAY_SEND_";
	private static final String OPERATOR_MONTH_SEND = "OPERATOR_MONTH_SEND_";
	private static final String MONEY_LEFTOVER = "MONEY_LEFTOVER_";
	
	private static final String MESSAGE_TYPE_SMS = "sms"; //短信
	private static final String MESSAGE_TYPE_MMS = "mms"; //彩信
	private static final String MESSAGE_TYPE_MONEY = "money"; //金额
	
	/**
	 * Read once at class load; "mq" and "rocket" route putQ to SendToMQHandler, and any other
	 * value, including null, routes it to a Redis list.
	 */
	private static String mq_type = SystemMessage.getString("mq_type");
	/**
	 * 对redis前缀CHARGE_LEFTOVER_的key做扣减检查，通过后将日、月发送key一并投递到队列。
	 * @return 0检查通过 ,1 余额不足，2 日限量不足，3月限量不足，4 日月限量不足，-1系统异常
	 */
	public static Map<String, Long> validDayMonthChargeOperate(String spid, String userId, Long allnumber, String sub_account_billing_mode){
		Map<String, Long> resultMap = new HashMap<String, Long>();
		try {
			String chargeKey = CHARGE_LEFTOVER+spid;
			String acctType="";
			// Billing mode "1" switches to a per-user balance key CHARGE_LEFTOVER_<spid>_<userId>
			// and marks the record "sub"; any other value, blank or null, uses the enterprise-wide
			// key.
			if(StringUtils.isNotBlank(sub_account_billing_mode)&&sub_account_billing_mode.equals("1")){
				chargeKey=CHARGE_LEFTOVER+spid+"_"+userId;
				acctType="sub";
			}
			// Today's date is formatted and parsed back so the day key ends in yyyyMMdd and the
			// month key in yyyyMM; these keys are only carried in the queued record and are not
			// read here.
			String dateStr = fdf.format(Calendar.getInstance());
			Long dayLimit = 0L;
			Long monthLimit = 0L;
			String dayNowStr = fdf_day.format(DateUtils.parseDate(dateStr, new String[]{"yyyy-MM-dd"}));
			String daySendKey = OPERATOR_DAY_SEND+spid+"_"+userId+"_"+dayNowStr;
			String monthNowStr = fdf_month.format(DateUtils.parseDate(dateStr, new String[]{"yyyy-MM-dd"}));
			String monthSendKey = OPERATOR_MONTH_SEND+spid+"_"+userId+"_"+monthNowStr;
			
			// Each flag starts at 1 and is cleared only on the success path below; the day and
			// month flags are cleared only when the balance check passes.
			int chargeFlag = 1;
			int daySendFlag = 1;
			int monthSendFlag = 1;
			Long start = System.currentTimeMillis();
			String remainStr = JedisUtil.get(chargeKey);
			// With no balance key the map is returned empty, without a "flag" entry, and nothing
			// is deducted or queued.
			if(StringUtils.isBlank(remainStr)) {
				log.info("企业[{}]未进行企业发送条数初始化设置", spid);
			}else {
				Long start2 = System.currentTimeMillis();
				Long remain = Long.valueOf(remainStr);
				Long nowRemain = remain;
				// The decrement is the check: incrBy returns the balance after subtraction, so
				// concurrent callers each see their own result; remain is the earlier read and
				// serves only the log.
				nowRemain = JedisUtil.incrBy(chargeKey, -allnumber);
				Long cost2 = System.currentTimeMillis()-start2;
				StringBuffer sb = new StringBuffer();
				// Example: balance 10 and allnumber 4 gives 6, which passes; allnumber 15 gives
				// -5, which fails and is added back below.
				if(nowRemain>=0) {
					chargeFlag = 0;
					if(dayLimit==0) {
						daySendFlag=0;
					}
					if(monthLimit==0) {
						monthSendFlag=0;
					}
				}else {
					log.info("企业[{}]余额不足", spid);
				}
				
				if(chargeFlag==0&&daySendFlag==0&&monthSendFlag==0) {
					start2 = System.currentTimeMillis();
					Long nowDaySend = 0L;
					Long nowMonthSend = 0L;
					LockModel lockModel = new LockModel();
					lockModel.setSpId(Long.valueOf(spid));
					lockModel.setUserId(Long.valueOf(userId));
					lockModel.setAcctType(acctType);
					lockModel.setAllnumber(allnumber);
					lockModel.setMessageType(MESSAGE_TYPE_SMS);
					lockModel.setDaySendKey(daySendKey);
					lockModel.setDayNum(nowDaySend);
					lockModel.setMonthSendKey(monthSendKey);
					lockModel.setMonthNum(nowMonthSend);
					putQ(lockModel);
					resultMap.put("flag", 0L);
					resultMap.put("value", nowRemain);
					resultMap.put("daySend", nowDaySend);
					resultMap.put("monthSend", nowMonthSend);
					Long cost3 = System.currentTimeMillis()-start2;
					sb.append("chargeKey:").append(chargeKey).append(",remain:")
					 				.append(remain).append(",deduct:").append(allnumber)
					 				.append(",nowRemain:").append(nowRemain)
					 				.append("(").append(cost2).append("ms)")
									.append("(").append(cost3).append("ms)");
					log.info(sb.toString());
				}else {
					// Adds back exactly what was subtracted rather than restoring remain, so
					// deductions made by other callers in between are kept.
					nowRemain = JedisUtil.incrBy(chargeKey, allnumber);
					log.info("deduct fail chargeKey:"+chargeKey+",remain："+remain+",addcharge："+allnumber+",nowRemain:"+nowRemain);
					// Checked first, so a negative balance always reports 1 whatever the other
					// flags hold.
					if(chargeFlag==1) {
						resultMap.put("flag", 1L);
					}else if(daySendFlag==1 && monthSendFlag ==0) {
						resultMap.put("flag", 2L);
					}else if(daySendFlag==0 && monthSendFlag ==1) {
						resultMap.put("flag", 3L);
					}else if(daySendFlag==1 && monthSendFlag ==1) {
						resultMap.put("flag", 4L);
					}else {
						resultMap.put("flag", 1L);
					}
				}
			}
		} catch (ParseException e) {
			// Only ParseException is caught here; a NumberFormatException from a non-numeric
			// stored balance, spid or userId reaches the caller.
			e.printStackTrace();
			resultMap.put("flag", -1L);
		}
		return resultMap;
	}
	/**
	 * 对redis前缀MONEY_LEFTOVER_做检查。
	 * @return 0检查通过 ,1 余额不足，-1系统异常
	 */
	public static Map<String, Long> validDayMonthChargeMoney(String spid, Long allnumber){
		Map<String, Long> resultMap = new HashMap<String, Long>();
		try {
			// Same deduct-then-refund scheme on MONEY_LEFTOVER_<spid>, with no per-user key and no
			// day or month keys.
			String chargeKey = MONEY_LEFTOVER+spid;
			int chargeFlag = 1;
			Long start = System.currentTimeMillis();
			String remainStr = JedisUtil.get(chargeKey);
			Long cost1 = System.currentTimeMillis()-start;
			if(StringUtils.isBlank(remainStr)) {
				log.info("企业[{}]未进行企业发送条数初始化设置", spid);
			}else {
				Long start2 = System.currentTimeMillis();
				Long remain = Long.valueOf(remainStr);
				Long nowRemain = remain;
				nowRemain = JedisUtil.incrBy(chargeKey, -allnumber);
				Long cost2 = System.currentTimeMillis()-start2;
				StringBuffer sb = new StringBuffer();
				sb.append("chargeKey:").append(chargeKey).append(",remain：")
				 				.append(remain).append(",deduct：").append(allnumber)
				 				.append(",nowRemain:").append(nowRemain)
				 				.append("(").append(cost2).append("ms)")
								.append("(").append(cost1).append("ms)");
				// Logged before the outcome is decided, so refused deductions also appear here
				// with their negative nowRemain.
				log.info(sb.toString());
				if(nowRemain>=0) {
					chargeFlag = 0;
				}else {
					log.info("企业[{}]余额不足", spid);
				}
				if(chargeFlag==0) {
					start2 = System.currentTimeMillis();
					// Only spId, amount and the "money" type are set; that type makes putQ route
					// the record to check_sp_money.
					LockModel lockModel = new LockModel();
					lockModel.setSpId(Long.valueOf(spid));
					lockModel.setAllnumber(allnumber);
					lockModel.setMessageType(MESSAGE_TYPE_MONEY);
					putQ(lockModel);
					resultMap.put("flag", 0L);
					resultMap.put("value", nowRemain);
					cost2 = System.currentTimeMillis()-start2;
				}else {
					nowRemain = JedisUtil.incrBy(chargeKey, allnumber);
					log.info("deduct fail chargeKey:"+chargeKey+",remain："+remain+",addcharge："+allnumber+",nowRemain:"+nowRemain);
					resultMap.put("flag", 1L);
				}
			}
		} catch (Exception e) {
			// Any exception, including a non-numeric balance, yields flag -1.
			e.printStackTrace();
			resultMap.put("flag", -1L);
		}
		return resultMap;
	}
	
	/**
	 * Serializes the record with fastjson and adds a random 32-character lowercase hex UUID. It
	 * sends the result to check_sp_money for money records and to check_sp_fee for all others. A
	 * false return from send3, or any exception, writes msg to the fail file as far as it was
	 * built.
	 */
	private static void putQ(LockModel lockModel) {
		String msg = "";
		try {
			String messageType = lockModel.getMessageType();
			if(MESSAGE_TYPE_MONEY.equals(messageType)) {
				String tmpmsg = JSON.toJSONString(lockModel);
				JSONObject json = JSONObject.parseObject(tmpmsg);
				String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
				json.put("UUID", uuid);
				msg = json.toJSONString();
				if(!"mq".equals(mq_type) && !"rocket".equals(mq_type)) {
					long len = JedisUtil.lpush("check_sp_money", msg);
					// A length of 1000 or more is only logged; the push has already happened.
					if(len>=1000) {
						log.info("len:"+len+",topic:"+"check_sp_money");
					}
				}else {
					//发MQ
					boolean send_result = SendToMQHandler.getInstance().send3(msg, "check_sp_money", "fee",uuid);
					if(send_result==false){
						writer.writeRecord(msg);
					}
				}
			}else {
				String tmpmsg = JSON.toJSONString(lockModel);
				JSONObject json = JSONObject.parseObject(tmpmsg);
				String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
				json.put("UUID", uuid);
				msg = json.toJSONString();
				if(!"mq".equals(mq_type) && !"rocket".equals(mq_type)) {
					long len = JedisUtil.lpush("check_sp_fee", msg);
				}else {
					//发MQ
					boolean send_result = SendToMQHandler.getInstance().send3(msg, "check_sp_fee", "fee",uuid);
					if(send_result==false){
						writer.writeRecord(msg);
					}
				}
			}
		} catch (Exception e) {
			log.error(msg+"_"+e.getMessage(), e);
			writer.writeRecord(msg);
		}
	}
}

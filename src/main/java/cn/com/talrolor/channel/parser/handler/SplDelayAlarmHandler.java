/*
 * Decides, per configured SP, whether SMS delivery is too slow or has too many unknown receipts,
 * and pushes alarm messages to a Redis list. Each alarmExec call advances five independent tick
 * counters; when one reaches its configured scan count, stat runs for that category. stat reads
 * delay-summary rows for a minute-aligned window ending delay_time minutes ago, totals them, and
 * compares a truncated percentage with the configured threshold. On a breach, getAlarmMsg fills
 * the text template and getMsgContent wraps it before the JSON is pushed. The counters and config
 * are per-instance and unsynchronized.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.SmsDelaySummaryDAO;
import cn.com.talrolor.entry.AlarmDelayRatio;
import cn.com.talrolor.util.Constants;
import cn.com.talrolor.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplDelayAlarmHandler{
	
	private Logger logger = LoggerFactory.getLogger(SplDelayAlarmHandler.class);
	public static final String REDIS_MSG_TOPIC = "alarm_log";
	
	/**
	 * The pattern writes seconds as a literal 00, so window bounds are truncated to the whole
	 * minute.
	 */
	private  static FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:00");
	private  static FastDateFormat sdf1 = FastDateFormat.getInstance("yyyy-MM-dd");
	
	/**
	 * Counts alarmExec calls since the last stat run for each category; reset to 0 after each run.
	 */
	private int ten_scan_time;
	private int twen_scan_time;
	private int thir_scan_time;
	private int six_scan_time;
	private int unknow_scan_time;
	private AlarmDelayRatio config;
	
	public Logger getLogger() {
		return logger;
	}

	public AlarmDelayRatio getConfig() {
		return config;
	}

	public void setConfig(AlarmDelayRatio config) {
		this.config = config;
	}

	public SplDelayAlarmHandler(AlarmDelayRatio config) {
		this.config = config;
	}
	
	/**
	 * Example: with a ten scan count of 3, the ten check runs on the 3rd, 6th, 9th call, and so
	 * on; the five categories are checked in a fixed order within one call.
	 */
	public void alarmExec(){
		//小于10s告警
		this.ten_scan_time++;
		int ten_scan_time_conf = config.getTen_scan_time();
		// A configured count of 0 disables the category, because the equality test can then never
		// pass.
		if(ten_scan_time_conf!=0 && this.ten_scan_time==ten_scan_time_conf){
			stat(ten_scan_time_conf,"ten");
			this.ten_scan_time=0;
		}
		//小于20s告警
		this.twen_scan_time++;
		int twen_scan_time_conf = config.getTwen_scan_time();
		if(twen_scan_time_conf!=0 && this.twen_scan_time==twen_scan_time_conf){
			stat(twen_scan_time_conf,"twen");
			this.twen_scan_time=0;
		}
		//小于30s告警
		this.thir_scan_time++;
		int thir_scan_time_conf = config.getThir_scan_time();
		if(thir_scan_time_conf!=0 && this.thir_scan_time==thir_scan_time_conf){
			stat(thir_scan_time_conf,"thir");
			this.thir_scan_time=0;
		}
		//小于60s告警
		this.six_scan_time++;
		int six_scan_time_conf = config.getSix_scan_time();
		if(six_scan_time_conf!=0 && this.six_scan_time==six_scan_time_conf){
			stat(six_scan_time_conf,"six");
			this.six_scan_time=0;
		}
		//未知比例告警
		this.unknow_scan_time++;
		int unknow_scan_time_conf = config.getUnknow_scan_time();
		if(unknow_scan_time_conf!=0 && this.unknow_scan_time==unknow_scan_time_conf){
			stat(unknow_scan_time_conf,"unknow");
			this.unknow_scan_time=0;
		}
	}
	
	
	/**
	 * 延迟统计业务逻辑
	 */
	public void stat(int scan_time_conf,String type){
		SmsDelaySummaryDAO dao = new SmsDelaySummaryDAO();
		int ten_arrive_succ_rate = config.getTen_arrive_succ();
		int twen_arrive_succ_rate = config.getTwen_arrive_succ();
		int thir_arrive_succ_rate = config.getThir_arrive_succ();
		int six_arrive_succ_rate = config.getSix_arrive_succ();
		int unknow_rate = config.getUnknow();
		
		int delay_time= config.getDelay_time();
		//统计时间窗口：[当前时间-延迟-扫描时长, 当前时间-延迟]
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, -delay_time);
		String end_time = sdf.format(c.getTime());
		c.add(Calendar.MINUTE, -scan_time_conf);
		String start_time = sdf.format(c.getTime());
		List<Map<String,Integer>> list = dao.getDelayListByTime(start_time, end_time, config.getSp_id());
		int sendCount=0,ten_arrive_num=0,twen_arrive_num=0,thir_arrive_num=0,six_arrive_num=0,unknow_num=0;
			String alarmIds = "";
		if(list!=null && list.size()>0){
			for(Map<String,Integer> map:list){
				 // Each row must hold non-null values for every key read here, since they are
				 // unboxed into int sums.
				 ten_arrive_num+=(map.get("five_less")+map.get("ten_less"));
				 twen_arrive_num+=map.get("ten_to_twenty");
				 thir_arrive_num+=map.get("twenty_to_thirty");
				 six_arrive_num += map.get("thirty_to_sisty");
				 Integer submit_succ = map.get("all_number");
				 Integer submit_fail = map.get("submit_fail");
				 Integer arrive_succ = map.get("arrive_succ");
				 Integer arrive_fail = map.get("arrive_fail");
				 // Unknown means submitted but with no success or failure receipt. Example:
				 // all_number 100, submit_fail 4, arrive_succ 80, arrive_fail 10 gives 14 unknown
				 // and adds 104 to sendCount.
				 Integer un = submit_succ + submit_fail - arrive_succ - arrive_fail;
				 unknow_num +=  un;
				 
				 sendCount+=submit_succ+submit_fail;
				// Builds a comma-joined list of row ids in query order, sent as alarmIds.
				if(StringUtils.isBlank(alarmIds))
			    	 alarmIds = map.get("id") + "";
			     else
			    	 alarmIds = alarmIds + "," + map.get("id");
				 
			}
			// Turns the bucket counts into cumulative ones, so each bucket also covers the faster
			// ones. Example: 50, 20, 10, 5 become 50, 70, 80, 85.
			twen_arrive_num += ten_arrive_num;
			thir_arrive_num += twen_arrive_num;
			six_arrive_num += thir_arrive_num;
		
		}
		//确定是否满足告警
		boolean flag = false;
		String msgHead = "";
		Integer min_num=config.getMin_num();
		Integer alarmNum = 0;
		Integer alarmRate = 0;
		
		Integer unknowRate = 0;
		// The total must strictly exceed min_num; an empty window gives sendCount 0 and goes to
		// the else log.
		if(sendCount>0 && sendCount > min_num){
			// 小于10s告警
			if ("ten".equals(type)) {
				logger.info(type+","+start_time + "-" + end_time + "=====>>>spAlarm:spId:" + config.getSp_id()+",sendCount:"+sendCount+",ten_arrive_num:"+ten_arrive_num+",tenRate:"+ten_arrive_succ_rate);
				msgHead = "小于10s告警,";
				alarmNum=ten_arrive_num;
				if(scan_time_conf>0){
					// The percentage is truncated toward zero. Example: 70 of 104 gives 67.3, so
					// 67, and an alarm fires only if the configured success rate is above 67.
					int rate = new Double((ten_arrive_num*1.0 / sendCount * 100.0)).intValue();
					if (ten_arrive_succ_rate > rate) {
						flag = true;
						alarmRate = rate;
					}
				}
			}
			// 小于20s告警
			if ("twen".equals(type)) {
				logger.info(type+","+start_time + "-" + end_time + "=====>>>spAlarm:spId:" + config.getSp_id()+",sendCount:"+sendCount+",twen_arrive_num:"+twen_arrive_num+",twenRate:"+twen_arrive_succ_rate);
				msgHead = "小于20s告警,";
				alarmNum=twen_arrive_num;
				if(scan_time_conf>0){
					int rate = new Double((twen_arrive_num*1.0/sendCount*100.0)).intValue();
					if(twen_arrive_succ_rate>rate){
						flag=true;
						alarmRate = rate;
					}
				}
			}
			// 小于30s告警
			if ("thir".equals(type)) {
				msgHead = "小于30s告警,";
				alarmNum=thir_arrive_num;
				logger.info(type +","+start_time + "-" + end_time + "=====>>>spAlarm:spId:" + config.getSp_id()+",sendCount:"+sendCount+",thir_arrive_num:"+thir_arrive_num+",thirRate:"+thir_arrive_succ_rate);
				if(scan_time_conf>0){
					int rate = new Double((thir_arrive_num*1.0/sendCount*100.0)).intValue();
					if(thir_arrive_succ_rate>rate){
						flag=true;
						alarmRate = rate;
					}
				}
			}
			//小于60s告警
			if ("six".equals(type)) {
				msgHead = "小于60s告警,";
				alarmNum=six_arrive_num;
				logger.info(type +","+start_time + "-" + end_time + "=====>>>spAlarm:spId:" + config.getSp_id()+",sendCount:"+sendCount+",six_arrive_num:"+six_arrive_num+",sixRate:"+six_arrive_succ_rate);
				if(scan_time_conf>0){
					int rate = new Double((six_arrive_num*1.0/sendCount*100.0)).intValue();
					if(six_arrive_succ_rate>rate){
						flag=true;
						alarmRate = rate;
					}
				}
			}
			//未知比例告警
			unknowRate = new Double(unknow_num*1.0/sendCount*100.0).intValue();
			
			// unknowRate is computed for every type because every message includes it. This alarm
			// fires when the rate is strictly above the threshold, and it leaves alarmNum and
			// alarmRate at 0.
			if ("unknow".equals(type)) {
				logger.info(type +","+start_time + "-" + end_time + "=====>>>spAlarm:spId:" + config.getSp_id()+",sendCount:"+sendCount+",unknow_num:"+unknow_num+",unknowRateConf:"+unknow_rate+",unknowRateNow:"+unknowRate);
				msgHead = "未知告警,";
				if(scan_time_conf>0 && unknow_rate<unknowRate){
					flag=true;
				}
			}
			
			
			// flag can be set only by the branch matching type, so each stat call sends at most
			// one message.
			if (flag) {
				// Failures are logged and swallowed, so alarmExec still goes on to the remaining
				// categories.
				try {
					// 生成告警消息
					String alarmContent = getAlarmMsg(msgHead+config.getAlarm_content(), sendCount+"", alarmNum+"", unknow_num+"", alarmRate+"%", unknowRate+"%");
					Map<String, String> msg = getMsgContent(alarmContent, alarmIds);
					// 推送告警消息到redis
					JedisUtil.lpush(0, REDIS_MSG_TOPIC,
							new String[] { JSONObject.toJSONString(msg) });
					logger.info(type +",发送告警信息"+" 企业ID:"+config.getSp_id()+", 告警内容:"+JSONObject.toJSONString(msg));
				} catch (Exception e) {
					logger.error(type +","+ start_time + "-" + end_time + "=====>>>spAlarm:spId:" + config.getSp_id()
							+ ". 告警生成异常！", e);
				}
			}
			
		}else{
			// Reached when the window has no rows or too few sends; no message is produced.
			logger.info(type +","+start_time + "-" + end_time +":不满足延迟告警条件,"+"企业ID:"+config.getSp_id()+",发送总数:"+sendCount+",本轮未发送或小于最小发送数");
		}
	}
	/**
	 * 处理动态模板告警信息的替换
	 * @param alarmContent
	 * @return
	 */
	public static String getAlarmMsg(String alarmContent,String sendCount,String arrive_num,String unknow,String arrive_num_rate,String unknow_rate){		
		// Placeholders in Constants.ALARM_DELAY map by index to values in the order count, arrive
		// number, unknown, arrive rate, unknown rate. Each replace swaps every occurrence, and the
		// presence check reads the untouched template.
		String newMsg = alarmContent;
		String[] values = {sendCount,arrive_num,unknow,arrive_num_rate,unknow_rate};
		for(int i=0,len=Constants.ALARM_DELAY.length;i<len;i++){
			    String param = Constants.ALARM_DELAY[i];
			    if(alarmContent.contains(param))
			       newMsg = newMsg.replace(param, values[i]+"");
			    
		}
		return newMsg;
	}
	
	/**
	 * 组装推送到redis的告警消息
	 */
	public Map<String,String> getMsgContent(String message,String alarmIds){
		// The msgType and alarmType codes are fixed strings; the recipients and the object type
		// come from config.
		String alarmType = config.getAlarm_type();
		Map<String,String> msg = new HashMap<String,String>();
		msg.put("msgType", "1");
		msg.put("alarmType", "4");
		msg.put("alarmEmail", config.getEmail());
		msg.put("alarmMdn", config.getPhone());
		msg.put("alarmObjectType", alarmType);
		msg.put("alarmContent", message);
		msg.put("alarmIds", alarmIds);
		return msg;
	}
	
	/**
	 * Prints a formatted minute one minute back, a substituted sample template, and a truncated
	 * ratio: 13 of 15 gives 86.
	 */
	public static void main(String[] args) {

		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, -1);
		
		String dateFmt = sdf.format(c.getTime());
		System.out.println(dateFmt);
		String a = getAlarmMsg("小于60s告警,总数26回执数量{reportnumber}未知数量{unknownumber}回执率{reportPercent}未知率{unknowPercent}\t", "123","11","10","12","55");
		
		System.out.println(a);
		
		long arrive_succ = 13;
		long arrive_succ2 = 15;
		Integer unknowRate = new Double(arrive_succ*1.0/arrive_succ2*100.0).intValue();
		System.out.println(unknowRate);

	}

	
}

/*
 * Raises a daily-send-limit alarm for one enterprise. Every configured number of alarmExec calls
 * it checks a per-day Redis flag, and when that flag is "1" it pushes an alarm message built from
 * the config onto the alarm_log list.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.entry.DayLimitMonitorEntry;
import cn.com.talrolor.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpDayLimitMonitorAlarmHandler  {
	
	private Logger logger = LoggerFactory.getLogger(SpDayLimitMonitorAlarmHandler.class);
	
	/**
	 * volatile so that a config replaced through setConfig is seen by the thread calling
	 * alarmExec.
	 */
	private volatile DayLimitMonitorEntry config = null;//配置信息
	
	public static final int TIME_UNIT = 60000;
	
	private int type;

	public static final String REDIS_MSG_TOPIC = "alarm_log";
	
	private int dayLimitInterval;
	
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public SpDayLimitMonitorAlarmHandler(DayLimitMonitorEntry config){
		this.config = config;
	}
	
	public void alarmExec() throws Exception{
		// Counts calls: with an interval of 5 the flag is checked on the 5th, 10th and later
		// multiples, and the counter resets to 0 after each check.
		dayLimitInterval++;
		int dayLimitIntervalConf = config.getDayLimitInterval();
		if(dayLimitIntervalConf == dayLimitInterval){
			dayLimitAlertStat("dayLimit");
			dayLimitInterval = 0;
		}
		logger.info(config.getSpId()+",dayLimitIntervalConf:"+dayLimitIntervalConf);
	}

	
	public void dayLimitAlertStat(String type) throws Exception{
		FastDateFormat fdf_day = FastDateFormat.getInstance("yyyyMMdd");
		String dayLimitAlertKey = "DaySendLimitAlert:"+config.getSpId()+":"+fdf_day.format(new Date());
		// The key carries today's date as yyyyMMdd, so the alarm is pushed again on every check
		// while that day's flag stays "1".
		if("1".equals(JedisUtil.get(dayLimitAlertKey))){
			String alarmContent = config.getAlarmContent();
			Map<String,String> msg = getMsgContent(alarmContent);
			JedisUtil.lpush(0, REDIS_MSG_TOPIC, JSONObject.toJSONString(msg));
			logger.info(type +",发送告警信息 企业ID:"+config.getSpId()+", 告警内容:"+ msg);
		}
	}
    
    
    private Map<String, String> getMsgContent(String message)
    {
    	//从配置信息读取
    	String alarmType = config.getAlarmType();
	    Map<String, String> msg = new HashMap<String, String>();
   		// msgType and alarmType are fixed at "1"; only the object type, content, email and phone
   		// come from the config.
   		msg.put("msgType", "1");
    	msg.put("alarmType", "1");
   		msg.put("alarmObjectType", alarmType);
	    msg.put("alarmContent", message);
	    msg.put("alarmEmail", config.getEmail());
	    msg.put("alarmMdn", config.getPhone());
	    return msg;
    }

    public DayLimitMonitorEntry getConfig() {
        return config;
    }

    public void setConfig(DayLimitMonitorEntry config) {
        this.config = config;
    }
}

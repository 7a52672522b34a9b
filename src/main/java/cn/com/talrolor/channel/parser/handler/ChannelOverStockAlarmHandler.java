/*
 * Watches one channel's message backlog in Redis and pushes status and alarm messages onto the
 * "alarm_log" list. Each pass of run adds up the lengths of the channel's three queue lists and
 * compares the total with the configured threshold. At or above the threshold it pushes a msgType
 * "0" status of "1" and tries to send a msgType "1" alarm. Below the threshold it pushes a status
 * of "0". sendAlarmMsg limits alarms with an expiring "over_stack_" flag, and the loop sleeps the
 * configured number of minutes between passes.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.AlarmPaOverStock;
import cn.com.talrolor.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelOverStockAlarmHandler extends Thread {

	private static Logger logger = LoggerFactory.getLogger(ChannelOverStockAlarmHandler.class);
	
	/**
	 * Milliseconds per minute, so the minute-based scan interval can be passed to Thread.sleep.
	 */
	public final static int TIME_UNIT = 60 * 1000;
	/**
	 * Redis list that receives both the status updates and the alarm messages, always in database
	 * index 0.
	 */
	public final static String REDIS_MSG_TOPIC = "alarm_log";
	
	private AlarmPaOverStock config = null;
	
	/**
	 * Redis database index that holds the "pm_" channel send queues, the same index
	 * ChannelReduceAlarmHandler pushes test messages into.
	 */
	private static int CHANNEL_QUEUE_INDEX = 3;
	private static String mq_prefix = "pm_";
	
	public AlarmPaOverStock getConfig() {
		return config;
	}

	public void setConfig(AlarmPaOverStock config) {
		this.config = config;
	}

	/**
	 * Volatile so that setRuning(false) from another thread is seen by the loop, which still
	 * finishes its current pass and sleep before it exits.
	 */
	private volatile boolean runing = true;

	public boolean isRuning() {
		return runing;
	}

	public void setRuning(boolean runing) {
		this.runing = runing;
	}

	public ChannelOverStockAlarmHandler(AlarmPaOverStock config) {
		this.config = config;
	}

	@Override
	public void run() {
		
		while (runing) {
			logger.info("ChannelOverStockAlarmHandler Start,and runing is" + runing);
			String scanTime = config.getDataScanTime();
			// Default of 10 minutes, set before the try so that the sleep still has a value when
			// dataScanTime is blank or fails to parse.
			int scanInterval = 10;							//扫描间隔时间（分钟）
			
			try{
				if(config != null){
					
					if(scanTime != null && !"".equals(scanTime)){
						// A non-numeric value throws here, the exception is caught below, the pass
						// is skipped and the default 10 minutes is slept.
						scanInterval = Integer.parseInt(scanTime.trim());
					}
					
					int alarmQueueSize = config.getAlarmQueueSize();			//通道拥堵阈值
					int channelId = config.getChannelId();
					long channelStock = JedisUtil.llen(CHANNEL_QUEUE_INDEX, mq_prefix + channelId);
					long channelStock_hy = JedisUtil.llen("channel_hy_" + channelId);
					long channelStock_yx = JedisUtil.llen("channel_yx_" + channelId);
					
					// The backlog is the sum of all three lists, for example 120 + 30 + 0 = 150,
					// which triggers with a threshold of 150 because the comparison is >=.
					channelStock = channelStock + channelStock_hy + channelStock_yx;
					
					if(channelStock >= alarmQueueSize){		//当通道积压量达到积压临界值时
						
						logger.info("ChannelOverStockAlarmHandler Start,and 通道积压量临界值为："+ config.getChannelId() +": "+alarmQueueSize+": "+channelStock);

						//修改通道积压后状态 queue_size_status 为 1积压状态
						logger.info("修改通道积压后状态queue_size_status为1积压状态");
						// The "1" status is pushed on every pass while the backlog stays high,
						// even when the alarm itself is held back by the interval flag.
						updateStatus(channelId, "1");
						
						logger.info("=======updataChannelStockStatus改为1积压状态结束！");

						String alarmContent = config.getAlarmContent();
						// Replaces the "{num}" placeholder with the total, for example "backlog
						// {num}" becomes "backlog 150". A null alarm content throws here, after
						// the status push has already happened.
						alarmContent = alarmContent.replace("{num}", channelStock + "");
						Map<String, String> msg = getMsgContent(String.valueOf(channelId), alarmContent);
						
						sendAlarmMsg(msg);
						logger.info("发送积压告警信息 通道ID:" + channelId + ", 告警内容:" + JSONObject.toJSONString(msg));
						
					}else if(channelId == config.getChannelId() && channelStock < alarmQueueSize){	//当通道积压量低于积压临界值时
						//修改通道积压后状态 queue_size_status 为 0正常状态
						logger.info("修改通道积压后状态queue_size_status为0正常");
						// The "0" status is likewise pushed on every pass while the backlog stays
						// below the threshold.
						updateStatus(channelId,"0");
					}
				}

				logger.info("=============ChannelOverStockAlarmHandler end!");
			}catch (Exception e) {
				
				e.printStackTrace();
				logger.error(e.getMessage(),e);
			}
			
			try {
				// The sleep runs even after a caught exception. An interrupt is only printed, so
				// the loop goes on and rechecks runing.
				Thread.sleep(scanInterval * TIME_UNIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Builds a msgType "0" record telling the consumer of alarm_log to set queue_size_status for
	 * the channel, and lpushes it into database 0. All values are strings.
	 */
	public void updateStatus(int channelId,String status) {
		//更新通道积压后状态
		JSONObject alarm_json = new JSONObject();
		alarm_json.put("msgType", "0");						//消息类型
		alarm_json.put("dbColName", "queue_size_status");	//数据库字段名
		alarm_json.put("channelId", String.valueOf(channelId));	//所需更改的通道ID
		alarm_json.put("status", status);					//所需更改的状态
		JedisUtil.lpush(0, REDIS_MSG_TOPIC, alarm_json.toString());
	}
	
	/**
	 * Builds a msgType "1" alarm with alarmType fixed to "2". The contact fields and object type
	 * come straight from config.
	 */
	private Map<String, String> getMsgContent(String channelId, String alarmContent){
		String alarmType = config.getAlarmObjectType();
		
		Map<String, String> msg = new HashMap<String, String>();
		
		msg.put("msgType", "1");				//消息类型
		msg.put("alarmType", "2");
		msg.put("alarmEmail", config.getEmail());
		msg.put("alarmMdn", config.getPhone());
		msg.put("alarmObjectType", alarmType);	//通道积压
		msg.put("channelId", channelId);		//告警通道
		msg.put("alarmContent", alarmContent);	//告警内容
		
		return msg;
	}
	
	private void sendAlarmMsg(Map<String, String> msg){	
		int interval = config.getAlarmIntervalTime();
		int channelId = config.getChannelId();
		String flag = JedisUtil.get("over_stack_" + channelId);
		
		// The alarm goes out only when the flag is absent. Setting the flag before the push starts
		// the quiet period even if the push fails.
		if(!("1".equals(flag))){	//告警间隔期内未告警过
			
			//设置告警标识Redis，避免在该间隔期内接着告警
			JedisUtil.setex("over_stack_" + channelId, "1", interval * 60);

			JedisUtil.lpush(0, REDIS_MSG_TOPIC, JSONObject.toJSONString(msg));
			
			logger.info("发送积压告警信息 通道ID:" + channelId + ", 告警内容:" + JSONObject.toJSONString(msg));
			
		}else{
			
			logger.info("=====>>>积压告警间隔时间未到，不发告警信息 channelId:" + channelId + ",msg:" + msg);
		}
	}
}

/*
 * Runs one monitoring thread per SP that checks two alarm rules from its SendCountStrategyConfig
 * on each pass. The first rule covers messages sent in the last scanMinutes, summed from
 * per-minute Redis counters; the second covers the average per-minute speed, summed from the
 * sms_sp_delay_ratio table. The checks run only while the config handler reports the strategy
 * enabled, then the thread sleeps scanMinutes, so the window and the pass interval have the same
 * length. Each rule fires on an absolute excess or on a percentage threshold. sendAlarm fills a
 * text template, pushes JSON to the Redis list alarm_log and sets an expiring key that silences
 * that alarm type for the SP. The loop exits once stop is set.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.bo.SendCountStrategyConfig;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.SendCountStrategyConfigHandler;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendCountStrategyHandler  extends HookThread {

	private final Logger logger = LoggerFactory.getLogger(SendCountStrategyHandler.class);
	private final String spId;
	private final SendCountStrategyConfig config;
	private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

	private static final String ALARM_TYPE_SEND_COUNT = "sendCountAlarm";

	private static final String ALARM_TYPE_SEND_SPEED = "sendSpeedAlarm";

	public SendCountStrategyHandler(String spId, SendCountStrategyConfig config) {
		this.spId = spId;
		this.config = config;
		// Only names the thread; the constructor does not call start().
		setName(spId + "_SendCountStrategyHandlerThread");
	}

	public SendCountStrategyConfig getConfig() {
		return config;
	}

	@Override
	public void run() {

		logger.info(spId + "SendCountStrategyHandler start run...");

		// The parsed delayTime is both the sleep between passes and the window length; unparseable
		// or non-positive values fall back to 1, so "5" gives a five-minute window checked every
		// five minutes.
		int scanMinutes = 1;
		try {
			scanMinutes = Integer.parseInt(config.getDelayTime());
		} catch (Exception e) {
			logger.error(spId + "SendCountStrategyHandler parse delayTime,use default", e);
		}
		if (scanMinutes <= 0) {
			scanMinutes = 1;
		}
		// The raw string is kept only for the log line, which can therefore show a value other
		// than the minutes actually slept.
		String delayTime = config.getDelayTime();
		while (!stop) {

			//判断当前对象在配置表对应的配置是否 1开启 2还没到开始时间或者已经超过结束时间
			boolean isEnable = SendCountStrategyConfigHandler.getInstance().getSendCountStrategyIsEnable(config, spId);
			if(isEnable) {
				//1.检查发送条数
				processSendCount(scanMinutes);
				//2.检查平均发送速度
				processSendSpeed(scanMinutes);
			} else{
				logger.info(spId+"SendCountStrategyHandler is disable,config error or time error");
			}
			try {
				logger.info(spId + "SendCountStrategyHandler run end,start sleep:" + delayTime + "minutes");
				TimeUnit.MINUTES.sleep(scanMinutes);
			} catch (Exception e) {
				logger.error(spId + "SendCountStrategyHandler thread exception:" + e.getMessage(), e);
			}
		}
		logger.info("SendCountStrategyHandler stop run...");

	}


	private void processSendCount(int scanMinutes) {

		try {

			logger.info(spId + "SendCountStrategyHandler send count process,params:"+ config);
			// 发送条数基数
			Integer countBase = config.getCountBase();
			// Without a positive base the count rule is off; the base is also the divisor below.
			if (countBase == null || countBase <= 0) {
				return;
			}
			Integer countIncr = config.getCountIncr(); //超出了的时候告警
			if (countIncr == null) {
				countIncr = 0;
			}
			Integer countRate = config.getCountRate(); //相比超出百分比告警
			if (countRate == null) {
				countRate = 0;
			}
			//在配置的时间范围内，获取redis中记录该sp的发送条数
			int alreadySendCount = this.getSendCountFromRedis(scanMinutes);
			// Nothing sent in the window, or a Redis failure before any value was read, ends the
			// check.
			if (alreadySendCount <= 0) {
				return;
			}

			int realOverCount = alreadySendCount - countBase;

			//相比超出百分比
			int rate = 0;
			if (realOverCount <= 0) {
				rate = 0;
			} else {
				// Excess over base as a whole percentage, rounded to two decimals before
				// multiplying: 1500 sent against base 1000 gives 500/1000 = 0.50, rate 50; an
				// excess of 1 on base 3 gives 0.33, rate 33.
				rate = new BigDecimal(realOverCount).divide(new BigDecimal(countBase), 2, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).intValue();
			}

			logger.info(spId + "SendCountStrategyHandler send count process,"+"alreadySendCount:" + alreadySendCount +",countBase:"+countBase + ",countIncr:" + countIncr + ",countRate:" + countRate + ",realOverCount:" + realOverCount + ",rate:" + rate);

			Map<String, String> dataObj = new HashMap<>();
			dataObj.put("countBase", countBase.toString());
			dataObj.put("countIncr", countIncr.toString());
			dataObj.put("countRate", countRate.toString());
			dataObj.put("overCount", String.valueOf(alreadySendCount));
			dataObj.put("overCountRate", (rate > 0 ? (rate + "%") : ""));

			// Absolute rule: with base 1000 and countIncr 200, 1201 sent fires and 1200 does not.
			if (realOverCount > countIncr) {
				sendAlarm(ALARM_TYPE_SEND_COUNT, dataObj, config.getAlarmContent());
			}

			// A countRate of 0 disables the percentage rule; if both rules fire, the second
			// sendAlarm normally finds the key set by the first and only logs.
			if (countRate > 0) {
				if (rate > countRate) {
					sendAlarm(ALARM_TYPE_SEND_COUNT, dataObj, config.getAlarmContent());
				}
			}

		} catch (Exception e) {
			logger.error(spId + "processSendCount process exception:" + e.getMessage(), e);
		}
	}

	//检查平均速度
	private void processSendSpeed(int scanMinutes) {

		logger.info(spId + "SendCountStrategyHandler send speed process,params:" + config);

		try {

			Integer speedBase = config.getSpeedBase();
			// A missing or non-positive speedBase disables the speed rule.
			if (speedBase == null || speedBase <= 0) {
				return;
			}
			Integer speedIncr = config.getSpeedIncr();
			if (speedIncr == null) {
				speedIncr = 0;
			}
			Integer speedRate = config.getSpeedRate();
			if (speedRate == null) {
				speedRate = 0;
			}

			//在配置的时间区间类统计的mysql表sms_sp_delay_ratio字段：all_number + submit_fail
			long sendSpeedTotal = this.getSendSpeedFromMysql(scanMinutes);
			if (sendSpeedTotal == 0) {
				return;
			}

			//平均每分钟发送量：总发送量/执行任务的延迟时间
			double averageSpeedPerMinutes = new BigDecimal(sendSpeedTotal).divide(new BigDecimal(scanMinutes), 2, RoundingMode.HALF_UP).doubleValue();
			//超出的值
			double realOverSpeed = averageSpeedPerMinutes - speedBase;

			//平均速度相比基数的百分比
			int overSpeedRate = 0;
			if (averageSpeedPerMinutes <= 0) {
				overSpeedRate = 0;
			} else {
				// Here the rate is the whole average relative to the base, not the excess: an
				// average of 120 against base 100 gives 1.20, rate 120.
				overSpeedRate = new BigDecimal(averageSpeedPerMinutes).divide(new BigDecimal(speedBase), 2, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).intValue();
			}

			logger.info(spId + "SendCountStrategyHandler send speed process,averageSpeedPerMinutes:" + averageSpeedPerMinutes + ",realOverSpeed:" + realOverSpeed + ",overSpeedRate:" + overSpeedRate);

			Map<String, String> dataObj = new HashMap<>();
			dataObj.put("speedBase", speedBase.toString());
			dataObj.put("speedIncr", speedIncr.toString());
			dataObj.put("speedRate", speedRate.toString());
			// Holds the window total rather than the per-minute average.
			dataObj.put("overSpeed", String.valueOf(sendSpeedTotal));
			dataObj.put("overSpeedRate", (overSpeedRate > 0 ? (overSpeedRate + "%") : ""));

			// With base 100 and speedIncr 10, an average of 120 exceeds by 20 and fires.
			if (realOverSpeed > speedIncr) {
				sendAlarm(ALARM_TYPE_SEND_SPEED, dataObj, config.getAlarmSpeedContent());
			}
			if (speedRate > 0) {
				if (overSpeedRate > speedRate) {
					sendAlarm(ALARM_TYPE_SEND_SPEED, dataObj, config.getAlarmSpeedContent());
				}
			}

		} catch (Exception e) {
			logger.error(spId + "processSendSpeed process exception:" + e.getMessage(), e);
		}
	}

	//获取在设定的时间区间里面，每分钟的记录的和
	private int getSendCountFromRedis(int scanMinutes) {

		int alreadySendCount = 0;

		String key;
		String val;

		//安全起见，获取指定时间的上一分钟，再计算需要获取的数据
		LocalDateTime now = LocalDateTime.now().minusMinutes(1);

		try {

			for (int i = 0; i < scanMinutes; i++) {

				// Keys step back one minute at a time from the previous minute: at 10:05 with
				// scanMinutes 3 their minutes are 10:04, 10:03 and 10:02.
				String currentMinutes = dateTimeFormatter.format(now.minusMinutes(i));
				key = "sendCountSt_" + spId + "_" + currentMinutes;

				val = JedisUtil.get(key);

				logger.info(spId + "getSendCountFromRedis key:" + key + ",val:" + val);

				if (StrUtil.isNotBlank(val)) {
					//计算分钟数据之和
					alreadySendCount += Integer.parseInt(val);
				}
			}

			logger.info(spId + "process send count redis pipeline get alreadySendCount:" + alreadySendCount);
		} catch (Exception e) {
			logger.error(spId + "process send count redis pipeline exception:" + e.getMessage(), e);
		}

		return alreadySendCount;
	}

	private long getSendSpeedFromMysql(int scanMinutes) {

		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {

			connection = DbUtil.getConnection();
			if (connection == null) {
				logger.info("[channelSendCountAndSpeedMonitorAlarmHandler] get connection is null");
				return 0;
			}

			String sql = "select sum(IFNULL(all_number, 0) + IFNULL(submit_fail, 0)) from sms_sp_delay_ratio where CREATETIME >= str_to_date(?, '%Y%m%d%H%i') and CREATETIME < str_to_date(?, '%Y%m%d%H%i') and SPID = ?";
			ps = connection.prepareStatement(sql);

			// The query range is half-open, from one minute ago minus scanMinutes up to but
			// excluding one minute ago: at 10:05 with 3 minutes it covers 10:01 up to 10:04.
			LocalDateTime now = LocalDateTime.now().minusMinutes(1);

			String startTime = dateTimeFormatter.format(now.minusMinutes(scanMinutes));
			String endTime = dateTimeFormatter.format(now);

			ps.setString(1, startTime);
			ps.setString(2, endTime);
			ps.setString(3, spId);

			logger.info(spId + "getSendSpeedFromMysql sql:" + ps);
			rs = ps.executeQuery();
			boolean next = rs.next();

			if (!next) {
				return 0;
			}

			// SUM over no matching rows yields one row holding NULL, which getLong reads as 0.
			return rs.getLong(1);
		} catch (Exception e) {
			logger.error(spId + "process send speed mysql exception:" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(connection, ps);
		}

		return 0;
	}


	private void sendAlarm(String prefix, Map<String, String> dataObj, String content) {

		// One suppression key per alarm type and SP, e.g. sendCountAlarm_ followed by the SP id.
		String alarmKey = prefix + "_" + config.getSpId();

		//如果在休眠期，则只记录日志
		if (JedisUtil.exists(alarmKey)) {
			logger.info("redis key:" + alarmKey + "has alarm, skip,content:" + content);
			return;
		}

		Map<String, String> msgObj = this.buildAlarmMsg();
		// With no alarm channels configured nothing is pushed and no suppression key is set.
		if (msgObj == null) {
			logger.info("build alarm msg error, skip");
			return;
		}

		String alarmContent = "";
		if (ALARM_TYPE_SEND_COUNT.equals(prefix)) {
			// Fills the template placeholders; {over_CountRate} takes the overCountRate value,
			// which is empty when sends did not exceed the base.
			alarmContent =
					content
							.replace("{configName}", config.getConfigName())
							.replace("{spId}", config.getSpId())
							.replace("{countBase}", dataObj.get("countBase"))
							.replace("{countIncr}", dataObj.get("countIncr"))
							.replace("{countRate}", dataObj.get("countRate"))

							.replace("{overCount}", dataObj.get("overCount"))
							.replace("{over_CountRate}", dataObj.get("overCountRate"));
		} else if (ALARM_TYPE_SEND_SPEED.equals(prefix)) {
			alarmContent =
					content
							.replace("{configName}", config.getConfigName())
							.replace("{spId}", config.getSpId())
							.replace("{speedBase}", dataObj.get("speedBase"))
							.replace("{speedIncr}", dataObj.get("speedIncr"))
							.replace("{speedRate}", dataObj.get("speedRate"))

							.replace("{overSpeed}", dataObj.get("overSpeed"))
							.replace("{over_SpeedRate}", dataObj.get("overSpeedRate"));
		} else {
			throw new RuntimeException("unknown alarm type:" + prefix);
		}

		msgObj.put("alarmContent", alarmContent);

		String msg = JSONObject.toJSONString(msgObj);

		try {
			JedisUtil.lpush("alarm_log", msg);
			logger.info(spId + "send alarm_log queue, alarm success,msg:{}", msg);

			String alarmSleep = config.getAlarmSleep();
			// alarmSleep defaults to 5 minutes when blank; a non-numeric value throws after the
			// push, so the key is not set and the next pass can alarm again.
			int sleepTime = StrUtil.isBlank(alarmSleep) ? 5 : Integer.parseInt(alarmSleep);
			// The key expires after sleepTime minutes, which ends the suppression.
			JedisUtil.set(alarmKey, "1", sleepTime, TimeUnit.MINUTES);
		} catch (Exception e) {
			logger.error(spId + "send alarm error:{},msg:{}", e.getMessage(), msg, e);
		}
	}

	private Map<String, String> buildAlarmMsg() {

		// alarmType is a comma list: "1" adds the phone, "2" adds the email, so "1,2" sets both;
		// the raw list is also copied to alarmObjectType.
		List<String> alarmType = StringUtils.isBlank(config.getAlarmType()) ? Collections.emptyList() : Arrays.asList(config.getAlarmType().split(","));

		if (alarmType.isEmpty()) {
			return null;
		}

		Map<String, String> msg = new HashMap<>();
		msg.put("msgType", "1");
		msg.put("alarmType", "20");
		if (alarmType.contains("1")) {
			msg.put("alarmMdn", config.getAlarmPhone());
		}
		if (alarmType.contains("2")) {
			msg.put("alarmEmail", config.getAlarmEmail());
		}
		msg.put("alarmObjectType", config.getAlarmType());

		return msg;
	}
}

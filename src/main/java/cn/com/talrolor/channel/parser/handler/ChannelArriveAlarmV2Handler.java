package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.SpSmsArriveAlarmDao;
import cn.com.talrolor.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-channel arrive-rate alarm, the channel twin of SpSmsArriveAlarmV2Handler. ChannelArriveAlarmParser
 * starts one per configured channel and stops it with setRuning(false). Every minute each dimension
 * (submit success, arrive success, receipt) ticks; when a dimension's tick count reaches its
 * configured interval, the cha_ss/cha_sf/cha_as/cha_af_<channel>_<yyyyMMddHHmm> counters written by
 * the submit and report parsers are summed over that many minutes, going back from now minus the
 * delay. A rate below its threshold for "alarm_interval_time" consecutive checks pushes an alarm to
 * the Redis list alarm_log. The config row holds the columns of the channel alarm config: channelid,
 * submit_succ_ratetime, submit_succ_rate, arrive_succ_ratetime, arrive_succ_rate,
 * receipt_rate_time, receipt_rate, delay_time, alarm_interval_time, min_num, alarm_type,
 * alarm_content, phone, email.
 */
public class ChannelArriveAlarmV2Handler extends Thread {
	private static Logger logger = LoggerFactory.getLogger(ChannelArriveAlarmV2Handler.class);
	public static final int TIME_UNIT = 1000 * 60;
	public static final String REDIS_MSG_TOPIC = "alarm_log";
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMddHHmm");
	private static FastDateFormat sdf1 = FastDateFormat.getInstance("yyyy-MM-dd");

	private static final String ALARM_DIMENSION_SUBMIT = "submit";
	private static final String ALARM_DIMENSION_ARRIVE = "arrive";
	private static final String ALARM_DIMENSION_RECEIPT = "receipt";

	/** Only used for its placeholder filling, which reads no config. */
	private static final SpSmsArriveAlarmV2Handler ALARM_MSG = new SpSmsArriveAlarmV2Handler(null);

	private volatile Map<String, String> config;
	private volatile boolean runing = true;

	private int submitInterval;
	private int arriveInterval;
	private int receiptInterval;
	private int submit_alarm_cycle;
	private int arrive_alarm_cycle;
	private int receipt_alarm_cycle;

	public ChannelArriveAlarmV2Handler(Map<String, String> config) {
		this.config = config;
	}

	public void setConfig(Map<String, String> config) {
		this.config = config;
	}

	public void setRuning(boolean runing) {
		this.runing = runing;
	}

	@Override
	public void run() {
		while (runing) {
			try {
				alarmExec();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			try {
				Thread.sleep(TIME_UNIT);
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
			}
		}
		logger.info("ChannelArriveAlarmV2Handler stop," + config);
	}

	private void alarmExec() {
		submitInterval++;
		arriveInterval++;
		receiptInterval++;
		int submitIntervalConf = getInt("submit_succ_ratetime", 0);
		if (submitIntervalConf == submitInterval) {
			stat(submitIntervalConf, ALARM_DIMENSION_SUBMIT);
			submitInterval = 0;
		}
		int arriveIntervalConf = getInt("arrive_succ_ratetime", 0);
		if (arriveIntervalConf == arriveInterval) {
			stat(arriveIntervalConf, ALARM_DIMENSION_ARRIVE);
			arriveInterval = 0;
		}
		int receiptIntervalConf = getInt("receipt_rate_time", 5);
		if (receiptIntervalConf == receiptInterval) {
			stat(receiptIntervalConf, ALARM_DIMENSION_RECEIPT);
			receiptInterval = 0;
		}
	}

	private void stat(int scanInterval, String type) {
		String channelId = config.get("channelid");
		int alarm_cycle = getInt("alarm_interval_time", 1);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, -getInt("delay_time", 5));
		int subSuccCount = 0;
		int subFailCount = 0;
		int reportSuccCount = 0;
		int reportFailCount = 0;
		String statdate = "";
		for (int i = 0; i < scanInterval; i++) {
			statdate = sdf.format(c.getTime());
			String suffix = channelId + "_" + statdate;
			subSuccCount += count("cha_ss_" + suffix);
			subFailCount += count("cha_sf_" + suffix);
			reportSuccCount += count("cha_as_" + suffix);
			reportFailCount += count("cha_af_" + suffix);
			c.add(Calendar.MINUTE, -1);
		}
		// The channel counters have no total, so the total is the submit successes plus failures.
		int sendCount = subSuccCount + subFailCount;
		String min_num = config.get("min_num");
		int min_send_num = StringUtils.isNotBlank(min_num) ? Integer.valueOf(min_num.trim()) : 0;
		if (sendCount == 0 || sendCount < min_send_num) {
			logger.info(type + "," + statdate + ":不满足告警条件,通道ID:" + channelId + ",发送总数:" + sendCount + ",最小发送总数限制:" + min_send_num);
			return;
		}
		int curSubSuccRate = new Double(subSuccCount / (sendCount * 1.0) * 100).intValue();
		int curReportSuccRate = new Double(reportSuccCount / (sendCount * 1.0) * 100).intValue();
		int curReceiptRate = new Double((reportSuccCount + reportFailCount) / (sendCount * 1.0) * 100).intValue();
		logger.info(type + "," + statdate + "=====>>>channelAlarm:channelId:" + channelId + ",subSucc:" + subSuccCount + ",subFail:" + subFailCount
				+ ",reportSucc:" + reportSuccCount + ",reportFail:" + reportFailCount);

		boolean alarmFlag = false;
		if (ALARM_DIMENSION_SUBMIT.equals(type)) {
			if (curSubSuccRate < getInt("submit_succ_rate", 0)) {
				alarmFlag = ++submit_alarm_cycle >= alarm_cycle;
			} else {
				submit_alarm_cycle = 0;
			}
			if (alarmFlag) submit_alarm_cycle = 0;
		} else if (ALARM_DIMENSION_ARRIVE.equals(type)) {
			if (curReportSuccRate < getInt("arrive_succ_rate", 0)) {
				alarmFlag = ++arrive_alarm_cycle >= alarm_cycle;
			} else {
				arrive_alarm_cycle = 0;
			}
			if (alarmFlag) arrive_alarm_cycle = 0;
		} else if (ALARM_DIMENSION_RECEIPT.equals(type)) {
			if (curReceiptRate < getInt("receipt_rate", 0)) {
				alarmFlag = ++receipt_alarm_cycle >= alarm_cycle;
			} else {
				receipt_alarm_cycle = 0;
			}
			if (alarmFlag) receipt_alarm_cycle = 0;
		}
		if (!alarmFlag) {
			logger.info(type + "," + statdate + ":不满足告警条件,通道ID:" + channelId + ",提交成功率:" + curSubSuccRate + "%,到达率:" + curReportSuccRate + "%,回执率:" + curReceiptRate + "%");
			return;
		}
		try {
			// Whole-day arrive rate of the channel, from the province summary.
			Map<String, Long> data = SpSmsArriveAlarmDao.getChannelStatistics(channelId, sdf1.format(new Date()));
			long daySubmit = data.get("succ") + data.get("fail");
			int totalRate = daySubmit > 0 ? new Double(data.get("arrive_succ") / (daySubmit * 1.0) * 100).intValue() : 0;
			int unknown = sendCount - (reportSuccCount + reportFailCount);
			int unknowRate = new Double(unknown * 1.0 / sendCount * 100).intValue();
			String alarmContent = ALARM_MSG.getAlarmMsg(config.get("alarm_content"), sendCount + "", subSuccCount + "", subFailCount + "",
					reportSuccCount + "", reportFailCount + "", curSubSuccRate + "%", curReportSuccRate + "%", totalRate + "%",
					String.valueOf(unknown), curReceiptRate + "%", unknowRate + "%");
			if (StringUtils.isNotBlank(alarmContent)) alarmContent = alarmContent + " -- 来自" + getAlarmDimension(type) + "维度的告警";
			Map<String, String> msg = new HashMap<String, String>();
			msg.put("msgType", "1");
			msg.put("alarmType", "1");
			msg.put("alarmEmail", config.get("email"));
			msg.put("alarmMdn", config.get("phone"));
			msg.put("alarmObjectType", config.get("alarm_type"));
			msg.put("alarmContent", alarmContent);
			JedisUtil.lpush(0, REDIS_MSG_TOPIC, JSONObject.toJSONString(msg));
			logger.info(type + ",发送告警信息 通道ID:" + channelId + ", 告警内容:" + msg);
		} catch (Exception e) {
			logger.error(type + "," + statdate + "=====>>>channelAlarm:channelId:" + channelId + ". 告警生成异常！", e);
		}
	}

	private String getAlarmDimension(String dimension) {
		if (ALARM_DIMENSION_SUBMIT.equals(dimension)) return "提交成功率";
		else if (ALARM_DIMENSION_ARRIVE.equals(dimension)) return "到达成功率";
		else return "回执接收率";
	}

	private static int count(String key) {
		String v = JedisUtil.get(key);
		return v == null ? 0 : Integer.parseInt(v);
	}

	/** A missing or blank config value gives def, as the IFNULL defaults of the SP alarm config do. */
	private int getInt(String key, int def) {
		String v = config.get(key);
		return StringUtils.isBlank(v) ? def : Integer.parseInt(v.trim());
	}
}

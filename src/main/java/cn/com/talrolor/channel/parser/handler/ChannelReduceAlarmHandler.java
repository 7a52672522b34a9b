/*
 * Runs scheduled test sends to check whether channels still deliver. Once a minute, run checks
 * whether the current HH:mm appears in the configured scan time. If it does, each carrier whose
 * flag is 1 gathers recipients from its configured test numbers plus numbers pulled through
 * ChannelSendInfoDao.pullArriveMdn. It then calls send for every channel that supports that
 * carrier. send pushes one JSON message per number onto the channel's "pm_" Redis queue, records a
 * task id through ChannelReduceRecordDAO and increments the "sp_sum_" summary counters. The task
 * ids from all carriers go to a new ChannelReduceRecordHandler thread, together with the delay and
 * alarm settings.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.ChannelReduceAlarm;
import cn.com.talrolor.channel.dao.ChannelReduceRecordDAO;
import cn.com.talrolor.channel.dao.ChannelSendInfoDao;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SequeuesHandler;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelReduceAlarmHandler extends Thread {
	private static Logger logger = LoggerFactory.getLogger(ChannelReduceAlarmHandler.class);
	/**
	 * Passes are at least one minute apart, so a listed minute starts at most one test run.
	 * Processing time adds to the gap, which can make a listed minute be missed.
	 */
	public final static int TIME_UNIT = 60 * 1000; // 1min

	private ChannelReduceAlarm config = null;

	private static int CHANNEL_QUEUE_INDEX = 3;
	private static String mq_prefix = "pm_";
	private static ChannelSendInfoDao channelInfodao = new ChannelSendInfoDao();
	private static ChannelReduceRecordDAO channelReduceRecordDAO = new ChannelReduceRecordDAO();
	/**
	 * Width in seconds of the time buckets used in the "sp_sum_" hash keys, read from
	 * SystemMessage with a default of 30.
	 */
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
	/**
	 * The pattern gives strings such as "14:00", which are matched against the scan time setting.
	 */
	private static final FastDateFormat FAST_DATE_FORMAT = FastDateFormat.getInstance("HH:mm");

	public ChannelReduceAlarm getConfig() {
		return config;
	}

	public void setConfig(ChannelReduceAlarm config) {
		this.config = config;
	}

	private volatile boolean runing = true;

	public boolean isRuning() {
		return runing;
	}

	public void setRuning(boolean runing) {
		this.runing = runing;
	}

	public ChannelReduceAlarmHandler(ChannelReduceAlarm config) {
		this.config = config;
	}

	public ChannelReduceAlarmHandler() {
	}

	/*
	 * 发送测试信息
	 */
	@Override
	public void run() {

		while (runing) {
			logger.info("ChannelReduceAlarmHandler Start............");

			try {
				// 每次进入都判断当前时间是否在执行的时间段内
				if (config != null) {
					String scanTime = config.getScanTime();
					String currentTime = FAST_DATE_FORMAT.format(new Date());
					// This is a plain substring match, for example scanTime "09:30,14:00" matches
					// at "14:00". A null scanTime throws, and the exception is logged by the catch
					// below.
					if (scanTime.contains(currentTime)) {
						logger.info("into channel reduce test,scanTime:" + currentTime);
						// 测试内容
						String msg = config.getTestContent();
						Integer delayTime = config.getDelayTime();
						String alarmContent = config.getAlarmContent();
						String alarmType = config.getAlarmType();
						String email = config.getEmail();
						String phone = config.getPhone();
						// Collects the task ids from all three carriers so that a single record
						// handler follows them all.
						List<String> taskIdList = new ArrayList<>();

						// 启动移动测试
						Integer mobileFlag = config.getMobile_flag();
						if (mobileFlag != null && mobileFlag == 1) {
							// 测试的手机号码
							String mobilesCmcc = config.getNullPhoneCmcc();
							// 移动通道
							String mobileChannelId = config.getMobile_channel_id();
							// 拉取哪些的error_code
							String mobile_error_code = config.getMobile_error_code();
							// 拉取的个数
							Integer mobileLimit = config.getMobile_limit();
							// 拉取的通道
							String mobilePullChannel = config.getMobilePullChannel();
							// 获取移动taskId
							List<String> taskIds = startMobileService(mobileChannelId, mobilesCmcc, mobile_error_code,
									mobileLimit, msg, mobilePullChannel);
							// An exception in any carrier branch skips the branches after it and
							// the record handler, even though messages already pushed stay queued.
							taskIdList.addAll(taskIds);
						}

						// 启动联通测试
						Integer unicomFlag = config.getUnicom_flag();
						if (unicomFlag != null && unicomFlag == 1) {
							// 联通通道
							String unicomChannelId = config.getUnicom_channel_id();
							// 拉取的error_code
							String unicomErrorCode = config.getUnicom_error_code();
							// 拉取的个数
							Integer unicomLimit = config.getUnicom_limit();
							// 联通测试手机号码
							String mobilesUnicom = config.getNullPhoneUnicom();
							// 拉取的通道
							String unicomPullChannel = config.getUnicomPullChannel();
							List<String> taskIds = startUnicomService(unicomChannelId, mobilesUnicom, unicomErrorCode,
									unicomLimit, msg, unicomPullChannel);
							taskIdList.addAll(taskIds);
						}

						// 启动电信测试
						Integer telecom_flag = config.getTelecom_flag();
						if (telecom_flag != null && telecom_flag == 1) {
							// 电信通道
							String telecomChannelId = config.getTelecom_channel_id();
							// 拉取的error_code
							String telecomErrorCode = config.getTelecom_error_code();
							// 拉取的个数
							Integer telecomLimit = config.getTelecom_limit();
							// 电信测试手机号码
							String mobilesTelecom = config.getNullPhoneTelecom();
							// 拉取的通道
							String telcomPullChannel = config.getTelcomPullChannel();
							List<String> taskIds = startTelecomService(telecomChannelId, mobilesTelecom,
									telecomErrorCode, telecomLimit, msg, telcomPullChannel);
							taskIdList.addAll(taskIds);
						}

						logger.info("taskids:" + taskIdList);

						// No record handler is started when nothing was sent, for example when no
						// channel supports the carrier or the number list is empty.
						if (CollectionUtils.isNotEmpty(taskIdList)) {
							// Each triggering pass starts its own thread, which is not joined. It
							// receives the delay time and the alarm settings for its own work.
							ChannelReduceRecordHandler recordHandler = new ChannelReduceRecordHandler(delayTime,
									alarmContent, alarmType, taskIdList, email, phone);
							recordHandler.start();
						}
					}
				}

				logger.info("=============ChannelReduceAlarmHandler end!");
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(e.getMessage(), e);
			}

			try {
				Thread.sleep(1 * TIME_UNIT);
			} catch (InterruptedException e) {
				logger.error("Channel Reduce Alarm exception:" + e.getMessage(), e);
			}
		}
	}

	/**
	 * 发送测试短信
	 * 
	 * @param channelid
	 * @param mobiles
	 * @param msg
	 * @param accessnum
	 * @return taskId列表
	 */
	public List<String> send(String channelid, List<String> mobiles, String msg, String accessnum) {
		// The sp id for test traffic is read from SystemMessage, default "1". It is written into
		// every message and into the summary keys.
		String test_sp = SystemMessage.getString("test_sp", "1");
		logger.info("--->sendTestSms---->" + mobiles + "," + channelid + "," + accessnum + "," + msg);
		List<String> taskids = new ArrayList<>();

		// Blank channel id, blank message or an empty number list give an empty result with
		// nothing pushed or recorded. The same happens below when accessnum is blank.
		if (channelid != null && !"".equals(channelid) && msg != null && !"".equals(msg) && mobiles != null
				&& mobiles.size() > 0) {
			long begin = System.currentTimeMillis();
			String subport = "";
			int size = 1;
			// Counts segments: up to 70 characters is one segment, and longer text is split into
			// 67-character parts. For example, 140 characters gives (139 / 67) + 1 = 3.
			if (msg.length() > 70) {
				size = (msg.length() - 1) / 67 + 1;
			}
			// A single task id covers every number sent on this channel in this call. Every call
			// to send creates a new id.
			String taskId = SequeuesHandler.nextId();
			if (accessnum != null && !"".equals(accessnum)) {
				for (String mdn : mobiles) {
					JSONObject send_json = new JSONObject();
					send_json.put("source", "web");
					send_json.put("mdn", mdn);
					send_json.put("spId", test_sp);
					send_json.put("content", msg);
					send_json.put("taskId", taskId);
					// subport is always empty here, so callMdn is the channel's access number
					// alone.
					send_json.put("callMdn", accessnum + subport);
					send_json.put("size", size);
					send_json.put("version", "smsapp");
					// lpush onto the same index-3 "pm_" list that the backlog alarm measures, so
					// test traffic counts toward the backlog.
					Long queue_size = JedisUtil.lpush(CHANNEL_QUEUE_INDEX, mq_prefix + channelid,
							send_json.toJSONString());
					logger.info(channelid + ",len:" + queue_size + ",lpush:" + send_json.toJSONString() + "("
							+ (System.currentTimeMillis() - begin) + "ms)");
				}
				// 测试插入记录数据库
				channelReduceRecordDAO.insert(taskId, Integer.valueOf(channelid));
				taskids.add(taskId);
				// Rounds the epoch seconds down to the bucket start, for example 1000075 with a
				// 30-second interval becomes 1000050.
				long pnow = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
				String key = "sp_sum_" + pnow;

				// Marks the bucket in the "sp_sum_flag" hash with "0".
				JedisUtil.hset("sp_sum_flag", String.valueOf(pnow), "0");
				StringBuffer sbd = new StringBuffer();
				String spDayKey = sbd.append("total").append("_").append(test_sp).append("_20")
						.append(taskId.substring(0, 6)).toString();
				// "total" grows by the number of recipients. "allnumber" below grows by recipients
				// times segments, for example 5 × 3 = 15, with a cast to long before multiplying.
				JedisUtil.hincby(key, spDayKey, mobiles.size());
				sbd = new StringBuffer();
				spDayKey = sbd.append("allnumber").append("_").append(test_sp).append("_20")
						.append(taskId.substring(0, 6)).toString();
				JedisUtil.hincby(key, spDayKey, (long) mobiles.size() * size);
			}
		}
		return taskids;
	}

	/**
	 * 启动移动检测功能
	 * 
	 * @param channelIds
	 * @param mdns
	 */
	private List<String> startMobileService(String channelIds, String mdns, String errorCodes, Integer limit,
			String msg, String pullChannel) {

		// When no channel ids are configured, the array stays null and is passed to
		// getSupportBychannelId as it is.
		String[] channelIdList = null;
		// 移动的通道
		if (channelIds != null && channelIds.length() > 0) {
			channelIdList = channelIds.split(",");
		}
		// 需要拉取号码的通道
		String[] pullChannelArray = pullChannel.split(",");

		List<Map<String, String>> res = channelInfodao.getSupportBychannelId(channelIdList);
		logger.info("mobile channel:" + res);
		List<String> mdnList = new ArrayList<>();
		// 配置的测试移动手机号
		if (StringUtils.isNotBlank(mdns)) {
			// Configured numbers come first and pulled numbers are added after them. Duplicates
			// are not removed, so a number that appears in both lists is sent twice per channel.
			mdnList.addAll(Arrays.asList(mdns.split(",")));
		}
		String[] codeList = errorCodes.split(",");
		logger.info("pull params:channelIdList--" + Arrays.toString(pullChannelArray) + ",codeList--"
				+ Arrays.toString(codeList) + ",limit--" + limit);
		// 通道id,errorcode,数量
		List<String> arriveMdn = channelInfodao.pullArriveMdn(pullChannelArray, codeList, limit);
		if (CollectionUtils.isNotEmpty(arriveMdn)) {
			logger.info("拉取号码数量:" + arriveMdn.size());
			mdnList.addAll(arriveMdn);
		}

		List<String> taskId = new LinkedList<>();
		// The same number list goes to every channel whose isSupportMobile is "1", and each such
		// channel gets its own task id. The access number is taken from the channel's
		// mobilePrefix.
		for (Map<String, String> item : res) {
			String isSupportMobile = item.get("isSupportMobile");
			// 1 支持移动
			if ("1".equals(isSupportMobile)) {
				logger.info("=============发送移动号码" + mdnList.size() + "个===========");
				String mobilePrefix = item.get("mobilePrefix");
				if (CollectionUtils.isNotEmpty(mdnList)) {
					taskId.addAll(send(item.get("channelId"), mdnList, msg, mobilePrefix));
				}
			}
		}

		return taskId;
	}

	/**
	 * Same steps as startMobileService, but it selects channels by isSupportUnicom and uses
	 * unicomPrefix as the access number.
	 */
	private List<String> startUnicomService(String channelIds, String mdns, String errorCodes, Integer limit,
			String msg, String pullChannel) {

		String[] channelIdList = null;
		// 联通的通道
		if (channelIds != null && channelIds.length() > 0) {
			channelIdList = channelIds.split(",");
		}
		// 需要拉取号码的通道
		String[] pullChannelArray = pullChannel.split(",");

		List<Map<String, String>> res = channelInfodao.getSupportBychannelId(channelIdList);
		logger.info("mobile channel:" + res);
		List<String> mdnList = new ArrayList<>();
		// 配置的测试的联通手机号
		if (StringUtils.isNotBlank(mdns)) {
			mdnList.addAll(Arrays.asList(mdns.split(",")));
		}
		String[] codeList = errorCodes.split(",");
		logger.info("pull params:channelIdList--" + Arrays.toString(pullChannelArray) + ",codeList--"
				+ Arrays.toString(codeList) + ",limit--" + limit);
		// 通道id,errorcode,数量
		List<String> arriveMdn = channelInfodao.pullArriveMdn(pullChannelArray, codeList, limit);
		if (CollectionUtils.isNotEmpty(arriveMdn)) {
			logger.info("拉取号码数量:" + arriveMdn.size());
			mdnList.addAll(arriveMdn);
		}

		List<String> taskId = new LinkedList<>();
		for (Map<String, String> item : res) {
			String isSupportMobile = item.get("isSupportUnicom");
			// 1 支持联通
			if ("1".equals(isSupportMobile)) {
				logger.info("=============发送联通号码" + mdnList.size() + "个===========");
				String mobilePrefix = item.get("unicomPrefix");
				if (CollectionUtils.isNotEmpty(mdnList)) {
					taskId.addAll(send(item.get("channelId"), mdnList, msg, mobilePrefix));
				}
			}
		}

		return taskId;
	}

	/**
	 * Same steps as startMobileService, but it selects channels by isSupportTelecom and uses
	 * telecomPrefix as the access number.
	 */
	private List<String> startTelecomService(String channelIds, String mdns, String errorCodes, Integer limit,
			String msg, String pullChannel) {

		String[] channelIdList = null;
		// 电信的通道
		if (channelIds != null && channelIds.length() > 0) {
			channelIdList = channelIds.split(",");
		}
		// 需要拉取号码的通道
		String[] pullChannelArray = pullChannel.split(",");

		// 要发送测试短信的通道
		List<Map<String, String>> res = channelInfodao.getSupportBychannelId(channelIdList);
		logger.info("mobile channel:" + res);
		List<String> mdnList = new ArrayList<>();
		// 配置的测试的电信手机号
		if (StringUtils.isNotBlank(mdns)) {
			mdnList.addAll(Arrays.asList(mdns.split(",")));
		}
		String[] codeList = errorCodes.split(",");
		logger.info("pull params:channelIdList--" + Arrays.toString(pullChannelArray) + ",codeList--"
				+ Arrays.toString(codeList) + ",limit--" + limit);
		// 通道id,errorcode,数量
		List<String> arriveMdn = channelInfodao.pullArriveMdn(pullChannelArray, codeList, limit);
		if (CollectionUtils.isNotEmpty(arriveMdn)) {
			logger.info("拉取号码数量:" + arriveMdn.size());
			mdnList.addAll(arriveMdn);
		}

		List<String> taskId = new LinkedList<>();
		// A channel is included only when the value of isSupportTelecom is exactly "1". A missing
		// key gives null and the channel is skipped.
		for (Map<String, String> item : res) {
			String isSupportMobile = item.get("isSupportTelecom");
			// 1 支持电信
			if ("1".equals(isSupportMobile)) {
				logger.info("=============发送电信号码" + mdnList.size() + "个===========");
				String mobilePrefix = item.get("telecomPrefix");
				if (CollectionUtils.isNotEmpty(mdnList)) {
					taskId.addAll(send(item.get("channelId"), mdnList, msg, mobilePrefix));
				}
			}
		}

		return taskId;
	}
}

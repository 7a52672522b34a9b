/*
 * Handles resend requests. Each JSON message is throttled, de-duplicated by UUID in Redis,
 * completed with its SMS content from the database, and pushed onto a per-channel Redis list.
 * parseMsg does the sleep and the duplicate check, then calls processLine. processLine looks up
 * content through ReturnCodeResendDAO and picks the queue name from the SP's sp_type in
 * SpInfoHandler. A message for which no content is found is not pushed.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.ReturnCodeResendDAO;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 短信重发处理，查询内容，发送给通道
 */
public class AgainSendLogParser extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(AgainSendLogParser.class);

	/**
	 * Minutes a UUID stays marked as seen. It is multiplied by 60 for the Redis expiry, so the
	 * default of 60 gives 3600 seconds.
	 */
	private static Integer repeat_cache_time = SystemMessage.getInteger("repeat_cache_time", 60);
	private static Integer again_send_sleep_time = SystemMessage.getInteger("again_send_sleep_time", 50);

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void parseMsg(String msg) {
		try {
			// Sleeps again_send_sleep_time milliseconds (default 50) before every message. An
			// interrupt is printed and processing continues.
			Thread.sleep(again_send_sleep_time);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		try {
			long begin = System.currentTimeMillis();
			JSONObject obj = JSONObject.parseObject(msg);
			String uuid = (String) obj.get("UUID");
			// The literal string "null" is treated the same as a missing UUID.
			if (uuid == null || "".equals(uuid) || "null".equals(uuid)) {
				logger.warn("process line " + msg + " uuid in null");
				return;
			}

			StringBuilder sb = new StringBuilder();
			sb.append("uuid_").append(uuid);
			String msgId = sb.toString();
			// INCR returns 1 the first time a UUID is seen and a larger number for any repeat
			// within the expiry window; that is how duplicates are detected.
			Long flag = JedisUtil.incr(REDIS_MSGID_DATABASE_NUM_, msgId);

			// The expiry is reset on every message, repeats included, so a UUID that keeps
			// arriving stays blocked.
			JedisUtil.expire(REDIS_MSGID_DATABASE_NUM_, msgId, repeat_cache_time * 60);
			if (flag > 1) {
				logger.info(msgId + " is repeat");
				return;
			}

			int result = processLine(obj, msg);

			long duration = System.currentTimeMillis() - begin;
			logger.info("result:" + result + ",process line " + msg + " (" + duration + "ms)");
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

	@SuppressWarnings("rawtypes")
	public void parseMsgs(List<String> msgs) {
		if (msgs != null) {
			for (int i = 0; i < msgs.size(); i++) {
				String msg = msgs.get(i);
				parseMsg(msg);
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int processLine(JSONObject record, String msg) {
		int result = 0;

		try {
			if (record != null && record.size() > 0) {
				ReturnCodeResendDAO dao = new ReturnCodeResendDAO();

				String mdn = (String) record.get("mdn");
				String taskId = (String) record.get("taskId");
				String spId = (String) record.get("spId");
				
				// 先取提交记录表的内容，如果提交记录表未查询到，则再按任务取内容
				String content = dao.getSubmitContent(taskId, mdn);
				// Content is looked up by task and number first, and by task alone only when that
				// lookup returns null or empty.
				if (content == null || "".equals(content)) {
					content = dao.getTaskContent(taskId);
				}

				if (content == null || "".equals(content)) {
					// 内容缺失，不发送
					result = 1;
				} else {
					result = 0;

					// 补充内容
					String resend_channelId = (String) record.get("resend_channelId");
					record.remove("resend_channelId");
					record.remove("UUID");
					record.put("content", content);

					long begin = System.currentTimeMillis();
					logger.info(resend_channelId + ",START lpush:" + record);

					Map<String, String> spInfo = (Map) SpInfoHandler.getInstance()
							.getSpIdMap().get(spId);
					// sp_type "1" selects channel_hy_. Anything else keeps channel_yx_, including
					// "2", another value, or an SP missing from the map. For example, sp_type "1"
					// with resend_channelId "88" pushes to channel_hy_88.
					String quename_prefix = "channel_yx_";
					if (spInfo != null) {
						String spType = spInfo.get("sp_type");
						if ("1".equals(spType)) {
							quename_prefix = "channel_hy_";
						} else if ("2".equals(spType)) {
							quename_prefix = "channel_yx_";
						}
					}
					// The modified record, which now holds content, is pushed as JSON to the head
					// of the list, and the returned list length is logged.
					Long queue_size = JedisUtil.lpush(quename_prefix+resend_channelId, new String[] { record.toJSONString() });
					logger.info(quename_prefix+resend_channelId + ",len:" + queue_size + ",lpush:" + record + "("
							+ (System.currentTimeMillis() - begin) + "ms)");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.warn("process line error: " + e);
		}

		return result;
	}

	@SuppressWarnings("rawtypes")
	public void parseMsg(String msg, long diff) {
		// The diff argument is ignored.
		parseMsg(msg);
	}

}

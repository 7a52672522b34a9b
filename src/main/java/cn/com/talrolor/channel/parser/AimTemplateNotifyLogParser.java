/*
 * Parses JSON messages, singly or from a list, and passes each non-empty record to
 * AimTemplateNotifyDAO.update. Failures are logged per message and never thrown, so one bad
 * message does not stop a batch. The static writers and settings are set up when the class loads.
 * A SendToMQHandler instance is fetched only when the mq_type setting is "rocket".
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.AimTemplateNotifyDAO;
import cn.com.talrolor.channel.parser.handler.SendToMQHandler;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AimTemplateNotifyLogParser  extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(AimTemplateNotifyLogParser.class);
	private static String deduct_log_path = SystemMessage.getString("deduct_log_path");
    private FileIntervalWriter writer1 = new FileIntervalWriter(deduct_log_path,"deduct_log_");
    private static FastDateFormat fst = FastDateFormat.getInstance("yyyyMMdd");
	private static String mq_prefix = "pm_";
	private static int CHANNEL_QUEUE_INDEX = 3;
	private static SendToMQHandler sendToMQHandler = null;
	private static String succ_channelId = SystemMessage.getString("succ_channelId", "1");
	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
	private static String deduct_sms_fail_path = SystemMessage.getString("deduct_sms_fail_path","/data/flume/fail/deduct_sms");
	private static FileIntervalWriter writer = new FileIntervalWriter(deduct_sms_fail_path,"sms_fail_");
	private static String mq_type = SystemMessage.getString("mq_type");
	static {
        if ("rocket".equals(mq_type)){
            sendToMQHandler = SendToMQHandler.getInstance();
        }
    }
	
	
	@Override
	public void parseMsg(String msg) {
		try {
			// The literal text "null" is skipped along with null and empty strings, so a
			// serialized null payload is dropped without a parse error.
			if (msg != null && !"".equals(msg)&&!"null".equals(msg)) {
				JSONObject obj = JSONObject.parseObject(msg);
			    processLine(obj,msg);
			}
		} catch (Exception e) {
			// This catch also covers JSON parse failures, and the raw message is prefixed so the
			// offending input can be found in the log.
			logger.error(msg+"_"+e.getMessage(),e);
		}
	}

	@Override
	public void parseMsgs(List<String> msgs) {
		if (msgs != null) {
			for (int i = 0; i < msgs.size(); i++) {
				String msg = msgs.get(i);
				parseMsg(msg);
			}
		}
	}

	/**
	 * Returns 0 on success or when the record is null or empty, since nothing is done then, and 1
	 * when the DAO update throws. The msg argument is not read, and a new DAO is created per
	 * record.
	 */
	public int processLine(JSONObject record,String msg) {
		int result = 0;
		try {
			if (null != record && record.size() > 0) {
				AimTemplateNotifyDAO aimTemplateNotifyDAO = new AimTemplateNotifyDAO();
				aimTemplateNotifyDAO.update(record);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.error("process line error: " + e.getMessage(),e);
		}
		return result;
	}

	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);
	}
}

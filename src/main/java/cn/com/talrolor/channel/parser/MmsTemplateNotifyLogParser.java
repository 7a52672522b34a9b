/*
 * Turns each MMS template notification line, a JSON object, into an update through
 * MmsTemplateNotifyDAO. parseMsgs feeds lines one at a time to parseMsg. parseMsg skips null,
 * empty and literal "null" lines, parses the JSON and calls processLine. Parse or update errors
 * are logged with the raw line, and the next line still runs.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.MmsTemplateNotifyDAO;
import cn.com.talrolor.channel.parser.handler.SendToMQHandler;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 彩信模板通知日志解析
 *
 */
public class MmsTemplateNotifyLogParser extends LogParser {

    private static Logger logger = LoggerFactory.getLogger(MmsTemplateNotifyLogParser.class);

    private static String deduct_log_path = SystemMessage.getString("deduct_log_path");
    private FileIntervalWriter writer1 = new FileIntervalWriter(deduct_log_path, "deduct_log_");

    private static FastDateFormat fst = FastDateFormat.getInstance("yyyyMMdd");

    private static String mq_prefix = "pm_";
    private static int CHANNEL_QUEUE_INDEX = 3;

    private static SendToMQHandler sendToMQHandler = null;

    private static String succ_channelId = SystemMessage.getString("succ_channelId", "1");

    private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();

    private static String deduct_sms_fail_path = SystemMessage.getString("deduct_sms_fail_path", "/data/flume/fail/deduct_sms"); // 失败日志路径
    private static FileIntervalWriter writer = new FileIntervalWriter(deduct_sms_fail_path, "sms_fail_");

    private static String mq_type = SystemMessage.getString("mq_type");

    static {
        // The MQ handler is created only when mq_type is "rocket"; otherwise it stays null.
        if ("rocket".equals(mq_type)) {
            sendToMQHandler = SendToMQHandler.getInstance();
        }
    }

    @Override
    public void parseMsg(String msg) {
        try {
            if (msg != null && !"".equals(msg) && !"null".equals(msg)) {
                // fastjson throws on malformed text, and the catch below logs the error with the
                // raw line.
                JSONObject obj = JSONObject.parseObject(msg);
                processLine(obj, msg);
            }
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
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
     * Returns 0 on success or an empty record, and 1 when the update throws; parseMsg ignores this
     * code.
     */
    public int processLine(JSONObject record, String msg) {
        int result = 0;
        try {
            if (record != null && record.size() > 0) {
                // A new DAO is created for each line.
                MmsTemplateNotifyDAO mmsTemplateNotifyDAO = new MmsTemplateNotifyDAO();
                mmsTemplateNotifyDAO.update(record);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = 1;
            logger.error("process line error: " + e.getMessage(), e);
        }
        return result;
    }

    @Override
    public void parseMsg(String msg, long diff) {
        // diff is ignored; the line goes through the plain path.
        parseMsg(msg);
    }

}

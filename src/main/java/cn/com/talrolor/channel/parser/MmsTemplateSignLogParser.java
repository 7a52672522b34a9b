/*
 * Applies MMS template sign review notifications: each line is logged, parsed as a JSON object and
 * passed to MmsTemplateSignDAO.update. parseMsgs hands lines in order to parseMsg. parseMsg skips
 * null, empty and literal "null" text and logs any failure with the raw line, so later lines still
 * run.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.MmsTemplateSignDAO;
import cn.com.talrolor.channel.parser.handler.SendToMQHandler;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 彩信模板签名解析
 *
 */
public class MmsTemplateSignLogParser extends LogParser {

    private static Logger logger = LoggerFactory.getLogger(MmsTemplateSignLogParser.class);
    private static FastDateFormat fst = FastDateFormat.getInstance("yyyyMMdd");
    private static SendToMQHandler sendToMQHandler = null;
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
                // Each accepted line is logged in full before parsing, so a malformed notification
                // still leaves its text in the log.
                logger.info("彩信签名审核通知：" + msg);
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
     * Returns 1 only when the update throws; an empty JSON object is skipped and counts as
     * success.
     */
    public int processLine(JSONObject record, String msg) {
        int result = 0;
        try {
            if (record != null && record.size() > 0) {
                MmsTemplateSignDAO mmsSignDAO = new MmsTemplateSignDAO();
                mmsSignDAO.update(record);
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

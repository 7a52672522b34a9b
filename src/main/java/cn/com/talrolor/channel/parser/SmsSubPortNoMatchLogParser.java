/*
 * Records each sub-port mismatch message as one row in sms_sub_port_no_match, with status 0 and
 * the database's now() as create_time. Each call parses the JSON fields, inserts them through a
 * prepared statement on a fresh DbUtil connection and closes the connection afterwards.
 * Duplicate-key failures are recognised by their message text and logged at info level. Any other
 * failure is only logged, so a failed message is not retried.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsSubPortNoMatchLogParser extends LogParser {

    private final Logger logger = LoggerFactory.getLogger(SmsSubPortNoMatchLogParser.class);

    @Override
    public void parseMsg(String msg, long diff) {
        parseMsg(msg);
    }

    @Override
    public void parseMsgs(List<String> msgs) {
        for (String msg : msgs) {
            parseMsg(msg);
        }
    }

    @Override
    public void parseMsg(String msg) {
        // An empty message is only logged; no connection is opened.
        if (StringUtil.isNullOrEmpty(msg)) {
            logger.error("SmsSubPortNoMatchLogParser msg is null");
        } else {
            logger.error("SmsSubPortNoMatchLogParser msg:" + msg);
            Connection connection = null;
            PreparedStatement ps = null;
            try {
                JSONObject jsonObject = JSONObject.parseObject(msg);
                String port = jsonObject.getString("port");
                String sub_port = jsonObject.getString("sub_port");
                String extend = jsonObject.getString("extend");
                String sign = jsonObject.getString("sign");
                // getInteger yields null when channel_id is absent, and unboxing it to int throws;
                // that error is caught below and logged without inserting.
                int channel_id = jsonObject.getInteger("channel_id");
                String sql = "insert into sms_sub_port_no_match (port,sub_port,extend,sign,channel_id,create_time,status) value(?,?,?,?,?,now(),0)";
                connection = DbUtil.getConnection();
                ps = connection.prepareStatement(sql);
                ps.setString(1, port);
                ps.setString(2, sub_port);
                ps.setString(3, extend);
                ps.setString(4, sign);
                ps.setInt(5, channel_id);
                int i = ps.executeUpdate();
                logger.info("SmsSubPortNoMatchLogParser sql:" + ps + ",执行结果：" + i);

            } catch (Exception e) {
                String msgText = e.getMessage();
                // Unique-index violations are detected only by the text "Duplicate entry" in the
                // exception message. The return still runs the finally block.
                if (msgText != null && msgText.contains("Duplicate entry")) {
                    logger.info("SmsSubPortNoMatchLogParser 忽略唯一索引异常,msg:" + msg);
                    return;
                }
                logger.error("SmsSubPortNoMatchLogParser Exception,msg:" + msg + ",error:" + e.getMessage(), e);
            } finally {
                // Runs after success, after failure and after the duplicate-entry return, closing
                // both the statement and the connection.
                DbUtil.closeDbConnection(connection, ps);
            }
        }
    }
}

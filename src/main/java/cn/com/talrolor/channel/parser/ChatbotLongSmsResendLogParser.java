/*
 * Turns each JSON message into one row of chatbot_long_sms_resend. The row takes content,
 * channelId and type from the message, plus status 0 and the database's current time. Blank
 * messages are logged and skipped. Parse or SQL failures are only logged, and the connection and
 * statement are released in finally either way.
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

/**
 * 解析长短信重发消息，写入chatbot_long_sms_resend
 */
public class ChatbotLongSmsResendLogParser extends LogParser {
    private final Logger logger = LoggerFactory.getLogger(ChatbotLongSmsResendLogParser.class);


    @Override
    public void parseMsg(String msg, long diff) {
        parseMsg(msg);
    }

    @Override
    public void parseMsgs(List<String> msgs) {
        for (String msg :msgs){
          parseMsg(msg);
        }
    }

    @Override
    public void parseMsg(String msg) {
        Connection connection = null;
        PreparedStatement ps = null;

        try {
            if (StringUtil.isNullOrEmpty(msg)) {
                logger.error("chatbot_long_sms_resent msg object is null"+msg);
                return;
            }
            JSONObject jsonObject = JSONObject.parseObject(msg);
            String channelId = jsonObject.getString("channelId");
            String content = jsonObject.getString("content");
            String type = jsonObject.getString("type");
            // "value" is accepted by MySQL as a synonym for VALUES, and status and type are quoted
            // with backticks.
            String sql = "insert into chatbot_long_sms_resend (content,create_time,`status`,channelid,`type`) value(?,now(),0,?,?)";
            connection = DbUtil.getConnection();
            ps = connection.prepareStatement(sql);
            ps.setString(1, content);
            ps.setString(2, channelId);
            ps.setString(3, type);
            int i = ps.executeUpdate();
            logger.info("chatbot_long_sms_resent sql:" + sql + ",执行结果：" + i);



        } catch (Exception ex) {
            logger.error("chatbot_long_sms_resent 消息处理异常,msg"+msg,ex);
        }finally {
            // Runs also on the blank-message return, when both handles are still null.
            DbUtil.closeDbConnection(connection,ps);
        }
    }
}

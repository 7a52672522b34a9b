/*
 * Treats each message as a chatbot id and marks it stopped. It sets status to 1 in both the SMS
 * and the MMS chatbot tables, then stores a Redis key "stop_" plus the id that expires after 600
 * seconds. Each of the three steps catches and logs its own exceptions, so one failing does not
 * stop the others. The two-argument parseMsg ignores diff, and parseMsgs handles each message
 * separately.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopChatbotLogParser extends LogParser {
    private final Logger logger = LoggerFactory.getLogger(ChatbotMmsfileNotifyLogParser.class);
    private static DateTimeFormatter targetFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    @Override
    public void parseMsg(String msg, long diff){
        parseMsg(msg);
    }

    @Override
    public void parseMsgs(List<String> msgs){
        for(String msg:msgs){
            parseMsg(msg);
        }
    }

    @Override
    public void parseMsg(String msg){
        try {
            // Null or empty messages are logged and dropped before any database or Redis call.
            if(StringUtil.isNullOrEmpty(msg)){
                logger.error("stop_chatbot msg is null,"+msg);
                return;
            }
            logger.info("stop_chatbot msg："+msg);

            // The message text itself is the chatbot id passed to all three steps.
            stopSmsChatbot(msg);
            stopMmsChatbot(msg);
            createBuffer(msg);
        } catch (Exception e) {
            logger.error("ip_rcs_report msg:"+msg+",error！"+e.getMessage(),e);
        }
    }

    /**
     * 修改状态，已停用-黑名单
     * @param chatbotId
     */
    private void stopSmsChatbot(String chatbotId) {
        Connection conn=null;
        PreparedStatement ps = null;
        try {
            // The id is bound as a parameter; the update changes zero rows when no chatbot
            // matches.
            String sql = "update sms_channel_sign_chatbot set status=1 where chatbot = ?";
            conn = DbUtil.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, chatbotId);
            ps.executeUpdate();
            logger.info("sql:"+sql+",chatbot:"+chatbotId);
        }catch (Exception e){
            logger.error("stopChatbot sms 修改状态异常！"+e.getMessage(),e);
            // The finally block still runs after this return, so the statement and connection are
            // closed on failure too.
            return;
        }finally {
            DbUtil.closeDbConnection(conn,ps);
        }
    }
    /**
     * 修改状态，已停用-黑名单
     * @param chatbotId
     */
    private void stopMmsChatbot(String chatbotId) {
        Connection conn=null;
        PreparedStatement ps = null;
        try {
            // Same update as the SMS step against the MMS table; it runs even if the SMS update
            // failed.
            String sql = "update mms_channel_sign_chatbot set status=1 where chatbot = ?";
            conn = DbUtil.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, chatbotId);
            ps.executeUpdate();
            logger.info("sql:"+sql+",chatbot:"+chatbotId);
        }catch (Exception e){
            logger.error("stopChatbot mms 修改状态异常！"+e.getMessage(),e);
            return;
        }finally {
            DbUtil.closeDbConnection(conn,ps);
        }
    }

    private void createBuffer(String chatbotId){
        // Example: id "abc" gives key "stop_abc" with value "abc".
        String key = "stop_"+chatbotId;
        try {
            JedisUtil.set(key,chatbotId);
            // Expiry is set by a separate call after set, giving the key 600 seconds from this
            // point.
            JedisUtil.expire(key,600);
            logger.info("set topic:" + key +",value:"+chatbotId);
        } catch (Exception e) {
            logger.error("set topic:" + key +",error!"+e.getMessage(),e);
        }
    }
}

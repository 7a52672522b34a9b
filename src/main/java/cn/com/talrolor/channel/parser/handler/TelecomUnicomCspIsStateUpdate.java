/*
 * Records a chatbot edit flag on csp_chatbot from a state message. transMsg takes accessTagNo and
 * type from the JSON body and writes type unchanged into chatbotEditFlag for rows matching
 * accessTagNo and the caller's oType as apiType. It is reached through one eagerly built instance.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelecomUnicomCspIsStateUpdate {
    
    private static final Logger logger = LoggerFactory.getLogger(TelecomUnicomCspIsStateUpdate.class);
    
    private TelecomUnicomCspIsStateUpdate() {
    }
    
    private static final TelecomUnicomCspIsStateUpdate instance = new TelecomUnicomCspIsStateUpdate();
    
    public static TelecomUnicomCspIsStateUpdate getInstance() {
        return instance;
    }
    
    public void transMsg(String body, String oType) {
        if (StringUtil.isNullOrEmpty(body)) {
            logger.info("TelecomUnicomCspIsStateUpdate body is null!");
            return;
        }
        logger.info("TelecomUnicomCspIsStateUpdate body:" + body);
        JSONObject jsonBody = JSONObject.parseObject(body);
        String accessTagNo = jsonBody.getString("accessTagNo");
        String type = jsonBody.getString("type");
        String sql = "update csp_chatbot set chatbotEditFlag = ? where accessTagNo = ? and apiType = ?";
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(sql);
            // No mapping is applied here: any type value is stored as given, and a missing type
            // binds null.
            stmt.setString(1, type);
            stmt.setString(2, accessTagNo);
            stmt.setString(3, oType);
            // The number of rows changed is not checked, so an unknown accessTagNo or oType passes
            // silently.
            stmt.executeUpdate();
            logger.info("TelecomUnicomCspIsStateUpdate sql:" + stmt);
        } catch (Exception e) {
            // Failures are logged and not rethrown; closeDbConnection in finally still runs when
            // either handle is null.
            logger.error("TelecomUnicomCspIsStateUpdate error!" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
    }
    
}

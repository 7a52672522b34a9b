/*
 * Updates the status of csp_chatbot rows from an online-state message. transMsg reads accessTagNo
 * and type from the JSON body and maps type to a status code. It then updates the rows that match
 * both accessTagNo and the caller's oType as apiType, through one eagerly built instance.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelecomUnicomCspIsOnlineUpdate {
    
    private static final Logger logger = LoggerFactory.getLogger(TelecomUnicomCspIsOnlineUpdate.class);
    
    private TelecomUnicomCspIsOnlineUpdate() {
    }
    
    private static final TelecomUnicomCspIsOnlineUpdate instance = new TelecomUnicomCspIsOnlineUpdate();
    
    public static TelecomUnicomCspIsOnlineUpdate getInstance() {
        return instance;
    }
    
    public void transMsg(String body, String oType) {
        if (StringUtil.isNullOrEmpty(body)) {
            logger.info("TelecomUnicomCspIsOnlineUpdate body is null!");
            return;
        }
        logger.info("TelecomUnicomCspIsOnlineUpdate body:" + body);
        JSONObject jsonBody = JSONObject.parseObject(body);
        String accessTagNo = jsonBody.getString("accessTagNo");
        String type = jsonBody.getString("type");
        String status = "";
        // Maps type 1, 2 and 3 to fixed codes; any other or missing type keeps the empty string,
        // which is still written to status.
        if ("1".equals(type)) {
            status = "30";
        } else if ("2".equals(type)) {
            status = "31";
        } else if ("3".equals(type)) {
            status = "50";
        }
        String updateSql = "update csp_chatbot set status = ? where accessTagNo= ? and apiType = ?";
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(updateSql);
            stmt.setString(1, status);
            stmt.setString(2, accessTagNo);
            stmt.setString(3, oType);
            // Affected rows are not checked, so a message with no matching row raises no error.
            stmt.executeUpdate();
            logger.info("TelecomCspIsOnlineUpdate sql:" + stmt);
        } catch (Exception e) {
            // Failures are logged and not rethrown, and the connection is released in finally on
            // every path.
            logger.error("TelecomCspIsOnlineUpdate error!" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
    }

}

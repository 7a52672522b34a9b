/*
 * Applies template status notices of the form "<tid>_<status>" to the template_remote table. Each
 * message runs one UPDATE on rows whose remote_templateid ends with tid. Each call opens and
 * closes its own connection, and errors are logged with the message dropped.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CspMmsTemplateNotifyParser extends LogParser {
    /**
     * 日志记录对象
     */
    private static final Logger logger = LoggerFactory.getLogger(CspMmsTemplateNotifyParser.class);

    @Override
    public void parseMsg(String msg) {
        Connection conn = null;
        PreparedStatement preparedStatement = null;
        try {
            if (msg != null && (!"".equals(msg)) && (!"null".equals(msg))) {
                // Only the first two parts are used, so "T1_3_x" sets status 3 for tid "T1". A
                // message with no underscore throws an index exception, which the catch logs.
                String[] tmp = msg.split("_");
                String tid = tmp[0];
                String status = tmp[1];
                String sql = "update template_remote set `status` = ? where remote_templateid like ?";
                conn = DbUtil.getConnection();
                preparedStatement = conn.prepareStatement(sql);
                preparedStatement.setString(1, status);
                // The leading % makes this a suffix match, so tid "123" also matches "A123". A tid
                // that contains % or _ acts as a wildcard.
                preparedStatement.setString(2, "%" + tid);
                preparedStatement.executeUpdate();
                logger.info("update template_remote sql:" + sql + ",status:" + status + ",tid:" + tid);
            }
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        } finally {
            // Runs even when the message was skipped, in which case nothing was opened and both
            // arguments are null.
            DbUtil.closeDbConnection(conn, preparedStatement);
        }
    }

    @Override
    public void parseMsg(String msg, long duration) {
        // The duration is ignored.
        parseMsg(msg);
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

}

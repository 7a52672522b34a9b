/*
 * Adapts BaseDAO to the ALARM_LOG table by supplying its insert SQL and bind definitions in init.
 * Adds direct JDBC helpers for the alarm_mdn phones, the alarm_email settings, the alarm_log_delay
 * link table and one channel status column. Each helper opens its own DbUtil connection and closes
 * it in finally. On failure it logs the error and returns what it has gathered, or false, instead
 * of throwing.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the alarm log (ALARM_LOG) of the alarm_log topic and reads the default alarm
 * recipients. The inherited process/processGeneratedKeys insert one ALARM_LOG row from the parsed
 * alarm message (keys alarmType, alarmObjectType, alarmContent, ALARM_OBJECT).
 */
public class AlarmLogDAO extends BaseDAO {

    /**
     * ALARM_TIME comes from the database clock through sysdate(), so only four values are bound.
     */
    private static final String insertSqlCode = "INSERT INTO ALARM_LOG(ALARM_TYPE, ALARM_OBJECT_TYPE, ALARM_CONTENT, ALARM_OBJECT, ALARM_TIME) VALUES(?,?,?,?,sysdate())";

    /**
     * The four keys follow the column order of insertSqlCode.
     */
    private static final BindDefine[] alarmDefines = new BindDefine[] {
            new BindDefine("alarmType", 1, 10),          //告警类型
            new BindDefine("alarmObjectType", 1, 10),    //告警接收对象类型 1手机 2邮箱 3机器人
            new BindDefine("alarmContent", 1, 4000),     //告警内容
            new BindDefine("ALARM_OBJECT", 1, 4000)      //告警接收对象
    };

    private static final String selectMdnSql = "select mdn from alarm_mdn";

    private static final String selectEmailSql = "select server_host, send_email, receive_email, mail_password, subject from alarm_email";

    /**
     * create_time comes from sysdate(); only the log id and the id list are bound.
     */
    private static final String insertDelaySql = "insert into alarm_log_delay(alarm_log_id, alarm_ids, create_time) values(?,?,sysdate())";

    /**
     * Points the inherited insertSql and defines at this table's statement and bindings, which the
     * base insert paths read.
     */
    @Override
    public void init() throws SQLException {
        insertSql = insertSqlCode;
        defines = alarmDefines;
    }

    /**
     * 默认告警手机号，逗号分隔；没有配置时为空串
     */
    public String getAlarmMdn() {
        StringBuilder mdns = new StringBuilder();
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(selectMdnSql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                String mdn = rs.getString("mdn");
                // Null and blank entries are skipped and the rest trimmed, so rows " a ", "", null
                // and "b" join to "a,b" with no empty slot.
                if (mdn == null || "".equals(mdn.trim())) {
                    continue;
                }
                // The comma goes before every entry but the first, so no leading or trailing
                // separator appears.
                if (mdns.length() > 0) {
                    mdns.append(",");
                }
                mdns.append(mdn.trim());
            }
        } catch (Exception e) {
            // If reading fails midway, the numbers already appended are still returned, so the
            // result can be partial rather than empty.
            e.printStackTrace();
            logger.error("getAlarmMdn_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return mdns.toString();
    }

    /**
     * 告警邮箱配置：server_host, send_email, receive_email, mail_password, subject
     */
    public List<Map<String, String>> getAlarmEmail() {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(selectEmailSql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                // One map per row, keyed by the five column names; a NULL column gives a null
                // value, not a missing key.
                Map<String, String> map = new HashMap<String, String>();
                map.put("server_host", rs.getString("server_host"));
                map.put("send_email", rs.getString("send_email"));
                map.put("receive_email", rs.getString("receive_email"));
                map.put("mail_password", rs.getString("mail_password"));
                map.put("subject", rs.getString("subject"));
                list.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getAlarmEmail_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return list;
    }

    /**
     * 延迟告警：记录告警日志与延迟统计记录(sms_sp_delay_ratio id，逗号分隔)的关联
     */
    public boolean insertAlarmDelay(Integer alarmLogId, String alarmIds) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(insertDelaySql);
            // setInt unboxes alarmLogId, so a null throws inside the try and the method returns
            // false after logging.
            stmt.setInt(1, alarmLogId);
            stmt.setString(2, alarmIds);
            return stmt.executeUpdate() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("insertAlarmDelay_" + alarmLogId + "_" + alarmIds + "_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return false;
    }

    /**
     * 修改通道状态字段，如 queue_size_status。字段名拼进 SQL
     */
    public boolean updateChannelStatus(String dbColName, String channelId, String status) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            // Only status and id are bound; dbColName becomes part of the statement text, so it
            // must be an existing column of sms_send_channel_info.
            stmt = conn.prepareStatement("update sms_send_channel_info set " + dbColName + "=? where id=?");
            stmt.setString(1, status);
            stmt.setString(2, channelId);
            // Returns false when no channel has that id, as well as on any error.
            return stmt.executeUpdate() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("updateChannelStatus_" + dbColName + "_" + channelId + "_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return false;
    }
}

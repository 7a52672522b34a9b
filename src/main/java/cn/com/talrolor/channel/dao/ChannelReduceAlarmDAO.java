/*
 * Reads the channel-reduce alarm settings from the database and records a history entry for that
 * check. getChannelReduceAlarm runs one fixed query against channel_reduce_config and copies the
 * row into a ChannelReduceAlarm. insertReduceHistoryAlarmRecord adds a row to
 * channel_reduce_record and returns its generated key. Each call takes its own connection from
 * DbUtil and closes it before returning, so the calls share no state and may run in any order.
 * Failures are logged through the inherited logger and are not rethrown.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ChannelReduceAlarmDAO extends BaseDAO {
    /**
     * The column names here must match the names passed to getString and getInt in
     * getChannelReduceAlarm. With limit 1 at most one config row is read, and with no ORDER BY the
     * database decides which row that is.
     */
    private String selectSqlCode = "select id,test_content,scan_time,open_flag,alarm_type,email,phone,null_phone_unicom," +
            "null_phone_cmcc,null_phone_telecom,delay_time,alarm_content,mobile_flag,mobile_channel_id,mobile_error_code,mobile_limit," +
            "unicom_flag,unicom_channel_id,unicom_error_code,unicom_limit,telecom_flag,telecom_channel_id,telecom_error_code,telecom_limit, mibilePullChannel, unicomPullChannel, telcomPullChannel " +
            "from channel_reduce_config limit 1";



    /**
     * Nothing to prepare, since every method opens its own connection.
     */
    @Override
    public void init() throws SQLException {
    }

    /**
     * Always returns a non-null object. With no row, or on any exception, its fields stay null; an
     * exception partway through copying leaves only the fields set before it.
     */
    public ChannelReduceAlarm getChannelReduceAlarm() {
        ChannelReduceAlarm res = new ChannelReduceAlarm();
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            conn = DbUtil.getConnection();
            selectStatement = conn.prepareStatement(selectSqlCode);
            ResultSet rs = selectStatement.executeQuery();
            // The loop body runs at most once because of limit 1.
            while (rs.next()) {
                res.setId(rs.getInt("id"));
                res.setTestContent(rs.getString("test_content"));
                res.setScanTime(rs.getString("scan_time"));
                res.setOpenFlag(rs.getInt("open_flag"));
                res.setAlarmType(rs.getString("alarm_type"));
                res.setEmail(rs.getString("email"));
                res.setPhone(rs.getString("phone"));
                res.setNullPhoneUnicom(rs.getString("null_phone_unicom"));
                res.setNullPhoneCmcc(rs.getString("null_phone_cmcc"));
                res.setNullPhoneTelecom(rs.getString("null_phone_telecom"));
                // getInt returns 0 for a NULL column, so a missing delay reads as 0 rather than
                // null.
                res.setDelayTime(rs.getInt("delay_time"));
                res.setAlarmContent(rs.getString("alarm_content"));
                res.setMobile_flag(rs.getInt("mobile_flag"));
                res.setMobile_channel_id(rs.getString("mobile_channel_id"));
                res.setMobile_error_code(rs.getString("mobile_error_code"));
                res.setMobile_limit(rs.getInt("mobile_limit"));
                res.setUnicom_flag(rs.getInt("unicom_flag"));
                res.setUnicom_channel_id(rs.getString("unicom_channel_id"));
                res.setUnicom_error_code(rs.getString("unicom_error_code"));
                res.setUnicom_limit(rs.getInt("unicom_limit"));
                res.setTelecom_flag(rs.getInt("telecom_flag"));
                res.setTelecom_channel_id(rs.getString("telecom_channel_id"));
                res.setTelecom_error_code(rs.getString("telecom_error_code"));
                res.setTelecom_limit(rs.getInt("telecom_limit"));
                res.setMobilePullChannel(rs.getString("mibilePullChannel"));
                res.setUnicomPullChannel(rs.getString("unicomPullChannel"));
                res.setTelcomPullChannel(rs.getString("telcomPullChannel"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage(),e);
        } finally {
            try {
                // Closing the statement also closes the ResultSet it produced, as JDBC specifies.
                if(selectStatement != null)
                selectStatement.close();
                if(conn != null)
                conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
                logger.error(e.getMessage(),e);
            }
        }
        return res;
    }

    /**
     * Returns the generated id of the new record. Returns null when no connection is available,
     * the insert fails, or the driver returns no key.
     */
    public Long insertReduceHistoryAlarmRecord(String filePath) {
        Connection conn = null;
        PreparedStatement stmt = null;
        Long recordId = null;
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                return null;
            }
            // checkTime comes from the database clock through NOW(), not from this JVM.
            String sql = "insert into channel_reduce_record (status, ischeck, error_phones, checkTime, type) VALUES (?,?,?,NOW(),?)";
            // RETURN_GENERATED_KEYS is what lets getGeneratedKeys below return the new id.
            stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            // status, ischeck and type are fixed at 1, 1 and 2 for every record this method
            // writes.
            stmt.setInt(1, 1);
            stmt.setInt(2, 1);
            // The path is stored in error_phones with a prefix, so /data/x.txt becomes
            // file:/data/x.txt.
            stmt.setString(3, "file:" + filePath);
            stmt.setInt(4, 2);
            stmt.executeUpdate();
            ResultSet resultSet = stmt.getGeneratedKeys();
            if (resultSet.next()) {
                recordId = resultSet.getLong(1);
                logger.info("返回的历史记录告警ID为:" + recordId);
            }
        } catch (Exception e) {
            logger.error("插入扣量检测历史记录告警数据异常:" + e.getMessage(), e);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return recordId;
    }
}

/*
 * Reads and writes rows of the sms_task_summary table, where a row is identified by taskId, otype,
 * province, channelId and statTime. checkDataExit tests whether a row with those five values
 * exists, and insert adds one row together with its success, failure and arrival counts. Each
 * method opens its own connection from DbUtil and releases it in a finally block through
 * closeJdbcConnection. Any exception is logged and reported as false, so callers see false both
 * for "no" and for "failed".
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * DAO for the sms_task_summary table.
 */
public class SmsTaskSummaryDAO extends BaseDAO {
    @Override
    public void init() throws SQLException {
    }

    /**
     * Counts the rows that match all five key values from params and returns true only when the
     * count is above zero. A key missing from the map binds SQL NULL, and "= NULL" matches
     * nothing, so the result is false.
     */
    public boolean checkDataExit(Map<String,String> params)  {
        boolean ret = false;
        Connection con = null;
        PreparedStatement ptmt = null;
        String sql;

        try {
            con = DbUtil.getConnection();
            sql = "select count(*) from sms_task_summary where taskId = ? and otype = ? and province = ? and channelId = ?" +
                    " and statTime = ?";
            // The finally block still runs on this early return, so cleanup is attempted even
            // without a connection.
            if (con == null) {
                return false;
            }
            ptmt = con.prepareStatement(sql);
            ptmt.setString(1, params.get("taskId"));
            ptmt.setString(2, params.get("otype"));
            ptmt.setString(3, params.get("province"));
            ptmt.setString(4, params.get("channelId"));
            ptmt.setString(5, params.get("statTime"));

            ResultSet rs = ptmt.executeQuery();
            // count(*) yields one row; the rs.next() guard falls back to 0 if no row comes back.
            int count = rs.next() ? rs.getInt(1) : 0;
            if (count > 0) {
                ret = true;
            }
        } catch (Exception e) {
            logger.error("checkDataExit error:" + params + "," + e.getMessage(), e);
        } finally {
        	closeJdbcConnection(con,ptmt);
        }
        
        return ret;
    }
    /**
     * Inserts one row and returns true when the database reports at least one affected row. It
     * returns false on a null connection or any exception.
     */
    public boolean insert(Map<String,String> record)  {
        boolean ret = false;
        Connection con = null;
        PreparedStatement ptmt = null;

        try {
            con = DbUtil.getConnection();
            if (con == null) {
                return false;
            }
            String sql = "insert into sms_task_summary (taskId, otype, province, channelId, statTime, succ, fail, arriveSucc, arriveFail) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // Every insert logs the SQL and the full record at info level.
            logger.info("insert sql:" + sql + ",params:" + record);
            ptmt = con.prepareStatement(sql);
            ptmt.setString(1, record.get("taskId"));
            ptmt.setString(2, record.get("otype"));
            ptmt.setString(3, record.get("province"));
            ptmt.setString(4, record.get("channelId"));
            // The time and arrival fields are read from the keys stat_time, arrive_succ and
            // arrive_fail, while checkDataExit reads statTime. A map passed to both methods must
            // carry both spellings.
            ptmt.setString(5, record.get("stat_time"));
            // The counts are bound as strings, and the database converts them to the column types.
            ptmt.setString(6, record.get("succ"));
            ptmt.setString(7, record.get("fail"));
            ptmt.setString(8, record.get("arrive_succ"));
            ptmt.setString(9, record.get("arrive_fail"));

            int count = ptmt.executeUpdate();
            if (count > 0) {
                ret = true;
            }
        } catch (Exception e) {
            logger.error("insert error:" + record + "," + e.getMessage(), e);
        } finally {
        	closeJdbcConnection(con,ptmt);
        }

        return ret;
    }
    // Not implemented: always returns false.
    public boolean update(Map<String,String> record)  {
        boolean ret = false;
        Connection con = null;
        PreparedStatement ptmt = null;
        String sql = "";
	    closeJdbcConnection(con,ptmt);
	
	    return ret;
	}
}

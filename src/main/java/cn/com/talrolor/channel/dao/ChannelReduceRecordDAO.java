/*
 * Tracks channel reduction test sends in channel_reduce_record. insert records a new unchecked
 * test task for a channel. getIsSuccess pulls the numbers SMS_ARRIVE reports as delivered (result
 * '0') for a batch of tasks, and updateCheck marks a batch of tasks checked. updateStatus stores
 * where the delivered-number file lives for one task. Batch methods build an IN list with one
 * placeholder per id through placeholders, and failures are logged and reported as false, 0 or an
 * empty list.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test sends of the channel reduction check (channel_reduce_record, type 1): one row per test
 * task, later marked checked and given the file of numbers that a channel reported as delivered.
 */
public class ChannelReduceRecordDAO extends BaseDAO {

    /**
     * New rows start with status 0 and ischeck 0, with type fixed at 1 and createtime taken from
     * the database clock.
     */
    private static final String insertSqlCode = "insert into channel_reduce_record (taskid, channelid, status, ischeck, type, createtime) values (?,?,0,0,1,now())";

    @Override
    public void init() throws SQLException {
    }

    /**
     * 记录一次测试发送
     */
    public boolean insert(String taskId, Integer channelId) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(insertSqlCode);
            stmt.setString(1, taskId);
            // setInt unboxes channelId, so a null id fails inside the try and the method returns
            // false.
            stmt.setInt(2, channelId);
            return stmt.executeUpdate() > 0;
        } catch (Exception e) {
            logger.error("插入扣量检测记录异常:" + taskId + "," + channelId + "," + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return false;
    }

    /**
     * 标记为已检测
     */
    public int updateCheck(List<String> taskIds) {
        // Returns early because an empty list would produce "in ()", which is not valid SQL.
        if (taskIds == null || taskIds.isEmpty()) {
            return 0;
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            // Only placeholders are concatenated into the SQL; the ids themselves are bound below,
            // from index 1.
            stmt = conn.prepareStatement("update channel_reduce_record set ischeck=1, checkTime=now() where taskid in ("
                    + placeholders(taskIds.size()) + ")");
            for (int i = 0; i < taskIds.size(); i++) {
                stmt.setString(i + 1, taskIds.get(i));
            }
            // Returns the number of rows updated, which is below the list size when some ids have
            // no row or are repeated.
            return stmt.executeUpdate();
        } catch (Exception e) {
            logger.error("更新扣量检测记录异常:" + taskIds + "," + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return 0;
    }

    /**
     * 测试任务中状态报告成功的号码：taskid, mdn, channelid
     */
    public List<Map<String, String>> getIsSuccess(List<String> taskIds) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // Same early return as updateCheck, avoiding an empty IN list.
        if (taskIds == null || taskIds.isEmpty()) {
            return list;
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement("select taskid, mdn, channelid from SMS_ARRIVE where taskid in ("
                    + placeholders(taskIds.size()) + ") and result='0'");
            for (int i = 0; i < taskIds.size(); i++) {
                stmt.setString(i + 1, taskIds.get(i));
            }
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("taskid", rs.getString("taskid"));
                map.put("mdn", rs.getString("mdn"));
                map.put("channelid", rs.getString("channelid"));
                list.add(map);
            }
        } catch (Exception e) {
            logger.error("查询扣量检测成功号码异常:" + taskIds + "," + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return list;
    }

    /**
     * 记录成功号码文件，value 形如 file:路径
     */
    public boolean updateStatus(String taskId, String value) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement("update channel_reduce_record set status=1, error_phones=? where taskid=?");
            stmt.setString(1, value);
            stmt.setString(2, taskId);
            // False when no row has that taskid.
            return stmt.executeUpdate() > 0;
        } catch (Exception e) {
            logger.error("更新扣量检测记录状态异常:" + taskId + "," + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return false;
    }

    /**
     * Example: n=3 gives "?,?,?". n=0 gives an empty string, which both callers avoid by returning
     * early.
     */
    private static String placeholders(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }
}

package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web send tasks in sms_send_task: per-task submit/report counters and the task status.
 */
public class SmsSendTaskDAO {

	protected static Logger logger = LoggerFactory.getLogger(SmsSendTaskDAO.class);

	/**
	 * Status of a task whose sending is finished (2 is cancelled).
	 */
	private static final int STATUS_SENT = 4;

	/**
	 * Counter keys of the summary record (upper-cased stat types) and their columns.
	 */
	private static final String[][] COUNTERS = {
			{ "SS", "SUBMIT_SUCC" },
			{ "SF", "SUBMIT_FAIL" },
			{ "AS", "ARRIVE_SUCC" },
			{ "AF", "ARRIVE_FAIL" } };

	/**
	 * Adds the counters present in record to task ID. Returns false when no row matched or on
	 * error, so the caller queues the record for a retry.
	 */
	public boolean updateTask(Map<String, Object> record) {
		Connection conn = null;
		PreparedStatement stmt = null;
		String id = String.valueOf(record.get("ID"));
		StringBuilder sql = new StringBuilder("update sms_send_task set ID=ID");
		List<String> params = new ArrayList<String>();
		for (String[] counter : COUNTERS) {
			Object v = record.get(counter[0]);
			if (v != null && !"".equals(v.toString())) {
				sql.append(",").append(counter[1]).append("=IFNULL(").append(counter[1]).append(",0)+?");
				params.add(v.toString());
			}
		}
		sql.append(" where ID=?");
		params.add(id);
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql.toString());
			for (int i = 0; i < params.size(); i++) {
				stmt.setString(i + 1, params.get(i));
			}
			return stmt.executeUpdate() > 0;
		} catch (Exception e) {
			logger.error("updateTask_" + record + "_" + e.getMessage(), e);
			return false;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}

	/**
	 * 更新任务状态为发送完成
	 */
	public boolean updateTaskSatus(String taskId) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("update sms_send_task set STATUS=? where ID=?");
			stmt.setInt(1, STATUS_SENT);
			stmt.setString(2, taskId);
			return stmt.executeUpdate() > 0;
		} catch (Exception e) {
			logger.error("updateTaskSatus_" + taskId + "_" + e.getMessage(), e);
			return false;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
}

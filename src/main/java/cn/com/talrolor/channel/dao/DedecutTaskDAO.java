/*
 * Lists sms_deduct_arrive rows waiting for a resend as string maps and lets a caller set a row's
 * process_state once it is handled. Each call uses its own connection. Errors are logged and
 * reported as an empty list or false.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deducted messages queued for a resend: sms_deduct_arrive rows whose process_state is '1'
 * (set with status 5 by SmsDeductArriveDAO.deleteListDeductTaskById).
 */
public class DedecutTaskDAO {

	protected static Logger logger = LoggerFactory.getLogger(DedecutTaskDAO.class);

	/**
	 * send_time is given as epoch milliseconds.
	 */
	public List<Map<String, String>> getDeductTask() {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// Only rows with process_state '1' are read, so a row drops out of later reads once
		// updateDeductTask sets another state.
		String sql = "select id,taskid,sp_id,mdn,otype,sizes,sn,source,callmdn,price,res_content,channelid,uid,process_state,send_time"
				+ " from sms_deduct_arrive where process_state='1'";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				// All columns except send_time are copied with getString, so values such as price
				// arrive as text and nulls stay null.
				for (String col : new String[] { "id", "taskid", "sp_id", "mdn", "otype", "sizes", "sn", "source", "callmdn", "price",
						"res_content", "channelid", "uid", "process_state" }) {
					map.put(col, rs.getString(col));
				}
				Timestamp sendTime = rs.getTimestamp("send_time");
				// getTime gives milliseconds since the epoch, written as decimal text; a null
				// column maps to null rather than the text "null".
				map.put("send_time", sendTime == null ? null : String.valueOf(sendTime.getTime()));
				list.add(map);
			}
		} catch (Exception e) {
			logger.error("getDeductTask_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}

	/**
	 * state 2: the resend has been handled.
	 */
	public boolean updateDeductTask(String id, int state) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("update sms_deduct_arrive set process_state=? where id=?");
			// The int state is written as its text, so 2 is stored as "2", matching the '1'
			// compared in the read query.
			stmt.setString(1, String.valueOf(state));
			stmt.setString(2, id);
			return stmt.executeUpdate() > 0;
		} catch (Exception e) {
			logger.error("updateDeductTask_" + id + "_" + e.getMessage(), e);
			return false;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
}

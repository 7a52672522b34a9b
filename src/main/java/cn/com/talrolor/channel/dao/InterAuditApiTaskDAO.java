/*
 * Reads a page of international API audit tasks with a given status into AuditApiTask objects, and
 * deletes rows by a comma-separated iid list. The read fills the domestic number and pass-number
 * fields with empty strings because the query has no such columns. Each method uses its own
 * connection and logs failures, returning an empty list or false.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.entry.AuditApiTask;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * International API audit tasks in inter_api_audit_task: one row (iid) per number of a task.
 */
public class InterAuditApiTaskDAO {

	protected static Logger logger = LoggerFactory.getLogger(InterAuditApiTaskDAO.class);

	/**
	 * 查询国际审核任务,根据状态; pages of AuditApiTaskDAO.LIMIT rows
	 */
	public List<AuditApiTask> getListInterAuditTask(int status) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<AuditApiTask> list = new ArrayList<AuditApiTask>();
		try {
			conn = DbUtil.getConnection();
			String sql = "select iid,id,sp_id,intermdns,content,extendaccessnum,sn,msgfmt,ltcontent,dxcontent,operator,createtime,createid"
					+ " from inter_api_audit_task where status=? limit 0," + AuditApiTaskDAO.LIMIT;
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, status);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				AuditApiTask task = new AuditApiTask();
				task.setIid(rs.getString("iid"));
				task.setTaskId(rs.getString("id"));
				task.setSpId(rs.getString("sp_id"));
				task.setIntermdns(rs.getString("intermdns"));
				task.setContent(rs.getString("content"));
				task.setSubPort(rs.getString("extendaccessnum"));
				task.setSn(rs.getString("sn"));
				task.setMsgfmt(rs.getString("msgfmt"));
				task.setLtcontent(rs.getString("ltcontent"));
				task.setDxcontent(rs.getString("dxcontent"));
				// The carrier-specific number and pass-number fields are set to empty strings
				// explicitly, so readers of the task get "" from them.
				task.setUnicommdns("");
				task.setMobilemdns("");
				task.setTelcommdns("");
				task.setUnicomPaNum("");
				task.setMobilePaNum("");
				task.setTelcomPaNum("");
				task.setOperator(rs.getString("operator"));
				task.setCreatetime(rs.getTimestamp("createtime"));
				task.setCreateid(rs.getString("createid"));
				list.add(task);
			}
		} catch (Exception e) {
			logger.error("getListInterAuditTask_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}

	/**
	 * 根据iid删除国际审核任务; iids is "1,2,3"
	 */
	public static boolean deleteListAuditTaskById(String iids) {
		Connection conn = null;
		PreparedStatement stmt = null;
		// Splitting on commas gives one placeholder per id, and each id is trimmed when bound, so
		// "1, 2" deletes iids 1 and 2. A null iids throws here, before the try block.
		String[] ids = iids.split(",");
		StringBuilder sql = new StringBuilder("delete from inter_api_audit_task where iid in (");
		for (int i = 0; i < ids.length; i++) {
			sql.append(i == 0 ? "?" : ",?");
		}
		sql.append(")");
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql.toString());
			for (int i = 0; i < ids.length; i++) {
				stmt.setString(i + 1, ids[i].trim());
			}
			// True when at least one row was deleted; ids with no row are ignored.
			return stmt.executeUpdate() > 0;
		} catch (Exception e) {
			logger.error("deleteListAuditTaskById_" + iids + "_" + e.getMessage(), e);
			return false;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
}

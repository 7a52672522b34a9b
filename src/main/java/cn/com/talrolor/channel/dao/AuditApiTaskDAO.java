/*
 * Reads and writes SMS API audit tasks with plain JDBC. getListAuditTask and getListCronTask page
 * rows of a given status into AuditApiTask objects through toTask. insertCronAudit copies a passed
 * task into the cron table, and the two static delete methods remove handled rows by id and otype.
 * Every select, the insert and toTask share the COLUMNS list and must stay in step with it. Each
 * method uses its own DbUtil connection and closes it in finally.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.entry.AuditApiTask;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SMS API audit tasks in sms_api_audit_task (the SMS twin of AuditMmsTaskDAO), and the scheduled
 * copies of passed tasks in sms_api_audit_task_cron.
 */
public class AuditApiTaskDAO {

	protected static Logger logger = LoggerFactory.getLogger(AuditApiTaskDAO.class);

	/**
	 * Page size of getListAuditTask; callers split a full page across their worker pool.
	 */
	public static int LIMIT = 5000;

	/**
	 * These are 26 columns. insertCronAudit binds them by position in exactly this order and
	 * toTask reads them by name, so adding or moving a column means changing both.
	 */
	private static final String COLUMNS = "id,sp_id,content,total,allnumber,unicomnumber,mobilenumber,telecomnumber,task_type,send_type,"
			+ "unicommdns,mobilemdns,telcommdns,extendaccessnum,sn,msgfmt,ltcontent,dxcontent,changeflag,operator,createtime,createid,"
			+ "intermdns,otype,change_channel,cron_time";

	/**
	 * 查询审核任务,根据状态 (2 通过, 3 驳回)
	 */
	public List<AuditApiTask> getListAuditTask(int status) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<AuditApiTask> list = new ArrayList<AuditApiTask>();
		try {
			conn = DbUtil.getConnection();
			// LIMIT is read at each call, so changing the static takes effect on the next query.
			// Reading does not mark rows, so the same rows come back until they are deleted or
			// change status.
			String sql = "select " + COLUMNS + " from sms_api_audit_task where status=? limit 0," + LIMIT;
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, status);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(toTask(rs));
			}
		} catch (Exception e) {
			// A failure returns the rows read so far, possibly none, never null.
			logger.error("getListAuditTask_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}

	/**
	 * 定时任务(下发时间超过5分钟)放入定时表; only passed tasks are scheduled, so the row keeps
	 * status 2.
	 */
	public boolean insertCronAudit(AuditApiTask task) {
		Connection conn = null;
		PreparedStatement stmt = null;
		// There are 26 placeholders for COLUMNS, plus the literal 2 for status.
		String sql = "insert into sms_api_audit_task_cron(" + COLUMNS + ",status) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,2)";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			// The counter walks the placeholders in COLUMNS order; extendaccessnum takes
			// getSubPort.
			int i = 1;
			stmt.setString(i++, task.getTaskId());
			stmt.setString(i++, task.getSpId());
			stmt.setString(i++, task.getContent());
			stmt.setInt(i++, task.getTotal());
			stmt.setInt(i++, task.getAllnumber());
			stmt.setInt(i++, task.getUnicomnumber());
			stmt.setInt(i++, task.getMobilenumber());
			stmt.setInt(i++, task.getTelecomnumber());
			stmt.setInt(i++, task.getTaskType());
			stmt.setInt(i++, task.getSendType());
			stmt.setString(i++, task.getUnicommdns());
			stmt.setString(i++, task.getMobilemdns());
			stmt.setString(i++, task.getTelcommdns());
			stmt.setString(i++, task.getSubPort());
			stmt.setString(i++, task.getSn());
			stmt.setString(i++, task.getMsgfmt());
			stmt.setString(i++, task.getLtcontent());
			stmt.setString(i++, task.getDxcontent());
			stmt.setInt(i++, task.getChangeFlag());
			stmt.setString(i++, task.getOperator());
			stmt.setTimestamp(i++, task.getCreatetime());
			stmt.setString(i++, task.getCreateid());
			stmt.setString(i++, task.getIntermdns());
			stmt.setString(i++, task.getOtype());
			stmt.setString(i++, task.getChangeChannel());
			stmt.setTimestamp(i++, task.getCron_time());
			return stmt.executeUpdate() > 0;
		} catch (Exception e) {
			logger.error("insertCronAudit_" + task.getTaskId() + "_" + e.getMessage(), e);
			return false;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}

	/**
	 * 根据id和运营商类型删除审核任务; ids is "1,2,3"
	 */
	public static boolean deleteListAuditTaskById(String ids, String otype) {
		return deleteByIds("sms_api_audit_task", ids, otype);
	}

	/**
	 * 根据id和运营商类型删除定时任务
	 */
	public static boolean deleteListCronTaskById(String ids, String otype) {
		return deleteByIds("sms_api_audit_task_cron", ids, otype);
	}

	/**
	 * Builds one placeholder per comma-separated id and trims each id. For example, ids "1, 2,3"
	 * with otype "x" gives "where id in (?,?,?) and otype=?" bound to "1", "2", "3" and "x".
	 */
	private static boolean deleteByIds(String table, String ids, String otype) {
		Connection conn = null;
		PreparedStatement stmt = null;
		// split runs before the try, so a null ids throws NullPointerException to the caller
		// instead of returning false. Trailing commas are dropped by split, and an empty string
		// yields one empty id.
		String[] idArr = ids.split(",");
		StringBuilder sql = new StringBuilder("delete from ").append(table).append(" where id in (");
		for (int i = 0; i < idArr.length; i++) {
			sql.append(i == 0 ? "?" : ",?");
		}
		sql.append(") and otype=?");
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql.toString());
			for (int i = 0; i < idArr.length; i++) {
				stmt.setString(i + 1, idArr[i].trim());
			}
			// otype takes the position right after the last id.
			stmt.setString(idArr.length + 1, otype);
			// Returns true when at least one row matched both the ids and otype.
			return stmt.executeUpdate() > 0;
		} catch (Exception e) {
			logger.error(table + "_delete_" + ids + "_" + e.getMessage(), e);
			return false;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}

	/**
	 * 定时表中已到下发时间的任务, by status (2 通过, 3 驳回) and msg_type (0 短信, 1 彩信); read by
	 * AuditCronTaskThread.
	 */
	public List<AuditApiTask> getListCronTask(int status, int msgType) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<AuditApiTask> list = new ArrayList<AuditApiTask>();
		try {
			conn = DbUtil.getConnection();
			// cron_time<=now() uses the database clock, so a task due later stays in the table
			// until a later call.
			String sql = "select " + COLUMNS + " from sms_api_audit_task_cron where status=? and msg_type=? and cron_time<=now() limit 0," + LIMIT;
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, status);
			stmt.setInt(2, msgType);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(toTask(rs));
			}
		} catch (Exception e) {
			logger.error("getListCronTask_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}

	/**
	 * One row of sms_api_audit_task or sms_api_audit_task_cron, read by COLUMNS.
	 */
	private static AuditApiTask toTask(ResultSet rs) throws SQLException {
		AuditApiTask task = new AuditApiTask();
		task.setTaskId(rs.getString("id"));
		task.setSpId(rs.getString("sp_id"));
		task.setContent(rs.getString("content"));
		task.setTotal(rs.getInt("total"));
		task.setAllnumber(rs.getInt("allnumber"));
		task.setUnicomnumber(rs.getInt("unicomnumber"));
		task.setMobilenumber(rs.getInt("mobilenumber"));
		task.setTelecomnumber(rs.getInt("telecomnumber"));
		task.setTaskType(rs.getInt("task_type"));
		task.setSendType(rs.getInt("send_type"));
		// NULL number lists become empty strings, while the other string columns keep null.
		task.setUnicommdns(rs.getString("unicommdns") == null ? "" : rs.getString("unicommdns"));
		task.setMobilemdns(rs.getString("mobilemdns") == null ? "" : rs.getString("mobilemdns"));
		task.setTelcommdns(rs.getString("telcommdns") == null ? "" : rs.getString("telcommdns"));
		task.setSubPort(rs.getString("extendaccessnum"));
		task.setSn(rs.getString("sn"));
		task.setMsgfmt(rs.getString("msgfmt"));
		task.setLtcontent(rs.getString("ltcontent"));
		task.setDxcontent(rs.getString("dxcontent"));
		// getInt returns 0 for a NULL numeric column, so changeflag and the counts then read as 0.
		task.setChangeFlag(rs.getInt("changeflag"));
		// The three PaNum fields have no column and start as empty strings on every task read
		// here.
		task.setUnicomPaNum("");
		task.setMobilePaNum("");
		task.setTelcomPaNum("");
		task.setOperator(rs.getString("operator"));
		task.setCreatetime(rs.getTimestamp("createtime"));
		task.setCreateid(rs.getString("createid"));
		task.setIntermdns(rs.getString("intermdns"));
		task.setOtype(rs.getString("otype"));
		task.setChangeChannel(rs.getString("change_channel"));
		task.setCron_time(rs.getTimestamp("cron_time"));
		return task;
	}
}

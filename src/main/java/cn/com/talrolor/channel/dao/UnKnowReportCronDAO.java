/*
 * Reads no-report settings and waiting submissions, deletes handled submissions, and reads and
 * marks the report tasks in noreport_record. Read queries go through rows, which returns each row
 * as a map from column label to string, so the SQL aliases are the keys callers use. Writes go
 * through update, which returns the affected count. Both open their own DbUtil connection per call
 * and log failures, giving partial or empty results or 0 instead of exceptions. Apart from init,
 * which sets the insert SQL and bind list, every method is static.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.entry.DeductSmsTask;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * No-report generation: per-SP configs (sms_noreport_config), submissions still waiting for a
 * report (sms_submit_noreport / inter_submit_noreport), and the generated report tasks in
 * noreport_record, which process() inserts and UnKnowReportProcessThread drains by status.
 */
public class UnKnowReportCronDAO extends BaseDAO {

	/**
	 * Page size of every list read here; UnKnowReportProcessThread splits a full page across its
	 * pool.
	 */
	public static int LIMIT = 5000;

	/**
	 * Fifteen entries, one per placeholder of insertSqlCode and in that order. Their names match
	 * the aliases in RECORD_COLUMNS, so a row read here carries the keys the insert binds.
	 */
	private static final BindDefine[] bindDefines = {
			new BindDefine("SPID", 1, 20),
			new BindDefine("TASKID", 1, 32),
			new BindDefine("MDN", 3, 21),
			new BindDefine("CALLMDN", 1, 21),
			new BindDefine("SIZES", 0, 4, "1"),
			new BindDefine("NUM", 1, 4),
			new BindDefine("MSGID", 1, 64),
			new BindDefine("CHANNELID", 1, 10),
			new BindDefine("SEND_TIME", 1, 20),
			new BindDefine("SIGN", 1, 40),
			new BindDefine("CONTENT", 1, 4000),
			new BindDefine("SN", 1, 1000),
			new BindDefine("OTYPE", 1, 2),
			new BindDefine("PRICE", 1, 20),
			new BindDefine("UID", 1, 1000)
	};

	/**
	 * status starts at 0 and now() sets create_time; getListDeductSmsTask filters on both.
	 */
	private static final String insertSqlCode = "insert into noreport_record(sp_id,taskid,mdn,callmdn,sizes,num,messageid,channelid,send_time,sign,res_content,sn,otype,price,uid,status,create_time)"
			+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0,now())";

	/**
	 * Aliases such as isWithinTime and delayTime become the map keys callers read. sp_id and
	 * channelid keep their column names, and listNoReportCrontab looks them up by those names.
	 */
	private static final String CONFIG_SQL = "select sp_id,report_status,channelid,is_within_time isWithinTime,percentage,white_mdn whiteMdn,white_city whiteCity,"
			+ "mdn_lib mdnLib,null_mdn_lib nullMdnLib,is_unicom isUnicom,is_mobile isMobile,is_telecom isTelecom,oneday,threeday,nday,ntimes,delay_time delayTime"
			+ " from sms_noreport_config where status=1 and is_inter=?";

	/**
	 * Ends with from and a space so a table name can be appended, and sid is returned as ID.
	 */
	private static final String RECORD_COLUMNS = "select sid ID,taskid TASKID,mdn MDN,sp_id SPID,channelid CHANNELID,callmdn CALLMDN,send_time SEND_TIME,sign SIGN,"
			+ "sizes SIZES,num NUM,messageid MSGID,sn SN,res_content CONTENT,otype OTYPE,price PRICE,uid UID from ";

	@Override
	public void init() throws SQLException {
		// Only the instance insert path uses these fields; the static methods do not.
		insertSql = insertSqlCode;
		defines = bindDefines;
	}

	/**
	 * 国内未知报告企业配置
	 */
	public static List<Map<String, String>> getNoReportSPConfig() {
		// is_inter is bound as the string 0 for domestic and 1 for international settings, and
		// only status=1 rows are read.
		return query(CONFIG_SQL, "0");
	}

	/**
	 * 国际未知报告企业配置
	 */
	public static List<Map<String, String>> getIntNoReportSPConfig() {
		return query(CONFIG_SQL, "1");
	}

	/**
	 * 直接生成未知报告的记录; isWithinTime "1" keeps only numbers sent in the last 72 hours.
	 */
	public static List<Map<String, String>> getNoReportListBySpId(String isWithinTime, String spId, String channelid) {
		return listBySpId("sms_submit_noreport", isWithinTime, spId, channelid);
	}

	public static List<Map<String, String>> getIntNoReportListBySpId(String isWithinTime, String spId, String channelid) {
		return listBySpId("inter_submit_noreport", isWithinTime, spId, channelid);
	}

	/**
	 * table comes only from the two fixed names above and is concatenated, while spId and
	 * channelid are bound. Example: spId 7, a blank channelid and isWithinTime 1 give where
	 * sp_id=? and send_time>=DATE_SUB(now(),INTERVAL 72 HOUR) order by sid limit 5000, with one
	 * argument.
	 */
	private static List<Map<String, String>> listBySpId(String table, String isWithinTime, String spId, String channelid) {
		List<String> args = new ArrayList<String>();
		StringBuilder sql = new StringBuilder(RECORD_COLUMNS).append(table).append(" where sp_id=?");
		args.add(spId);
		// A blank channelid means all channels of the SP.
		if (StringUtils.isNotBlank(channelid)) {
			sql.append(" and channelid=?");
			args.add(channelid);
		}
		if ("1".equals(isWithinTime)) {
			sql.append(" and send_time>=DATE_SUB(now(),INTERVAL 72 HOUR)");
		}
		// LIMIT is read when the SQL is built, so a changed value applies to later calls.
		sql.append(" order by sid limit ").append(LIMIT);
		return query(sql.toString(), args.toArray(new String[0]));
	}

	/**
	 * Records after the cursor startId whose report is overdue by the SP's delayTime (minutes).
	 */
	public static List<Map<String, String>> listNoReportCrontab(Map<String, String> spConfig, String startId) {
		List<String> args = new ArrayList<String>();
		StringBuilder sql = new StringBuilder(RECORD_COLUMNS).append("sms_submit_noreport where sp_id=?");
		args.add(spConfig.get("sp_id"));
		if (StringUtils.isNotBlank(spConfig.get("channelid"))) {
			sql.append(" and channelid=?");
			args.add(spConfig.get("channelid"));
		}
		// Cursor paging: pass the last ID of the previous page to get the next one, and a blank
		// startId starts from the first sid.
		if (StringUtils.isNotBlank(startId)) {
			sql.append(" and sid>?");
			args.add(startId);
		}
		// delayTime is bound into INTERVAL ? MINUTE, so with 30 only records sent at least 30
		// minutes ago qualify. A blank delayTime drops the age filter.
		if (StringUtils.isNotBlank(spConfig.get("delayTime"))) {
			sql.append(" and send_time<=DATE_SUB(now(),INTERVAL ? MINUTE)");
			args.add(spConfig.get("delayTime"));
		}
		sql.append(" order by sid limit ").append(LIMIT);
		// Arguments are added in the same order as the placeholders they match, so the two must
		// stay in step.
		return query(sql.toString(), args.toArray(new String[0]));
	}

	/**
	 * The other segments (NUM counts from 0) of a long message.
	 */
	public static List<Map<String, String>> listNoReportLongSms(String taskId, String mdn, String spId) {
		// num>0 skips segment 0, the first, and order by num returns the rest in sequence.
		return query(RECORD_COLUMNS + "sms_submit_noreport where taskid=? and mdn=? and sp_id=? and num>0 order by num", taskId, mdn, spId);
	}

	public static boolean deleteNoreportSms(String id) {
		// False when no row had that sid or the delete failed.
		return update("delete from sms_submit_noreport where sid=?", id) > 0;
	}

	/**
	 * 生成的报告任务, created between startTime and endTime (yyyy-MM-dd HH:mm:ss)
	 */
	public static List<DeductSmsTask> getListDeductSmsTask(int status, String spId, String endTime, String startTime) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<DeductSmsTask> list = new ArrayList<DeductSmsTask>();
		String sql = "select id,sp_id,taskid,mdn,callmdn,sizes,num,messageid,channelid,send_time,res_content,price,sn,uid,create_time from noreport_record"
				+ " where sp_id=? and status=? and create_time>=str_to_date(?,'%Y-%m-%d %H:%i:%s') and create_time<str_to_date(?,'%Y-%m-%d %H:%i:%s') limit 0," + LIMIT;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			// The signature lists endTime before startTime, but startTime binds the lower bound
			// and endTime the exclusive upper bound.
			stmt.setString(1, spId);
			stmt.setInt(2, status);
			stmt.setString(3, startTime);
			stmt.setString(4, endTime);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				DeductSmsTask task = new DeductSmsTask();
				task.setId(rs.getString("id"));
				task.setSpId(rs.getString("sp_id"));
				task.setTaskId(rs.getString("taskid"));
				task.setMdn(rs.getString("mdn"));
				task.setCallmdn(rs.getString("callmdn"));
				// getInt turns a NULL sizes into 0.
				task.setSizes(rs.getInt("sizes"));
				task.setNum(rs.getString("num"));
				task.setMsgId(rs.getString("messageid"));
				task.setChannelId(rs.getString("channelid"));
				task.setSend_time(rs.getTimestamp("send_time"));
				task.setContent(rs.getString("res_content"));
				task.setPrice(rs.getString("price"));
				task.setSn(rs.getString("sn"));
				task.setUid(rs.getString("uid"));
				task.setCreatetime(rs.getTimestamp("create_time"));
				list.add(task);
			}
		} catch (Exception e) {
			// On failure the tasks read so far are returned.
			logger.error("getListDeductSmsTask_" + spId + "_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}

	/**
	 * Marks the tasks with status (3 = report sent), so the status filter above drops them.
	 */
	public static boolean deleteListDeductTaskById(String ids, int status) {
		// Example: ids 5, 9,12 with status 3 build update noreport_record set status=? where id in
		// (?,?,?) with arguments 3, 5, 9 and 12. Each id is trimmed and bound, never concatenated.
		String[] idArr = ids.split(",");
		String[] args = new String[idArr.length + 1];
		StringBuilder sql = new StringBuilder("update noreport_record set status=? where id in (");
		args[0] = String.valueOf(status);
		for (int i = 0; i < idArr.length; i++) {
			sql.append(i == 0 ? "?" : ",?");
			args[i + 1] = idArr[i].trim();
		}
		sql.append(")");
		// True when at least one task changed status; false also on a failed update.
		return update(sql.toString(), args) > 0;
	}

	private static List<Map<String, String>> query(String sql, String... args) {
		// The error text is sql_ plus the statement, so the log shows the failing SQL.
		return rows(logger, "sql_" + sql + "_", sql, args);
	}

	/**
	 * Every row of sql as column label to value. A failure is logged to log as error followed by
	 * its message, and the rows read so far are returned. ReturnCodeResendDAO reads through it too.
	 */
	static List<Map<String, String>> rows(Logger log, String error, String sql, String... args) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			for (int i = 0; i < args.length; i++) {
				stmt.setString(i + 1, args[i]);
			}
			ResultSet rs = stmt.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				// Keys are column labels, so aliases win over column names. Values are read with
				// getString, so NULL stays null, and a repeated label keeps the last column.
				for (int i = 1; i <= md.getColumnCount(); i++) {
					map.put(md.getColumnLabel(i), rs.getString(i));
				}
				list.add(map);
			}
		} catch (Exception e) {
			// Rows collected before the failure stay in the returned list.
			log.error(error + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}

	private static int update(String sql, String... args) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			for (int i = 0; i < args.length; i++) {
				stmt.setString(i + 1, args[i]);
			}
			// Returns the affected row count; it is 0 on error as well as when nothing matched.
			return stmt.executeUpdate();
		} catch (Exception e) {
			logger.error("sql_" + sql + "_" + e.getMessage(), e);
			return 0;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
}

/*
 * Reads, inserts and increments rows of sms_resend_errcode_summary keyed by stat date, SPID,
 * ERRCODE, SIGN and CHANNELID, taking every value from a Map under those upper-case keys.
 * checkAgainErrorCode returns true when no row with that key is found. insert writes a new row,
 * and update adds ALLNUMBER to the count already stored. All three methods prefix "20" to a
 * STAT_TIME starting with "1" (for example "190105" becomes "20190105") so str_to_date with
 * '%Y%m%d' can parse it. They skip the database when STAT_TIME or SPID is null, and each call
 * opens and then closes its own connection.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgainErrorCodeSummaryDAO {

	private final Logger logger = LoggerFactory.getLogger(AgainErrorCodeSummaryDAO.class);

	/**
	 * The five placeholders are bound as date, SPID, ERRCODE, SIGN, CHANNELID. Only whether a row
	 * comes back matters, not the selected column.
	 */
	private static final String SELECT_SQL = "select SPID from sms_resend_errcode_summary where STAT_TIME=str_to_date(?,'%Y%m%d') and SPID=? and ERRCODE =? and SIGN=? and CHANNELID =?";

	public boolean checkAgainErrorCode(Map record) {
		// Starting at true means a null key, an empty result or a logged exception all report that
		// no matching row exists.
		boolean result = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		String statTime;
		String spid;
		String errcode;
		String sign;
		String channelid;
		try {
			statTime = (String) record.get("STAT_TIME");
			if (statTime != null && statTime.startsWith("1")) {
				statTime = "20" + statTime;
			}
			spid = (String) record.get("SPID");
			errcode = (String) record.get("ERRCODE");
			sign = (String) record.get("SIGN");
			channelid = (String) record.get("CHANNELID");
			// Without both keys no query runs and the method returns true.
			if (statTime != null && spid != null) {
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(SELECT_SQL);
				selectStatement.setString(1, statTime);
				selectStatement.setString(2, spid);
				selectStatement.setString(3, errcode);
				selectStatement.setString(4, sign);
				selectStatement.setString(5, channelid);
				ResultSet rs = selectStatement.executeQuery();
				// Any returned row flips the result to false.
				while (rs.next()) {
					result = false;
				}
			}
		} catch (Exception e) {
			logger.error("查询补发/重提数据是否存在异常:" + e.getMessage(), e);
		} finally {
			closeConnection(selectStatement, conn);
		}
		return result;
	}

	public boolean insert(Map record) {
		// b starts true and no later branch sets it false except the catch. A missing key or a
		// zero row count therefore still returns true.
		boolean b = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String stat_time = (String) record.get("STAT_TIME");
			String spid = (String) record.get("SPID");
			String allnumber = (String) record.get("ALLNUMBER");
			String errcode = (String) record.get("ERRCODE");
			String channelid = (String) record.get("CHANNELID");
			String sign = (String) record.get("SIGN");
			if (stat_time != null && spid != null) {
				conn = DbUtil.getConnection();
				StringBuffer sb = new StringBuffer();
				sb.append("INSERT INTO sms_resend_errcode_summary(STAT_TIME, SPID,ERRCODE,CHANNELID,SIGN");
				// The ALLNUMBER column and its placeholder are added under the same non-empty
				// test, so both lists stay the same length: six placeholders with ALLNUMBER "5",
				// five without it.
				if (allnumber != null && !"".equals(allnumber)) {
					sb.append(",ALLNUMBER");
				}
				sb.append(") values(");
				if (stat_time != null && stat_time.startsWith("1")) {
					stat_time = "20" + stat_time;
				}
				sb.append("str_to_date(?,'%Y%m%d')");
				sb.append(",").append("?");
				sb.append(",").append("?");
				sb.append(",").append("?");
				sb.append(",").append("?");
				if (allnumber != null && !"".equals(allnumber)) {
					sb.append(",").append("?");
				}
				sb.append(")");
				String insertSqlCode = sb.toString();
				selectStatement = conn.prepareStatement(insertSqlCode);
				// Binding follows this statement's column order, where CHANNELID comes before
				// SIGN, unlike SELECT_SQL.
				selectStatement.setString(1, stat_time);
				selectStatement.setString(2, spid);
				selectStatement.setString(3, errcode);
				selectStatement.setString(4, channelid);
				selectStatement.setString(5, sign);
				if (allnumber != null && !"".equals(allnumber)) {
					selectStatement.setString(6, allnumber);
				}
				int i = selectStatement.executeUpdate();
				if (i > 0) {
					b = true;
				}
			}
		} catch (Exception e) {
			b = false;
			logger.error("补发/重提数据插入异常:" + e.getMessage(), e);
		} finally {
			closeConnection(selectStatement, conn);
		}
		return b;
	}

	public boolean update(Map record) {
		// Starts false and becomes true only when executeUpdate reports at least one row.
		boolean b = false;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String stat_time = (String) record.get("STAT_TIME");
			String spid = (String) record.get("SPID");
			String allnumber = (String) record.get("ALLNUMBER");
			String errcode = (String) record.get("ERRCODE");
			String channelid = (String) record.get("CHANNELID");
			String sign = (String) record.get("SIGN");
			if (stat_time != null && spid != null) {
				conn = DbUtil.getConnection();
				StringBuffer sb = new StringBuffer();
				// Setting SPID to the same value it is matched on keeps the SET clause non-empty
				// when ALLNUMBER is absent.
				sb.append("UPDATE sms_resend_errcode_summary set SPID=?");
				boolean hasAllnumber = allnumber != null && !"".equals(allnumber);
				if (hasAllnumber) {
					// COALESCE treats a stored NULL as 0: a NULL count plus "5" stores 5, and a
					// stored 3 plus "5" stores 8.
					sb.append(",ALLNUMBER=COALESCE(ALLNUMBER,0)+?");
				}
				sb.append(" where SPID =?");
				sb.append(" and CHANNELID =?");
				sb.append(" and SIGN =?");
				sb.append(" and ERRCODE =?");
				sb.append(" and STAT_TIME=");
				if (stat_time != null && stat_time.startsWith("1")) {
					stat_time = "20" + stat_time;
				}
				sb.append("str_to_date(?,'%Y%m%d')");
				String updateSqlCode = sb.toString();
				selectStatement = conn.prepareStatement(updateSqlCode);
				// The running index keeps binding aligned with the optional clause: stat_time
				// binds at 7 with ALLNUMBER and at 6 without it.
				int index = 1;
				selectStatement.setString(index++, spid);
				if (hasAllnumber) {
					selectStatement.setString(index++, allnumber);
				}
				selectStatement.setString(index++, spid);
				selectStatement.setString(index++, channelid);
				selectStatement.setString(index++, sign);
				selectStatement.setString(index++, errcode);
				selectStatement.setString(index, stat_time);
				int i = selectStatement.executeUpdate();
				if (i > 0) {
					b = true;
				}
			}
		} catch (Exception e) {
			logger.error("补发/重提数据更新异常:" + e.getMessage(), e);
		} finally {
			closeConnection(selectStatement, conn);
		}
		return b;
	}

	/**
	 * close the connection.
	 */
	private void closeConnection(PreparedStatement stmt, Connection conn) {
		// The statement is closed before the connection, and a failed close is printed without
		// stopping the other close.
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

}

/*
 * Keeps one mms_sp_province_summary row per stat day, SP, channel, carrier type and province.
 * checkRepeat tells whether the row for a record's key is absent, insert creates it with the
 * counters the record carries, and update adds those counters to an existing row. All three bind
 * the same five key values through bindKey. Records are raw maps with upper-case keys, and a
 * counter that is missing or empty is left out of the SQL.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Daily MMS counts per SP, channel, carrier and province in mms_sp_province_summary (the MMS twin
 * of sms_sp_province_summary), written like MmsSpSummaryDAO: insert when absent, otherwise add.
 */
public class MmsProvinceSummaryDAO {

	protected static Logger logger = LoggerFactory.getLogger(MmsProvinceSummaryDAO.class);

	/**
	 * Record counter keys and their columns.
	 */
	private static final String[][] COUNTERS = {
			{ "SUCC", "submit_succ" },
			{ "FAIL", "submit_fail" },
			{ "ARRIVE_SUCC", "arrive_succ" },
			{ "ARRIVE_FAIL", "arrive_fail" } };

	/**
	 * Shared by the select and the update; STAT_TIME must be yyyyMMdd to match the str_to_date
	 * pattern.
	 */
	private static final String KEY_WHERE = " where stat_time=str_to_date(?,'%Y%m%d') and spid=? and channelid=? and otype=? and province=?";

	/**
	 * Returns true when no row exists yet for the record's key.
	 */
	public boolean checkRepeat(Map record) {
		boolean result = true;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("select id from mms_sp_province_summary" + KEY_WHERE);
			bindKey(stmt, 1, record);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				result = false;
			}
		} catch (Exception e) {
			logger.error("checkRepeat_" + record + "_" + e.getMessage(), e);
			// A failed query also returns false, the same answer as an existing row.
			result = false;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return result;
	}

	public boolean insert(Map record) {
		Connection conn = null;
		PreparedStatement stmt = null;
		StringBuilder cols = new StringBuilder("insert into mms_sp_province_summary(stat_time,spid,channelid,otype,province");
		StringBuilder values = new StringBuilder(") values(str_to_date(?,'%Y%m%d'),?,?,?,?");
		List<String> counts = new ArrayList<String>();
		// Example: a record with SUCC 5 and ARRIVE_SUCC 3 but no FAIL adds the columns submit_succ
		// and arrive_succ and two placeholders after the five key ones.
		for (String[] counter : COUNTERS) {
			String v = value(record, counter[0]);
			if (v != null && !"".equals(v)) {
				cols.append(",").append(counter[1]);
				values.append(",?");
				counts.add(v);
			}
		}
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(cols.append(values).append(")").toString());
			// The key values take indexes 1 to 5, so counters start at 6 in COUNTERS order,
			// matching the column list built above.
			int i = bindKey(stmt, 1, record);
			for (String v : counts) {
				stmt.setString(i++, v);
			}
			stmt.execute();
			// Reaching here means the insert ran without error; only an exception gives false.
			return true;
		} catch (Exception e) {
			logger.error("insert_" + record + "_" + e.getMessage(), e);
			return false;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}

	public boolean update(Map record) {
		Connection conn = null;
		PreparedStatement stmt = null;
		// spid=spid lets every counter clause start with a comma and keeps the SQL valid when the
		// record has no counters.
		StringBuilder sql = new StringBuilder("update mms_sp_province_summary set spid=spid");
		List<String> counts = new ArrayList<String>();
		for (String[] counter : COUNTERS) {
			String v = value(record, counter[0]);
			if (v != null && !"".equals(v)) {
				// COALESCE treats a null counter as 0 before adding; for example, SUCC 5 on a row
				// holding a null submit_succ leaves 5.
				sql.append(",").append(counter[1]).append("=COALESCE(").append(counter[1]).append(",0)+?");
				counts.add(v);
			}
		}
		sql.append(KEY_WHERE);
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql.toString());
			// Counter values come first in the SQL, so they take indexes from 1, and the five key
			// values follow from index i.
			int i = 1;
			for (String v : counts) {
				stmt.setString(i++, v);
			}
			bindKey(stmt, i, record);
			stmt.execute();
			// True even when no row matched the key; only an exception gives false.
			return true;
		} catch (Exception e) {
			logger.error("update_" + record + "_" + e.getMessage(), e);
			return false;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}

	/**
	 * Binds STAT_TIME, SPID, CHANNELID, OTYPE, PROVINCE from index and returns the next index.
	 */
	private static int bindKey(PreparedStatement stmt, int index, Map record) throws Exception {
		for (String key : new String[] { "STAT_TIME", "SPID", "CHANNELID", "OTYPE", "PROVINCE" }) {
			// A missing key binds as a SQL NULL, which never matches in the where clause's
			// equality tests.
			stmt.setString(index++, value(record, key));
		}
		return index;
	}

	private static String value(Map record, String key) {
		Object v = record.get(key);
		// Non-string values such as numbers are turned into text with toString.
		return v == null ? null : v.toString();
	}
}

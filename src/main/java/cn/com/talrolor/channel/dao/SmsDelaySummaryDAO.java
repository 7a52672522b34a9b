/*
 * Keeps one row of message-delay counts per time, SPID and channel in sms_sp_delay_ratio, and
 * reads those rows and the enabled delay-alarm settings back. checkRepeat reports whether a row
 * for a record's key already exists, which separates the two write paths: insert creates a row
 * with only the counts the record carries, while update adds the record's counts onto the stored
 * ones. Each method takes its own connection from DbUtil and releases it through closeConnection
 * in a finally block. The query methods catch and log every exception, so callers get false or an
 * empty list rather than an exception.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.entry.AlarmDelayRatio;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsDelaySummaryDAO extends BaseDAO{
	private final Logger logger = LoggerFactory
			.getLogger(SmsDelaySummaryDAO.class);
	/**
	 * Left empty because every statement in this class is built and bound by hand through
	 * setString or setObject.
	 */
	private static final BindDefine[] this_defines = {};
	/**
	 * STAT_TIME must be a twelve-digit string of year, month, day, hour and minute to match the
	 * '%Y%m%d%H%i' pattern. Only SPID is selected because the caller needs nothing beyond whether
	 * a row exists.
	 */
	private static final String selectSqlCode = "select SPID from sms_sp_delay_ratio where CREATETIME=str_to_date(?,'%Y%m%d%H%i') and SPID=? and CHANNELID=? ";

	public SmsDelaySummaryDAO() {
		super();
	}
	@Override
	public void init() throws SQLException {
		defines = this_defines;
	}

	/**
	 * Returns false if a row for the record's time, SPID and channel already exists.
	 */
	public boolean checkRepeat(Map record) {
		// Starts true, so the result is "no existing row" when STAT_TIME or SPID is null or when
		// the query throws.
		boolean b = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String stat_time = (String) record.get("STAT_TIME");
			String spid = (String) record.get("SPID");
			// Drops one trailing comma, so "1001," becomes "1001" and "1001,," becomes "1001,".
			// insert and update apply the same trim, which keeps the key they write equal to the
			// key checked here.
			if (StringUtils.isNotEmpty(spid) && spid.endsWith(",")) {
				spid = spid.substring(0, spid.length() - 1);
			}
			String channelid = (String) record.get("CHANNELID");
			if (stat_time != null && spid != null) {
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(selectSqlCode);
				selectStatement.setString(1, stat_time);
				selectStatement.setString(2, spid);
				selectStatement.setString(3, channelid);
				ResultSet rs = selectStatement.executeQuery();
				// Any matching row, one or several, turns the result to false.
				while (rs.next()) {
					b = false;
				}
			}
		} catch (Exception e) {
			logger.error("checkRepeat error:" + e.getMessage(), e);
		} finally {
			// Closing the statement also closes the ResultSet it produced, as JDBC specifies.
			closeConnection(selectStatement, conn);
		}
		return b;
	}

	/**
	 * Builds the column list and the placeholder list in step. Each optional count is added to
	 * both only when non-empty, so the two chains of ifs must keep the same order and conditions.
	 * For example, FIVE_LESS="3" and ALL_NUMBER="10" alone give columns (CREATETIME, SPID,
	 * CHANNELID, five_less, all_number) and params [stat_time, spid, channelid, "3", "10"].
	 * Returns false when STAT_TIME or SPID is null, when the pool gives no connection, or when
	 * anything throws.
	 */
	public boolean insert(Map record) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String stat_time = (String) record.get("STAT_TIME");
			String spid = (String) record.get("SPID");
			if (StringUtils.isNotEmpty(spid) && spid.endsWith(",")) {
				spid = spid.substring(0, spid.length() - 1);
			}
			String channelid = (String) record.get("CHANNELID");
			String five_less = (String) record.get("FIVE_LESS");
			String ten_less = (String) record.get("TEN_LESS");
			String ten_to_twenty = (String) record.get("TEN_TO_TWENTY");
			String twenty_to_thirty = (String) record.get("TWENTY_TO_THIRTY");
			String thirty_to_sisty = (String) record.get("THIRTY_TO_SISTY");
			String sisty_more = (String) record.get("SISTY_MORE");
			String all_number = (String) record.get("ALL_NUMBER");
			String submit_fail = (String) record.get("SUBMIT_FAIL");
			String arrive_success = (String) record.get("ARRIVE_SUCCESS");
			String arrive_fail = (String) record.get("ARRIVE_FAIL");
			if (stat_time != null && spid != null) {
				conn = DbUtil.getConnection();
				if (conn == null) {
					logger.error("连接池获取链接失败:conn == null");
					// This early return still runs the finally block, where closeConnection skips
					// the null statement and the null connection.
					return false;
				}
				StringBuffer sb = new StringBuffer();
				sb.append("INSERT INTO sms_sp_delay_ratio(CREATETIME, SPID, CHANNELID");
				if (isNotEmpty(five_less)) {
					sb.append(",five_less");
				}
				if (isNotEmpty(ten_less)) {
					sb.append(",ten_less");
				}
				if (isNotEmpty(ten_to_twenty)) {
					sb.append(",ten_to_twenty");
				}
				if (isNotEmpty(twenty_to_thirty)) {
					sb.append(",twenty_to_thirty");
				}
				if (isNotEmpty(thirty_to_sisty)) {
					sb.append(",thirty_to_sisty");
				}
				if (isNotEmpty(sisty_more)) {
					sb.append(",sisty_more");
				}
				if (isNotEmpty(all_number)) {
					sb.append(",all_number");
				}
				if (isNotEmpty(submit_fail)) {
					sb.append(",submit_fail");
				}
				if (isNotEmpty(arrive_success)) {
					// The record key ARRIVE_SUCCESS is written to the column arrive_succ.
					sb.append(",arrive_succ");
				}
				if (isNotEmpty(arrive_fail)) {
					sb.append(",arrive_fail");
				}
				sb.append(") ");
				List<String> params = new ArrayList<String>();
				sb.append("values(");
				// Uses the same date pattern as checkRepeat, so a row written here is found by a
				// later existence check for the same STAT_TIME.
				sb.append("str_to_date(?,'%Y%m%d%H%i')");// STAT_TIME
				params.add(stat_time);
				sb.append(",?");// SPID
				params.add(spid);
				sb.append(",?");// CHANNELID
				params.add(channelid);
				if (isNotEmpty(five_less)) {
					sb.append(",?");
					params.add(five_less);
				}
				if (isNotEmpty(ten_less)) {
					sb.append(",?");
					params.add(ten_less);
				}
				if (isNotEmpty(ten_to_twenty)) {
					sb.append(",?");
					params.add(ten_to_twenty);
				}
				if (isNotEmpty(twenty_to_thirty)) {
					sb.append(",?");
					params.add(twenty_to_thirty);
				}
				if (isNotEmpty(thirty_to_sisty)) {
					sb.append(",?");
					params.add(thirty_to_sisty);
				}
				if (isNotEmpty(sisty_more)) {
					sb.append(",?");
					params.add(sisty_more);
				}
				if (isNotEmpty(all_number)) {
					sb.append(",?");
					params.add(all_number);
				}
				if (isNotEmpty(submit_fail)) {
					sb.append(",?");
					params.add(submit_fail);
				}
				if (isNotEmpty(arrive_success)) {
					sb.append(",?");
					params.add(arrive_success);
				}
				if (isNotEmpty(arrive_fail)) {
					sb.append(",?");
					params.add(arrive_fail);
				}
				sb.append(")");
				String insertSqlCode = sb.toString();
				// Logs the whole input record, not the bound parameter list.
				logger.info("insert sql:" + insertSqlCode + ",params:" + record);
				selectStatement = conn.prepareStatement(insertSqlCode);
				bindParams(selectStatement, params);
				selectStatement.execute();
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.error("insert exception:" + e.getMessage(), e);
			return false;
		} finally {
			closeConnection(selectStatement, conn);
		}
	}

	/*
	 * Adds the record's counts onto the existing row for the same time, SPID and channel.
	 */
	public boolean update(Map record) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String stat_time = (String) record.get("STAT_TIME");
			String spid = (String) record.get("SPID");
			if (StringUtils.isNotEmpty(spid) && spid.endsWith(",")) {
				spid = spid.substring(0, spid.length() - 1);
			}
			String channelid = (String) record.get("CHANNELID");
			String five_less = (String) record.get("FIVE_LESS");
			String ten_less = (String) record.get("TEN_LESS");
			String ten_to_twenty = (String) record.get("TEN_TO_TWENTY");
			String twenty_to_thirty = (String) record.get("TWENTY_TO_THIRTY");
			String thirty_to_sisty = (String) record.get("THIRTY_TO_SISTY");
			String sisty_more = (String) record.get("SISTY_MORE");
			String all_number = (String) record.get("ALL_NUMBER");
			String submit_fail = (String) record.get("SUBMIT_FAIL");
			String arrive_success = (String) record.get("ARRIVE_SUCCESS");
			String arrive_fail = (String) record.get("ARRIVE_FAIL");
			if (stat_time != null && spid != null) {
				conn = DbUtil.getConnection();
				StringBuffer sb = new StringBuffer();
				List<String> params = new ArrayList<String>();
				// Setting SPID to its own value keeps the SET clause non-empty when the record has
				// no counts, and it lets every optional clause start with a comma.
				sb.append("UPDATE sms_sp_delay_ratio set SPID=?");
				params.add(spid);
				if (five_less != null && !"".equals(five_less)) {
					sb.append(",five_less=COALESCE(five_less,0)+?");
					params.add(five_less);
				}
				if (ten_less != null && !"".equals(ten_less)) {
					sb.append(",ten_less=COALESCE(ten_less,0)+?");
					params.add(ten_less);
				}
				if (ten_to_twenty != null && !"".equals(ten_to_twenty)) {
					sb.append(",ten_to_twenty=COALESCE(ten_to_twenty,0)+?");
					params.add(ten_to_twenty);
				}
				if (twenty_to_thirty != null && !"".equals(twenty_to_thirty)) {
					sb.append(",twenty_to_thirty=COALESCE(twenty_to_thirty,0)+?");
					params.add(twenty_to_thirty);
				}
				if (thirty_to_sisty != null && !"".equals(thirty_to_sisty)) {
					sb.append(",thirty_to_sisty=COALESCE(thirty_to_sisty,0)+?");
					params.add(thirty_to_sisty);
				}
				if (sisty_more != null && !"".equals(sisty_more)) {
					sb.append(",sisty_more=COALESCE(sisty_more,0)+?");
					params.add(sisty_more);
				}
				if (all_number != null && !"".equals(all_number)) {
					sb.append(",all_number=COALESCE(all_number,0)+?");
					params.add(all_number);
				}
				if (submit_fail != null && !"".equals(submit_fail)) {
					sb.append(",submit_fail=COALESCE(submit_fail,0)+?");
					params.add(submit_fail);
				}
				if (arrive_success != null && !"".equals(arrive_success)) {
					sb.append(",arrive_succ=COALESCE(arrive_succ,0)+?");
					params.add(arrive_success);
				}
				if (arrive_fail != null && !"".equals(arrive_fail)) {
					sb.append(",arrive_fail=COALESCE(arrive_fail,0)+?");
					params.add(arrive_fail);
				}
				// The WHERE values are appended after all SET values, in the order SPID,
				// STAT_TIME, CHANNELID, which matches the order of their placeholders.
				sb.append(" where SPID=?");
				params.add(spid);
				sb.append(" and CREATETIME=");
				sb.append("str_to_date(?,'%Y%m%d%H%i')");// STAT_TIME
				params.add(stat_time);
				sb.append(" and CHANNELID=?");// CHANNELID
				params.add(channelid);
				String updateSqlCode = sb.toString();
				logger.info("update sql:" + updateSqlCode + ",params:" + params);
				selectStatement = conn.prepareStatement(updateSqlCode);
				bindParams(selectStatement, params);
				selectStatement.execute();
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.error("update exception:" + e.getMessage(), e);
			return false;
		} finally {
			closeConnection(selectStatement, conn);
		}
	}

	/**
	 * The statement and the connection are closed in separate try blocks, so a failure closing the
	 * statement still lets the connection close. Null arguments are skipped, so this can run in
	 * finally even when acquisition never happened.
	 */
	private void closeConnection(PreparedStatement ps, Connection conn) {
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				logger.error("PreparedStatement关闭异常:" + e.getMessage(), e);
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				logger.error("Connection关闭异常:" + e.getMessage(), e);
			}
		}
	}

	/**
	 * Both null and "" count as absent, and an absent value leaves its column out of the INSERT.
	 */
	private boolean isNotEmpty(String str) {
		return str != null && str.length() > 0;
	}

	/**
	 * JDBC parameter indexes start at 1, hence i + 1. Every value, counts included, is bound as a
	 * string.
	 */
	private void bindParams(PreparedStatement ps, List<String> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			ps.setString(i + 1, params.get(i));
		}
	}
	/**
	 * 根据时间查询报告数据
	 * @param startTime
	 * @param endTime
	 * @param spid
	 * @return
	 */
	public List<Map<String,Integer>> getDelayListByTime(String startTime,String endTime,Integer spid){
		List<Map<String,Integer>> list = new ArrayList<Map<String,Integer>>();
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			// A null bound skips the query and returns an empty list. The time range is half-open:
			// CREATETIME >= startTime and CREATETIME < endTime.
			if (startTime != null && endTime != null) {
				conn = DbUtil.getConnection();
				String sql = "select SPID,"
						+ "channelid,ten_less,ten_to_twenty,twenty_to_thirty,thirty_to_sisty,sisty_more,all_number,five_less,submit_fail,arrive_fail,arrive_succ,id "
						+ "from sms_sp_delay_ratio where CREATETIME>=? and CREATETIME<? and spid=?";
				selectStatement = conn.prepareStatement(sql);
				selectStatement.setString(1, startTime);
				selectStatement.setString(2, endTime);
				selectStatement.setObject(3, spid);
				ResultSet rs = selectStatement.executeQuery();
				// Each row becomes one map keyed by lowercase column names. The getInt indexes 1
				// to 13 follow the select list, so reordering that list means renumbering them.
				while (rs.next()) {
					Map<String,Integer> map = new HashMap<String,Integer>();
                    // getInt returns 0 for SQL NULL, so a missing count comes back the same as a
                    // real zero.
                    map.put("spid", rs.getInt(1));
                    map.put("channelid", rs.getInt(2));
                    map.put("ten_less", rs.getInt(3));
                    map.put("ten_to_twenty", rs.getInt(4));
                    map.put("twenty_to_thirty", rs.getInt(5));
                    map.put("thirty_to_sisty", rs.getInt(6));
                    map.put("sisty_more", rs.getInt(7));
                    map.put("all_number", rs.getInt(8));
                    map.put("five_less", rs.getInt(9));
                    map.put("submit_fail", rs.getInt(10));
                    map.put("arrive_fail", rs.getInt(11));
                    map.put("arrive_succ", rs.getInt(12));
                    map.put("id", rs.getInt(13));
                    list.add(map);
				}
			}
		} catch (Exception e) {
			logger.error("checkRepeat error:" + e.getMessage(), e);
		} finally {
			closeConnection(selectStatement, conn);
		}
		return list;
	}
	
	/*
	 * 获取延时报警配置
	 */
	public List<AlarmDelayRatio> getListDelayConfig(){
		List<AlarmDelayRatio> list = new ArrayList<AlarmDelayRatio>();
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			conn = DbUtil.getConnection();
			// Only rows with alarm_flag=1 are loaded.
			String sql = "select * from alarm_delay_ratio where alarm_flag=1";
			selectStatement = conn.prepareStatement(sql);
			ResultSet rs = selectStatement.executeQuery();
			while(rs.next()){
				AlarmDelayRatio res = new AlarmDelayRatio();
				// Columns are read by name, so the column order of select * does not matter.
				// Integer columns that are NULL come back as 0.
				res.setId(rs.getInt("id"));
				res.setSp_id(rs.getInt("sp_id"));
				res.setAlarm_type(rs.getString("alarm_type"));
				res.setAlarm_content(rs.getString("alarm_content"));
				res.setPhone(rs.getString("phone"));
				res.setEmail(rs.getString("email"));
				res.setAlarm_flag(rs.getInt("alarm_flag"));
				res.setTen_arrive_succ(rs.getInt("ten_arrive_succ"));
				res.setTen_scan_time(rs.getInt("ten_scan_time"));
				res.setTwen_arrive_succ(rs.getInt("twen_arrive_succ"));
				res.setTwen_scan_time(rs.getInt("twen_scan_time"));
				res.setThir_arrive_succ(rs.getInt("thir_arrive_succ"));
				res.setThir_scan_time(rs.getInt("thir_scan_time"));
				res.setSix_arrive_succ(rs.getInt("six_arrive_succ"));
				res.setSix_scan_time(rs.getInt("six_scan_time"));
				res.setUnknow(rs.getInt("unknow"));
				res.setUnknow_scan_time(rs.getInt("Unknow_scan_time"));
				res.setMin_num(rs.getInt("min_num"));
				res.setDelay_time(rs.getInt("delay_time"));
				list.add(res);
			}
		} catch (Exception e) {
			logger.error("checkRepeat error:" + e.getMessage(), e);
		} finally {
			closeConnection(selectStatement, conn);
		}
		return list;
	}
}

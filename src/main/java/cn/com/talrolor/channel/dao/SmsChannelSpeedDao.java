/*
 * Turns underscore-separated monitoring lines into maps keyed by column name, then writes those
 * maps into speed and count tables through JDBC. Each parse method reads the same layout: the
 * second field is the key, the third is epoch seconds, the fourth is the value. The insert and
 * update methods then read those same keys from the map. checkRepeat tells whether a (CREATETIME,
 * CHANNELID) row is already stored, and the update methods add the new value onto a stored
 * counter. Each database method opens its own connection from DbUtil, closes it in finally, and
 * reports errors through its boolean result instead of throwing.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmsChannelSpeedDao extends BaseDAO {
	protected static Log logger = LogFactory.getLog(SmsChannelSpeedDao.class);

	/**
	 * mdf keeps only the time of day, while cdf keeps the full date-time in the form that the
	 * str_to_date pattern below expects. FastDateFormat instances can be shared across threads, so
	 * one static instance of each serves every call.
	 */
	private static FastDateFormat mdf = FastDateFormat.getInstance("HH:mm:ss");
	private static FastDateFormat cdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
			
	/**
	 * The column names here are the same keys that parse puts into its map. init hands this array
	 * to the inherited defines field.
	 */
	private static final BindDefine[] bindDefines = new BindDefine[]{
			new BindDefine("MONITORTIME", 1, 30),
			new BindDefine("CHANNELID", 5, 10),
			new BindDefine("SPEED", 5, 10),
			new BindDefine("TYPE", 5, 10),
			new BindDefine("CREATETIME", 1, 10),
			};

	/**
	 * Every instance points defines at this one shared static array rather than at a copy.
	 */
	public void init() throws SQLException {
		defines = bindDefines;
	}
	
	/**
	 * The line is split on "_", and field 0 is never read. Example: "x_7_60_35" gives CHANNELID
	 * "7", the instant 60 s × 1000 = 60000 ms, and SPEED "35". TYPE is always "0". A line with
	 * fewer than four fields throws ArrayIndexOutOfBoundsException, and a non-numeric third field
	 * throws NumberFormatException. Both reach the caller, because nothing here catches them.
	 */
	public Map<String, String> parse(String line){
		Map<String, String> result = new HashMap<String, String>();
		String[] record = line.split("_");
		result.put("TYPE", "0");
		result.put("CHANNELID", record[1]);
		// Both time fields come from the same instant, formatted in the JVM default time zone. The
		// multiplication by 1000 is needed because the formatter takes milliseconds.
		result.put("MONITORTIME", mdf.format(Long.parseLong(record[2]) * 1000));
		result.put("CREATETIME", cdf.format(Long.parseLong(record[2]) * 1000));
		result.put("SPEED", record[3]);
		// INDEX is only set when a fifth field exists, and no method in this class reads it.
		if(record.length > 4)
			result.put("INDEX", record[4]);
		return result;
	}

	/**
	 * Same layout as parse, but the key field goes to SPID and the optional fifth field goes to
	 * SPEED1. No TYPE is set here.
	 */
	public Map<String, String> parseHttpData(String line){
		Map<String, String> result = new HashMap<String, String>();
		String[] record = line.split("_");
		result.put("SPID", record[1]);
		result.put("MONITORTIME", mdf.format(Long.parseLong(record[2]) * 1000));
		result.put("CREATETIME", cdf.format(Long.parseLong(record[2]) * 1000));
		result.put("SPEED", record[3]);
		if(record.length > 4)
			result.put("SPEED1", record[4]);
		return result;
	}
	
	/**
	 * Any fields after the fourth are ignored, and the key field is stored as TABLE.
	 */
	public Map<String, String> parseBlackPhoneData(String line){
		Map<String, String> result = new HashMap<String, String>();
		String[] record = line.split("_");
		result.put("TABLE", record[1]);
		result.put("MONITORTIME", mdf.format(Long.parseLong(record[2]) * 1000));
		result.put("CREATETIME", cdf.format(Long.parseLong(record[2]) * 1000));
		result.put("SPEED", record[3]);
		return result;
	}
	
	/**
	 * CREATETIME arrives as a string in cdf format, which str_to_date turns back into a datetime
	 * so it can be compared with the stored column.
	 */
	private static final String selectSqlCode = 
		"select CHANNELID from sms_channel_speed_monitor " +
		"where CREATETIME=str_to_date(?,'%Y-%m-%d %H:%i:%S') and CHANNELID=?";
	/**
	 * Returns false as soon as at least one matching row exists, and true otherwise. It also
	 * returns true when CREATETIME or CHANNELID is missing, because no query runs then, and when
	 * an exception is caught, because success is never changed. The ResultSet is not closed
	 * directly; closing the statement closes it under JDBC rules.
	 */
	public boolean checkRepeat(Map record) {
		boolean success = true;
		
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String stat_time = (String)record.get("CREATETIME");
			String channelid = (String)record.get("CHANNELID");
			if(stat_time != null && channelid != null){
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(selectSqlCode);
				selectStatement.setString(1, stat_time);
				selectStatement.setString(2, channelid);
				ResultSet rs = selectStatement.executeQuery();
				// Rows are only counted for existence, so one match or several give the same
				// false.
				while (rs.next()) {
					success = false;
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			logger.error(e);
		}
		finally{
			try{
				if (selectStatement != null){
					selectStatement.close();
				}
				if(conn != null){
					conn.close();
				}
			}
			catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return success;
	}
	
	/**
	 * The INSERT always has CREATETIME and CHANNELID, and adds MONITORTIME, TYPE and SPEED only
	 * when they are non-empty, so the database defaults fill absent columns. It returns true
	 * without writing anything when CREATETIME or CHANNELID is null, and false only when an
	 * exception is caught.
	 */
	public boolean insert(Map record) {
		boolean success = true;
		
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String monitortime = (String)record.get("MONITORTIME");
			String channelid = (String)record.get("CHANNELID");
			String type = (String)record.get("TYPE");
			String stat_time = (String)record.get("CREATETIME");
			String speed = (String)record.get("SPEED");
			if(stat_time != null && channelid != null){
				conn = DbUtil.getConnection();
				StringBuffer sb = new StringBuffer();
				sb.append("INSERT INTO SMS_CHANNEL_SPEED_MONITOR(CREATETIME, CHANNELID");
				// The same three non-empty checks appear for the column list, the placeholders and
				// the binding. All three must stay in the same order, or values land in the wrong
				// columns.
				if(monitortime != null && !"".equals(monitortime)){
				    sb.append(",MONITORTIME");
				}
				if(type != null && !"".equals(type)){
					sb.append(",TYPE");
				}
				if(speed != null && !"".equals(speed)){
					sb.append(",SPEED");
				}
				sb.append(") values(");
				sb.append("str_to_date(?,'%Y-%m-%d %H:%i:%S')");
				sb.append(",?");
				// Example: MONITORTIME set, TYPE empty, SPEED "5" gives the columns (CREATETIME,
				// CHANNELID, MONITORTIME, SPEED) and "str_to_date(?),?,?,?". The binding below
				// then fills indexes 1 to 4.
				if(monitortime != null && !"".equals(monitortime)){
				    sb.append(",?");
				}
				if(type != null && !"".equals(type)){
					sb.append(",?");
				}
				if(speed != null && !"".equals(speed)){
					sb.append(",?");
				}
				sb.append(")");
				String insertSqlCode = sb.toString();
				selectStatement = conn.prepareStatement(insertSqlCode);
				// bind values in the same order as the columns above
				int index = 1;
				selectStatement.setString(index++, stat_time);
				selectStatement.setString(index++, channelid);
				if(monitortime != null && !"".equals(monitortime)){
				    selectStatement.setString(index++, monitortime);
				}
				if(type != null && !"".equals(type)){
					selectStatement.setString(index++, type);
				}
				if(speed != null && !"".equals(speed)){
					selectStatement.setString(index++, speed);
				}
				selectStatement.execute();
				success = true;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			logger.error(e);
			success = false;
		}
		finally{
			try{
				if (selectStatement != null){
					selectStatement.close();
				}
				if(conn != null){
					conn.close();
				}
			}
			catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return success;
	}

	/**
	 * 入库上报数据
	 *
	 * @param record
	 * @return true: 成功，false：失败
	 */
	public boolean insetReportData(Map<String, String> record) {
		// All five values are bound with no null check. TYPE goes through Integer.parseInt, so a
		// null or non-numeric TYPE throws, is logged, and returns false. CREATETIME is bound as a
		// plain string here, without str_to_date.
		boolean success = true;

		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String monitorTime = record.get("MONITORTIME");
			String channelId = record.get("CHANNELID");
			String type = record.get("TYPE");
			String stat_time = record.get("CREATETIME");
			String speed = record.get("SPEED");
			conn = DbUtil.getConnection();
			// A return inside try still runs finally. With conn null, there is nothing to close.
			if (conn == null) {
				return false;
			}
			String sql = "insert into sms_channel_report_speed (monitortime, speed, type, createtime, channelid) VALUES (?,?,?,?,?)";
			selectStatement = conn.prepareStatement(sql);
			selectStatement.setString(1, monitorTime);
			selectStatement.setString(2, speed);
			selectStatement.setInt(3, Integer.parseInt(type));
			selectStatement.setString(4, stat_time);
			selectStatement.setString(5, channelId);
			int nums = selectStatement.executeUpdate();
			if(nums > 0) {
				success = true;
			}
		} catch (Exception e) {
			logger.error("入库report数据异常:" + e.getMessage(), e);
			success = false;
		} finally {
			if (selectStatement != null) {
				try {
					selectStatement.close();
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
		return success;
	}

	/**
	 * The SQL adds the new SPEED to the stored value instead of replacing it. CREATETIME is
	 * compared as a plain string, with no str_to_date.
	 */
	private static final String updateSqlCode = "update SMS_CHANNEL_SPEED_MONITOR set SPEED=SPEED+? " +
			"where CREATETIME=? and CHANNELID=? and TYPE=?";
	/**
	 * SPEED, CHANNELID and TYPE are parsed as integers, so a null or non-numeric value throws
	 * NumberFormatException and returns false. Example: stored SPEED 10 plus record SPEED "5"
	 * gives 15. The result of execute is not checked, so matching zero rows still returns true.
	 */
	public boolean update(Map record) {
		boolean success = true;
		
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String channelid = (String)record.get("CHANNELID");
			String type = (String)record.get("TYPE");
			String stat_time = (String)record.get("CREATETIME");
			String speed = (String)record.get("SPEED");
			if(stat_time != null && channelid != null){
				conn = DbUtil.getConnection();
				// The buffer only copies the constant SQL; nothing is appended to it.
				StringBuffer sb = new StringBuffer();
				sb.append(updateSqlCode);
				String insertSqlCode = sb.toString();
				selectStatement = conn.prepareStatement(insertSqlCode);
				selectStatement.setInt(1, Integer.valueOf(speed));
				selectStatement.setString(2, stat_time);
				selectStatement.setInt(3, Integer.valueOf(channelid));
				selectStatement.setInt(4, Integer.valueOf(type));
				selectStatement.execute();
				success = true;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			logger.error(e);
			success = false;
		}
		finally{
			try{
				if (selectStatement != null){
					selectStatement.close();
				}
				if(conn != null){
					conn.close();
				}
			}
			catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return success;
	}

	/**
	 * 更新上报数据
	 *
	 * @param record
	 * @return
	 */
	public boolean updateReport(Map<String, String> record) {
		// Increments speed in sms_channel_report_speed with the same keys and integer parsing as
		// update. A missing key returns true without touching the database, and a null connection
		// returns false.
		boolean success = true;

		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String channelid = record.get("CHANNELID");
			String type = record.get("TYPE");
			String stat_time = record.get("CREATETIME");
			String speed = record.get("SPEED");
			if (stat_time != null && channelid != null) {
				conn = DbUtil.getConnection();
				if (conn == null) {
					return false;
				}
				String insertSqlCode = "update sms_channel_report_speed set speed = speed + ? where createtime = ? and channelid = ? and type = ?";
				selectStatement = conn.prepareStatement(insertSqlCode);
				selectStatement.setInt(1, Integer.parseInt(speed));
				selectStatement.setString(2, stat_time);
				selectStatement.setInt(3, Integer.parseInt(channelid));
				selectStatement.setInt(4, Integer.parseInt(type));
				selectStatement.execute();
				success = true;
			}
		} catch (Exception e) {
			logger.error("update report error:" + e.getMessage(), e);
			success = false;
		} finally {
			try {
				if (selectStatement != null) {
					selectStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * 插入HTTP速度数据
	 *
	 * @param record
	 * @return true: 成功，false:失败
	 */
	public boolean insertHttpSpeedData(Map<String, String> record) {
		// success is true only when executeUpdate reports at least one affected row. Every value,
		// including both speeds, is bound as a string.
		boolean success;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String monitorTime = record.get("MONITORTIME");
			String spId = record.get("SPID");
			String stat_time = record.get("CREATETIME");
			String billSpeed = record.get("BILLSPEED");
			String requestSpeed = record.get("REQUESTSPEED");

			conn = DbUtil.getConnection();
			if (conn == null)
				return false;
			String insertSqlCode = "insert into sms_http_bill_speed (monitor_time, sp_id, create_time, http_speed, bill_speed) VALUES (?,?,?,?,?)";
			selectStatement = conn.prepareStatement(insertSqlCode);
			selectStatement.setString(1, monitorTime);
			selectStatement.setString(2, spId);
			selectStatement.setString(3, stat_time);
			selectStatement.setString(4, requestSpeed);
			selectStatement.setString(5, billSpeed);
			// What gets logged is whatever the driver's PreparedStatement.toString produces.
			logger.info("sql:" + selectStatement);
			int nums = selectStatement.executeUpdate();
			success = nums > 0;
		} catch (Exception e) {
			logger.error("入库report数据异常:" + e.getMessage(), e);
			success = false;
		} finally {
			if (selectStatement != null) {
				try {
					selectStatement.close();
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
		return success;
	}

	/**
	 * IFNULL treats a NULL counter as 0. Example: http_speed NULL plus REQUESTSPEED "4" stores 4,
	 * and a stored 6 becomes 10. All three of monitor_time, sp_id and create_time must match. A
	 * result of false means either an error was caught or no row matched.
	 */
	public boolean updateHttpSpeedData(Map<String, String> record) {
		boolean success;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String monitorTime = record.get("MONITORTIME");
			String spId = record.get("SPID");
			String stat_time = record.get("CREATETIME");
			String billSpeed = record.get("BILLSPEED");
			String requestSpeed = record.get("REQUESTSPEED");
			conn = DbUtil.getConnection();
			if (conn == null)
				return false;
			String insertSqlCode = "update sms_http_bill_speed set http_speed = IFNULL(http_speed,0) + ?, bill_speed = IFNULL(bill_speed,0) + ? " +
					"where monitor_time = ? and sp_id = ? and create_time = ?";
			selectStatement = conn.prepareStatement(insertSqlCode);
			selectStatement.setString(1, requestSpeed);
			selectStatement.setString(2, billSpeed);
			selectStatement.setString(3, monitorTime);
			selectStatement.setString(4, spId);
			selectStatement.setString(5, stat_time);
			logger.info("sql:" + selectStatement);
			int nums = selectStatement.executeUpdate();
			success = nums > 0;
		} catch (Exception e) {
			logger.error("入库report数据异常:" + e.getMessage(), e);
			success = false;
		} finally {
			if (selectStatement != null) {
				try {
					selectStatement.close();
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
		return success;
	}

	/**
	 * 插入黑名单调用数据
	 *
	 * @param record
	 * @return true: 成功，false:失败
	 */
	public boolean insertBlackPhoneSpeedData(Map<String, String> record) {
		// Writes one row keyed by TABLE and the two time strings, with SPEED stored as call_speed.
		// Closing both resources is left to the inherited closeJdbcConnection.
		boolean success;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String monitorTime = record.get("MONITORTIME");
			String table = record.get("TABLE");
			String stat_time = record.get("CREATETIME");
			String speed = record.get("SPEED");

			conn = DbUtil.getConnection();
			if (conn == null)
				return false;
			String insertSqlCode = "insert into sms_blackphone_speed (monitor_time, table_name, create_time, call_speed) VALUES (?,?,?,?)";
			selectStatement = conn.prepareStatement(insertSqlCode);
			selectStatement.setString(1, monitorTime);
			selectStatement.setString(2, table);
			selectStatement.setString(3, stat_time);
			selectStatement.setString(4, speed);
			logger.info("sql:" + selectStatement);
			int nums = selectStatement.executeUpdate();
			success = nums > 0;
		} catch (Exception e) {
			logger.error("入库黑名单调用数据异常:" + e.getMessage(), e);
			success = false;
		} finally {
			closeJdbcConnection(conn, selectStatement);
		}
		return success;
	}

	/**
	 * 更新黑名单调用速度
	 *
	 * @param record
	 * @return true: 成功，false:失败
	 */
	public boolean updateBlackPhoneSpeedData(Map<String, String> record) {
		// Adds SPEED onto call_speed, with IFNULL starting a NULL counter at 0. Example: NULL plus
		// "3" gives 3. A false result covers both a caught error and no row matching all three
		// keys.
		boolean success;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String monitorTime = record.get("MONITORTIME");
			String table = record.get("TABLE");
			String stat_time = record.get("CREATETIME");
			String speed = record.get("SPEED");
			conn = DbUtil.getConnection();
			if (conn == null) {
				return false;
			}
			String sql = "update sms_blackphone_speed set call_speed = IFNULL(call_speed,0) + ? " +
							"where monitor_time = ? and table_name = ? and create_time = ?";
			selectStatement = conn.prepareStatement(sql);
			selectStatement.setString(1, speed);
			selectStatement.setString(2, monitorTime);
			selectStatement.setString(3, table);
			selectStatement.setString(4, stat_time);
			logger.info("sql:" + selectStatement);
			int nums = selectStatement.executeUpdate();
			success = nums > 0;
		} catch (Exception e) {
			logger.error("更新黑名单调用速度数据异常:" + e.getMessage(), e);
			success = false;
		} finally {
			closeJdbcConnection(conn, selectStatement);
		}
		return success;
	}

	/**
	 * 入库空号检测数据库
	 *
	 * @param record
	 * @return true: 成功，false:失败
	 */
	public boolean insertNullMobileCheckSummaryData(Map<String, String> record) {
		// Values are read from the map at bind time. SPEED fills the count column, so a map from
		// parseHttpData, which sets SPID and SPEED, already carries every key this method reads.
		boolean success;
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = DbUtil.getConnection();
			if (conn == null) {
				return false;
			}
			String sql = "insert into sms_null_mobile_check_summary (spId, count, createTime, monitorTime) VALUES (?,?,?,?)";
			ps = conn.prepareStatement(sql);
			ps.setString(1, record.get("SPID"));
			ps.setString(2, record.get("SPEED"));
			ps.setString(3, record.get("CREATETIME"));
			ps.setString(4, record.get("MONITORTIME"));
			logger.info("sql:" + ps);
			int state = ps.executeUpdate();
			success = state > 0;
		} catch (Exception e) {
			logger.error("入库空号检测数据异常:" + e.getMessage(), e);
			success = false;
		} finally {
			closeJdbcConnection(conn, ps);
		}
		return success;
	}

	/**
	 * 更新空号检测数据库
	 *
	 * @param record
	 * @return true: 成功，false:失败
	 */
	public boolean updateNullMobileCheckSummaryData(Map<String, String> record) {
		// Adds SPEED onto count for the row matching spId, createTime and monitorTime. Example:
		// count 8 plus "2" gives 10, and NULL plus "2" gives 2. The result is false when no row
		// matched, and also when an exception was caught.
		boolean success;
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = DbUtil.getConnection();
			if (conn == null) {
				return false;
			}
			String sql = "update sms_null_mobile_check_summary set count = IFNULL(count,0) + ? where spId = ? and createTime = ? and monitorTime = ?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, record.get("SPEED"));
			ps.setString(2, record.get("SPID"));
			ps.setString(3, record.get("CREATETIME"));
			ps.setString(4, record.get("MONITORTIME"));
			logger.info("sql:" + ps);
			int state = ps.executeUpdate();
			success = state > 0;
		} catch (Exception e) {
			logger.error("更新空号检测数据异常:" + e.getMessage(), e);
			success = false;
		} finally {
			closeJdbcConnection(conn, ps);
		}
		return success;
	}
}

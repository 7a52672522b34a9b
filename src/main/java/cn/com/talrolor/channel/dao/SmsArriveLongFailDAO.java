/*
 * Stores and checks long-message delivery-failure records in the SMS_ARRIVE_LONG_FAIL table
 * through JDBC, and also updates submit records in a MongoDB collection. init chooses the insert
 * statement and its matching bind definitions from the is_add_city setting, with or without a CITY
 * column. The checkRepeat methods ask whether a row already exists for the same task and number,
 * on or after a day taken from the task id, and return false when one does. Each JDBC method takes
 * its own connection from DbUtil and closes it in its finally block, so the methods share no
 * connection state.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.HlMongoDBManager;
import cn.com.talrolor.util.SystemMessage;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class SmsArriveLongFailDAO extends BaseDAO {

	/**
	 * Read once when the class loads, defaulting to 0. Zero selects the variant without CITY, and
	 * any other value selects the CITY variant.
	 */
	private static Integer is_add_city = SystemMessage.getInteger(
			"is_add_city", 0);
	/**
	 * Entries are in the same order as the 16 placeholders of insertSqlCode1: thirteen before
	 * STATUS, then SOURCE, SIGN and SN. Reordering either side would bind values to the wrong
	 * columns.
	 */
	private static final BindDefine[] defines1 = new BindDefine[] {
			new BindDefine("SPID", 1, 20),
			new BindDefine("TASKID", 1, 20), new BindDefine("MDN", 3, 20),
			new BindDefine("CALLMDN", 1, 21),
			new BindDefine("SIZES", 0, 4, "1"),
			new BindDefine("NUM", 0, 4, "0"),
			new BindDefine("MESSAGEID", 1, 50),
			new BindDefine("RESULT", 1, 1),
			new BindDefine("DESC", 1, 50),
			new BindDefine("ARRIVE_TIME", 1, 30),
			new BindDefine("CHANNELID", 1, 10),
			new BindDefine("OTYPE", 1, 2),
			new BindDefine("PROVINCE", 1, 10), new BindDefine("SOURCE", 1, 50),
			new BindDefine("SIGN", 1, 50), new BindDefine("SN", 1, 1000) };

	/**
	 * Same as defines1 plus CITY as the 17th entry, matching the last placeholder of
	 * insertSqlCode2.
	 */
	private static final BindDefine[] defines2 = new BindDefine[] {
			new BindDefine("SPID", 1, 20),
			new BindDefine("TASKID", 1, 20), new BindDefine("MDN", 3, 20),
			new BindDefine("CALLMDN", 1, 21),
			new BindDefine("SIZES", 0, 4, "1"),
			new BindDefine("NUM", 0, 4, "0"),
			new BindDefine("MESSAGEID", 1, 50),
			new BindDefine("RESULT", 1, 1),
			new BindDefine("DESC", 1, 50),
			new BindDefine("ARRIVE_TIME", 1, 30),
			new BindDefine("CHANNELID", 1, 10),
			new BindDefine("OTYPE", 1, 2),
			new BindDefine("PROVINCE", 1, 10), new BindDefine("SOURCE", 1, 50),
			new BindDefine("SIGN", 1, 50), new BindDefine("SN", 1, 1000),
			new BindDefine("CITY", 1, 50) };
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMM");
	/**
	 * STATUS is written as the constant 0 and CREATE_TIME comes from the database clock, so
	 * neither has a bind entry.
	 */
	private static final String insertSqlCode1 = "INSERT INTO SMS_ARRIVE_LONG_FAIL(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, MESSAGEID, RESULT, STAT_DESC, ARRIVE_TIME,CHANNELID,OTYPE,PROVINCE,STATUS,CREATE_TIME,SOURCE,SIGN,SN) VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,0,sysdate(),?,?,?)";
	private static final String insertSqlCode2 = "INSERT INTO SMS_ARRIVE_LONG_FAIL(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, MESSAGEID, RESULT, STAT_DESC, ARRIVE_TIME,CHANNELID,OTYPE,PROVINCE,STATUS,CREATE_TIME,SOURCE,SIGN,SN,CITY) VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,0,sysdate(),?,?,?,?)";
	/**
	 * The date filter limits the search to rows created on or after the day derived from the task
	 * id, rather than scanning all history.
	 */
	private static final String selectSqlCode2 = "select id from SMS_ARRIVE_LONG_FAIL where taskid=? and mdn=? and num=? and create_time>=str_to_date(?,'%Y%m%d')";
	private static final String selectSqlCode4 = "select id from SMS_ARRIVE_LONG_FAIL where taskid=? and mdn=? and create_time>=str_to_date(?,'%Y%m%d')";

	@Override
	public void init() throws SQLException {
		// Whichever branch runs, insertSql and defines must be set together so that the
		// placeholder count and the bind count stay equal.
		if (is_add_city.intValue() == 0) {
			insertSql = String.format(insertSqlCode1,
					new Object[] { fdf.format(new Date()) });
			defines = defines1;
		} else {
			insertSql = String.format(insertSqlCode2,
					new Object[] { fdf.format(new Date()) });
			defines = defines2;
		}
	}

	/**
	 * Returns true when no matching row exists, and also when TASKID, MDN or NUM is missing or any
	 * step throws. Callers therefore get false only for a confirmed duplicate.
	 */
	public boolean checkRepeat(Map record) {
		boolean b = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String taskId = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String num = (String) record.get("NUM");
			if ((taskId != null) && (mdn != null) && (num != null)) {
				// The first six characters of the task id are treated as a two-digit-year date: a
				// task id starting "240315" gives day "20240315". An id shorter than six
				// characters throws, is caught below, and the method returns true.
				String day = "20" + taskId.substring(0, 6);
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(selectSqlCode2);
				// The task id must parse as a long. A non-numeric id throws NumberFormatException,
				// which is caught, so the method returns true.
				selectStatement.setLong(1, Long.valueOf(taskId).longValue());
				selectStatement.setString(2, mdn);
				selectStatement.setString(3, num);
				selectStatement.setString(4, day);
				ResultSet rs = selectStatement.executeQuery();
				if (rs.next()) {
					b = false;
				} else {
					b = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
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
				logger.error(e.getMessage(), e);
			}
		}
		return b;
	}

	/**
	 * Same check as checkRepeat but without NUM, so any row for the task and number on or after
	 * that day counts as a repeat.
	 */
	public boolean checkRepeatUnknow(Map record) {
		boolean b = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String taskId = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");

			if ((taskId != null) && (mdn != null)) {
				String day = "20" + taskId.substring(0, 6);
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(selectSqlCode4);
				selectStatement.setLong(1, Long.valueOf(taskId).longValue());
				selectStatement.setString(2, mdn);
				selectStatement.setString(3, day);
				ResultSet rs = selectStatement.executeQuery();
				if (rs.next()) {
					b = false;
				} else {
					b = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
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
				logger.error(e.getMessage(), e);
			}
		}
		return b;
	}

	/**
	 * DBObject overload with the same logic. A field that is not a String fails the cast, is
	 * caught, and the method returns true.
	 */
	public boolean checkRepeat(DBObject record) {
		boolean b = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String taskId = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String num = (String) record.get("NUM");
			if ((taskId != null) && (mdn != null) && (num != null)) {
				String day = "20" + taskId.substring(0, 6);
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(selectSqlCode2);
				selectStatement.setLong(1, Long.valueOf(taskId).longValue());
				selectStatement.setString(2, mdn);
				selectStatement.setString(3, num);
				selectStatement.setString(4, day);
				ResultSet rs = selectStatement.executeQuery();
				if (rs.next()) {
					b = false;
				} else {
					b = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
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
				logger.error(e.getMessage(), e);
			}
		}
		return b;
	}

	/**
	 * Deletes from SMS_ARRIVE, not from this DAO's table. It returns true only if at least one row
	 * was removed, and false for null or empty input or on any error.
	 */
	public static boolean deleteReportById(String ids) {
		if ((ids != null) && (!ids.equals(""))) {
			Connection conn = null;
			PreparedStatement selectStatement = null;
			try {
				conn = DbUtil.getConnection();
				// one bound parameter per comma-separated id
				String[] idList = ids.split(",");
				StringBuilder placeholders = new StringBuilder();
				// For "5, 7" this builds "?,?", and the loop below binds the trimmed values "5"
				// and "7" as strings.
				for (int i = 0; i < idList.length; i++) {
					if (i > 0) {
						placeholders.append(',');
					}
					placeholders.append('?');
				}
				String deleteSqlCode = "delete from SMS_ARRIVE where id in ("
						+ placeholders + ")";
				selectStatement = conn.prepareStatement(deleteSqlCode);
				for (int i = 0; i < idList.length; i++) {
					selectStatement.setString(i + 1, idList[i].trim());
				}
				// executeUpdate() returns the number of rows deleted.
				boolean rs = selectStatement.executeUpdate() > 0;
				return rs;
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(e.getMessage(), e);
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
					logger.error(e.getMessage(), e);
				}
			}
		}
		return false;
	}

	/**
	 * Finds sms_submit documents by task id, SP id, number and NUM, and writes the delivery result
	 * fields onto them. Returns false only when the update call throws.
	 */
	public boolean updateSubmit(String taskId, String spId, String mdn,
			String num, String result, String arriveTime, String channelid,
			String callmdn, String msgId, String desc) {
		DBObject whereFields = new BasicDBObject();
		whereFields.put("TID", taskId);
		whereFields.put("SID", spId);
		whereFields.put("MDN", mdn);
		whereFields.put("NUM", num);
		DBObject setFields = new BasicDBObject();
		DBObject object = new BasicDBObject();
		object.put("R_RESULT", result);
		object.put("ATIME", arriveTime);
		object.put("CID", channelid);
		object.put("CMDN", callmdn);
		object.put("MID", msgId);
		object.put("DESCP", desc);
		// Wrapping the fields in $set changes only these six fields, leaving the rest of each
		// matched document as it was.
		setFields.put("$set", object);
		try {
			HlMongoDBManager.getInstance().update("sms_submit", setFields,
					whereFields, false, false);
			return true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return false;
	}
}

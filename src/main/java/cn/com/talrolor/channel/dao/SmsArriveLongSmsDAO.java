/*
 * Stores long-message delivery reports in the SMS_ARRIVE_LONG_SMS table. processLine takes a
 * parsed report map and drops resent duplicates. It fills in any missing derived fields, sets
 * CONTENT to the raw message and passes the map to the inherited process. init must run first: it
 * sets the inherited insertSql and defines, with or without a CITY column depending on the
 * is_add_city setting. The duplicate checks and deleteReportByTaskid each open and close their own
 * JDBC connection. updateSubmit copies arrival results into the sms_submit collection in MongoDB.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.LogParser;
import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.HlMongoDBManager;
import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.ReplaceSignUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class SmsArriveLongSmsDAO extends BaseDAO {
	/**
	 * Read once when the class loads, with a default of 0; any non-zero value selects the list and
	 * SQL that include CITY.
	 */
	private static Integer is_add_city = SystemMessage.getInteger("is_add_city", 0);
	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
	/**
	 * FastDateFormat is thread-safe, so this one static instance can be shared by every call to
	 * processLine.
	 */
	private static final FastDateFormat FAST_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	/**
	 * Entries follow the same order as the 18 placeholders of insertSqlCode1, with the fixed
	 * STATUS and CREATE_TIME columns left out, so reordering either one shifts values into the
	 * wrong columns.
	 */
	private static final BindDefine[] this_defines1 = { 
			new BindDefine("SPID", 1, 20), 
			new BindDefine("TASKID", 1, 20),
			new BindDefine("MDN", 3, 20), 
			new BindDefine("CALLMDN", 1, 21), 
			new BindDefine("SIZES", 0, 4, "1"), 
			new BindDefine("NUM", 0, 4, "0"),
			new BindDefine("MESSAGEID", 1, 50), 
			new BindDefine("RESULT", 1, 1), 
			new BindDefine("DESC", 1, 50), 
			new BindDefine("ARRIVE_TIME", 1, 30), 
			new BindDefine("CHANNELID", 1, 10), 
			new BindDefine("OTYPE", 1, 2), 
			new BindDefine("PROVINCE", 1, 10), 
			new BindDefine("SOURCE", 1, 50), 
			new BindDefine("SIGN", 1, 50), //增加签名
			new BindDefine("SN", 1, 1000),
			new BindDefine("UID", 1, 11, "0"), //增加终端标识
			new BindDefine("CONTENT", 1, 20000000) // 内容
	};
	
	/**
	 * Same as this_defines1 with CITY added before UID, which matches the 19 placeholders of
	 * insertSqlCode2.
	 */
	private static final BindDefine[] this_defines2 = { 
			new BindDefine("SPID", 1, 20), 
			new BindDefine("TASKID", 1, 20),
			new BindDefine("MDN", 3, 20), 
			new BindDefine("CALLMDN", 1, 21), 
			new BindDefine("SIZES", 0, 4, "1"), 
			new BindDefine("NUM", 0, 4, "0"),
			new BindDefine("MESSAGEID", 1, 50), 
			new BindDefine("RESULT", 1, 1), 
			new BindDefine("DESC", 1, 50), 
			new BindDefine("ARRIVE_TIME", 1, 30), 
			new BindDefine("CHANNELID", 1, 10), 
			new BindDefine("OTYPE", 1, 2), 
			new BindDefine("PROVINCE", 1, 10), 
			new BindDefine("SOURCE", 1, 50), 
			new BindDefine("SIGN", 1, 50), //增加签名
			new BindDefine("SN", 1, 1000),
			new BindDefine("CITY", 1, 50), // 城市
			new BindDefine("UID", 1, 11, "0"), //增加终端标识
			new BindDefine("CONTENT", 1, 20000000) // 内容
	};
	
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMM");

	private static final String insertSqlCode1 = "INSERT INTO SMS_ARRIVE_LONG_SMS(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, MESSAGEID, RESULT, STAT_DESC, ARRIVE_TIME,CHANNELID,OTYPE,PROVINCE,STATUS,CREATE_TIME,SOURCE,SIGN,SN,UID,CONTENT) VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,0,sysdate(),?,?,?,?,?)";
	private static final String insertSqlCode2 = "INSERT INTO SMS_ARRIVE_LONG_SMS(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, MESSAGEID, RESULT, STAT_DESC, ARRIVE_TIME,CHANNELID,OTYPE,PROVINCE,STATUS,CREATE_TIME,SOURCE,SIGN,SN,CITY,UID,CONTENT) VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,0,sysdate(),?,?,?,?,?,?)";
	
	/**
	 * Finds rows for the same task, number, NUM and channel that were created on or after the day
	 * encoded at the start of the task id.
	 */
	private static final String selectSqlCode2 = "select id from SMS_ARRIVE_LONG_SMS where taskid=? and mdn=? and num=? and create_time>=str_to_date(?,'%Y%m%d')  and channelid=?";
	/**
	 * Looser match used by checkRepeatUnknow: NUM and channel are ignored.
	 */
	private static final String selectSqlCode4 = "select id from SMS_ARRIVE_LONG_SMS where taskid=? and mdn=? and create_time>=str_to_date(?,'%Y%m%d')";
	
	@Override
	public void init() throws SQLException {
		// The choice is made on every init call, but is_add_city is static, so every instance ends
		// up with the same pair.
		if (is_add_city == 0) {
			this.insertSql = String.format(insertSqlCode1, fdf.format(new Date()));
			this.defines = this_defines1;
		} else {
			this.insertSql = String.format(insertSqlCode2, fdf.format(new Date()));
			this.defines = this_defines2;
		}
	}

	/**
	 * Returns true when the record is new, meaning no matching row exists. It also returns true
	 * when TASKID, MDN or NUM is missing and when any error occurs, so a failed lookup never marks
	 * a record as a duplicate.
	 */
	public boolean checkRepeat(Map record) {
		boolean b = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String taskId = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String num = (String) record.get("NUM");
			String channelid = (String) record.get("CHANNELID");

			if (taskId == null || mdn == null || num == null) {
				return b;
			}

			// Cut to 2 characters so the lookup value matches what processLine stores.
			if (num.length() > 2) {
				num = num.substring(0, 2);
			}

			// Builds a yyyyMMdd day from the first 6 characters of the task id, e.g. "230415..."
			// gives "20230415". A task id shorter than 6 characters or one that is not numeric
			// throws, and the record is reported as new.
			String day = "20" + taskId.substring(0, 6);
			conn = DbUtil.getConnection();
			selectStatement = conn.prepareStatement(selectSqlCode2);
			selectStatement.setLong(1, Long.valueOf(taskId));
			selectStatement.setString(2, mdn);
			selectStatement.setString(3, num);
			selectStatement.setString(4, day);
			// A null CHANNELID binds SQL NULL, which equals nothing, so the query finds no row and
			// the record counts as new.
			selectStatement.setString(5, channelid);
			ResultSet rs = selectStatement.executeQuery();
			// One matching row is enough to mark a duplicate.
			b = !rs.next();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e.getMessage(), e);
			}
		}
		return b;
	}

	/**
	 * Same outcome as checkRepeat(Map), but matches only task id, number and day. A record missing
	 * TASKID or MDN counts as new.
	 */
	public boolean checkRepeatUnknow(Map record) {
		boolean b = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String taskId = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");

			if (taskId == null || mdn == null) {
				return b;
			}

			String day = "20" + taskId.substring(0, 6);
			conn = DbUtil.getConnection();
			selectStatement = conn.prepareStatement(selectSqlCode4);
			selectStatement.setLong(1, Long.valueOf(taskId));
			selectStatement.setString(2, mdn);
			selectStatement.setString(3, day);
			ResultSet rs = selectStatement.executeQuery();
			b = !rs.next();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e.getMessage(), e);
			}
		}
		return b;
	}

	/**
	 * Same as the Map overload, but NUM is used exactly as given, without being cut to 2
	 * characters.
	 */
	public boolean checkRepeat(DBObject record) {
		boolean b = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String taskId = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String num = (String) record.get("NUM");
			String channelid = (String) record.get("CHANNELID");

			if (taskId == null || mdn == null || num == null) {
				return b;
			}

			String day = "20" + taskId.substring(0, 6);
			conn = DbUtil.getConnection();
			selectStatement = conn.prepareStatement(selectSqlCode2);
			selectStatement.setLong(1, Long.valueOf(taskId));
			selectStatement.setString(2, mdn);
			selectStatement.setString(3, num);
			selectStatement.setString(4, day);
			selectStatement.setString(5, channelid);
			ResultSet rs = selectStatement.executeQuery();
			b = !rs.next();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e.getMessage(), e);
			}
		}
		return b;
	}

	/**
	 * Returns the number of deleted rows, or -1 when an exception was caught. Unlike the checks,
	 * the task id is bound here as a string.
	 */
	public Integer deleteReportByTaskid(String taskid, String mdn, String channelid) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			conn = DbUtil.getConnection();
			String deleteSqlCode = "delete from SMS_ARRIVE_LONG_SMS where TASKID = ? and MDN = ? and CHANNELID = ?";
			selectStatement = conn.prepareStatement(deleteSqlCode);
			selectStatement.setString(1, taskid);
			selectStatement.setString(2, mdn);
			selectStatement.setString(3, channelid);
			Integer count = selectStatement.executeUpdate();
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e.getMessage(), e);
			}
		}
		return -1;
	}

	/**
	 * Finds sms_submit documents by task, SP, number and NUM and sets only the listed arrival
	 * fields through $set, leaving other fields untouched. Returns false only when the update
	 * throws.
	 */
	public boolean updateSubmit(String taskId, String spId, String mdn, String num, String result, String arriveTime,
			String channelid, final String callmdn, final String msgId, final String desc) {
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
		setFields.put("$set", object);
		try {
			HlMongoDBManager.getInstance().update("sms_submit", setFields, whereFields, false, false);
			return true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Returns 0 on success or when the SP/channel pair is matched by LogParser.isContains. Returns
	 * 1 when process fails or any step throws, and 2 for a resent duplicate. An empty or null map
	 * also returns 0.
	 */
	public int processLine(Map record, String msg) {
		int result = 0;
		try {
			if (record == null || record.size() <= 0) {
				return result;
			}
			String bufa = (String) record.get("BUFA");
			// only resent records (BUFA = 1) are checked for duplicates
			boolean b = true;
			if ("1".equals(bufa)) {
				b = checkRepeat(record);
			}
			if (!b) {
				return 2;
			}
			String mdn = (String) record.get("MDN");
			if (!record.containsKey("OTYPE")) {
				// OTYPE is only derived when the parser did not supply it.
				int otype = mdnRegexUtil.isValid(mdn);
				record.put("OTYPE", String.valueOf(otype));
			}
			if (!record.containsKey("PROVINCE")) {
				String province = "未知";
				// The province and city lookups use the first 7 digits of the number; numbers of 7
				// characters or fewer keep the placeholder province and get no CITY.
				if (mdn != null && !"".equals(mdn) && mdn.length() > 7) {
					province = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
				}
				record.put("PROVINCE", province);
			}
			if (!record.containsKey("SN")) {
				record.put("SN", "");
			}
			
			if (!record.containsKey("CITY") && mdn != null && mdn.length() > 7) {
				String city = MdnProvinceUtil.getMdnCity(mdn.substring(0, 7));
				if (city == null) {
					city = "未知";
				}
				record.put("CITY", city);
			}

			if (record.containsKey("CONTENT")) {
				String content = (String) record.get("CONTENT");
				// SIGN is taken from the record's own CONTENT before CONTENT is replaced by msg
				// below.
				if (!record.containsKey("SIGN") && content != null && !"".equals(content)) {
					String sign = ReplaceSignUtil.getContainsSign(content);
					record.put("SIGN", sign);
				}
			}
			String num = (String) record.get("NUM");
			// NUM is cut to 2 characters, e.g. "123" becomes "12". checkRepeat cuts its lookup
			// value the same way.
			if (num != null && num.length() > 2) {
				num = num.substring(0, 2);
				record.put("NUM", num);
			}
			if (record.containsKey("UID")) {
				String uid = (String) record.get("UID");
				// A literal "null" string is turned into "0", the same value this_defines1 and
				// this_defines2 list for UID.
				if (uid != null && "null".equals(uid)) {
					record.put("UID", "0");
				}
			}
			
			try{
				if(record.containsKey("SENDTIME")){
					String sendtime = (String) record.get("SENDTIME");
					// SENDTIME is read as epoch milliseconds, e.g. "0" gives 1970-01-01 in the JVM
					// time zone. A value that does not parse is logged and skipped, and the record
					// is still processed.
					String formatSendTime = FAST_DATE_FORMAT.format(Long.parseLong(sendtime));
					record.put("FORMAT_SEND_TIME", formatSendTime);
				}
			}catch(Exception e){
				logger.error("DURATION:" + e.getMessage());
			}
			
			boolean b1 = false;
			final String spId = (String) record.get("SPID");
			// CONTENT is always replaced by the raw message, even if the parser set one.
			record.put("CONTENT", msg);
			String channelid = (String) record.get("CHANNELID");
			logger.debug("DURATION:" + JSON.toJSONString(record));
			// SP/channel pairs matched by LogParser.isContains skip process and still count as
			// success.
			if (LogParser.isContains(spId, channelid)) {
				b1 = true;
			} else {
				b1 = process(record);
			}
			if (b1) {
				result = 0;
			} else {
				result = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.error("process line error: " + e.getMessage(), e);
		}

		return result;
	}

}

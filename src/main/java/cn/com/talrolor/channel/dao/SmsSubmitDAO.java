/*
 * Data access for SMS submit records and sign extension numbers. init chooses the SMS_SUBMIT
 * insert statement and its bind definitions, assigning the insertSql and defines fields that this
 * class does not declare itself. The remaining methods each open their own connection from DbUtil,
 * run one query, insert, update or delete against the relational tables, and close the statement
 * and connection in finally. updateSubmit instead writes to the MongoDB collection sms_submit. The
 * extension checks and inserts agree on cutting CALLMDN to 20 characters, so a lookup matches what
 * an insert stored.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmsSubmitDAO extends BaseDAO {
	protected static Log logger = LogFactory.getLog(SmsSubmitDAO.class);
	/**
	 * Read once, when the class loads, with a default of 0. A value of 0 selects the layout
	 * without CITY; any other value selects the one with CITY.
	 */
	private static Integer is_add_city = SystemMessage.getInteger("is_add_city", 0);
	/**
	 * One entry for each of the 20 placeholders of insertSqlCode1, in the order of its columns.
	 * SP_ID through STAT_DESC come first, then UID, ARRIVE_TIME and REPORT_RESULT, because STATUS
	 * and CREATE_TIME are literals in the SQL.
	 */
	private static final BindDefine[] this_defines1 = { new BindDefine("SPID", 1, 20),
			new BindDefine("TASKID", 1, 20), new BindDefine("MDN", 3, 20),
			new BindDefine("CALLMDN", 1, 21), new BindDefine("SIZES", 1, 5), new BindDefine("NUM", 1, 5),
			new BindDefine("MESSAGEID", 1, 50), new BindDefine("RESULT", 1, 10), new BindDefine("DESC", 1, 20),
			new BindDefine("CONTENT", 1, 4000), new BindDefine("SEND_TIME", 1, 25), new BindDefine("CHANNELID", 1, 5),
			new BindDefine("SN", 1, 1000), new BindDefine("SIGN", 1, 100), new BindDefine("OTYPE", 1, 2),
			new BindDefine("PROVINCE", 1, 10), new BindDefine("STAT_DESC", 1, 20), new BindDefine("UID", 1, 11, "0"),
			new BindDefine("ARRIVE_TIME", 1, 20), new BindDefine("REPORT_RESULT", 1, 2)

	};
	/**
	 * Same as this_defines1 with CITY added after STAT_DESC, giving 21 entries for the 21
	 * placeholders of insertSqlCode2.
	 */
	private static final BindDefine[] this_defines2 = { new BindDefine("SPID", 1, 20),
			new BindDefine("TASKID", 1, 20), new BindDefine("MDN", 3, 20), new BindDefine("CALLMDN", 1, 21),
			new BindDefine("SIZES", 1, 5), new BindDefine("NUM", 1, 5), new BindDefine("MESSAGEID", 1, 50),
			new BindDefine("RESULT", 1, 1), new BindDefine("DESC", 1, 60), new BindDefine("CONTENT", 1, 4000),
			new BindDefine("SEND_TIME", 1, 25), new BindDefine("CHANNELID", 1, 5), new BindDefine("SN", 1, 1000),
			new BindDefine("SIGN", 1, 100), new BindDefine("OTYPE", 1, 2), new BindDefine("PROVINCE", 1, 10),
			new BindDefine("STAT_DESC", 1, 20), new BindDefine("CITY", 1, 50), new BindDefine("UID", 1, 11, "0"),
			new BindDefine("ARRIVE_TIME", 1, 20), new BindDefine("REPORT_RESULT", 1, 2)

	};

	/**
	 * FastDateFormat is thread-safe, so one shared static instance serves every call to init.
	 */
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMM");

	@Override
	public void init() throws SQLException {
		// The branch keeps the SQL text and the bind definitions in step. Mixing an insert from
		// one layout with definitions from the other would bind values to the wrong columns.
		if (is_add_city == 0) {
			insertSql = String.format(insertSqlCode1, fdf.format(new Date()));
			defines = this_defines1;
		} else {
			insertSql = String.format(insertSqlCode2, fdf.format(new Date()));
			defines = this_defines2;
		}

	}

	/**
	 * STATUS is always written as 0 and CREATE_TIME as the database's sysdate(), so neither has a
	 * bind definition.
	 */
	private static final String insertSqlCode1 = "INSERT INTO SMS_SUBMIT(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, "
			+ "MESSAGEID, RES_RESULT, RES_DESC, RES_CONTENT, SEND_TIME,CHANNELID,SN,SIGN,OTYPE,PROVINCE,STAT_DESC,STATUS,CREATE_TIME ,UID,ARRIVE_TIME,REPORT_RESULT) VALUES"
			+ "(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?, 0,sysdate(),?,?,?)";

	private static final String insertSqlCode2 = "INSERT INTO SMS_SUBMIT(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, "
			+ "MESSAGEID, RES_RESULT, RES_DESC, RES_CONTENT, SEND_TIME,CHANNELID,SN,SIGN,OTYPE,PROVINCE,STAT_DESC,CITY,STATUS,CREATE_TIME,UID,ARRIVE_TIME,REPORT_RESULT) VALUES"
			+ "(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,?,0,sysdate(),?,?,?)";

	private static final String selectSqlCode = "select id from SMS_SUBMIT where mdn=? and taskid=? and messageid=?";

	/**
	 * Returns true only when TASKID, MDN and MESSAGEID are all present and no SMS_SUBMIT row
	 * matches them. It returns false when a key is missing, a row exists, or anything throws. A
	 * non-numeric TASKID, for example, fails in Long.valueOf and yields false.
	 */
	public boolean checkRepeat(Map record) {
		boolean b = false;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String taskId = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String messageid = (String) record.get("MESSAGEID");
			if (taskId != null && mdn != null && messageid != null) {
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(selectSqlCode);
				selectStatement.setString(1, mdn);
				// TASKID arrives as a string but is bound as a number, so "12345" binds as 12345.
				selectStatement.setLong(2, Long.valueOf(taskId));
				selectStatement.setString(3, messageid);
				ResultSet rs = selectStatement.executeQuery();
				if (rs.next()) {
					b = false;
				} else {
					b = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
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
				logger.error(e);
			}
		}
		return b;
	}

	/**
	 * 检测扩展号码是否重复
	 * 
	 */
	public boolean checkRepeatExtend(Map record) {
		boolean b = false;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		String sql = "select * from sp_sign_extend where spid=? and channelid=? and callmdn=? and sign=?";
		String spid = (String) record.get("SPID");
		String channelid = (String) record.get("CHANNELID");
		String sign = (String) record.get("SIGN");
		String callmdn = (String) record.get("CALLMDN");
		try {
			// A null CALLMDN throws here inside the try, so the method returns false.
			if (callmdn.length() > 20){
				callmdn = callmdn.substring(0, 20);
			}
			conn = DbUtil.getConnection();
			selectStatement = conn.prepareStatement(sql);
			selectStatement.setString(1, spid);
			selectStatement.setString(2, channelid);
			selectStatement.setString(3, callmdn);
			selectStatement.setString(4, sign);
			ResultSet rs = selectStatement.executeQuery();
			if (rs.next()) {
				b = false;
			} else {
				b = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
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
				logger.error(e);
			}
		}
		return b;
	}

	/**
	 * 检测导出的扩展号码是否重复
	 * 
	 */
	public boolean checkRepeatExtendExport(Map record) {
		boolean b = false;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		String sql = "select * from sp_sign_extend_export where channelid=? and callmdn=?";
		String channelid = (String) record.get("CHANNELID");
		String callmdn = (String) record.get("CALLMDN");
		try {
			if (callmdn.length() > 20){
				callmdn = callmdn.substring(0, 20);
			} 
			conn = DbUtil.getConnection();
			selectStatement = conn.prepareStatement(sql);
			selectStatement.setString(1, channelid);
			selectStatement.setString(2, callmdn);
			ResultSet rs = selectStatement.executeQuery();
			if (rs.next()) {
				b = false;
			} else {
				b = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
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
				logger.error(e);
			}
		}
		return b;
	}

	/**
	 * 新增扩展号码
	 * 
	 */
	public Integer insertSignExend(Map record) {
		boolean b = false;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		String spid = (String) record.get("SPID");
		String channelid = (String) record.get("CHANNELID");
		String sign = (String) record.get("SIGN");
		String stat_desc = (String) record.get("STAT_DESC");
		String callmdn = (String) record.get("CALLMDN");
		String content = (String) record.get("CONTENT");			
		String sql = "insert into sp_sign_extend(spid,channelid,sign,callmdn,extendnum,createtime,content) values(?,?,?,?,?,now(),?)";
		// With a non-blank STAT_DESC and a CALLMDN longer than 20 characters, CALLMDN is cut to 20
		// and the extension is recomputed from the cut value. Example: a 23-character CALLMDN
		// ending in the 5-character "12345" gives prefixLen 18, so the extension becomes "12", the
		// part of the suffix that survives. If CALLMDN does not end with STAT_DESC, prefixLen is
		// the full length and the extension becomes empty.
		if (StringUtils.isNotBlank(stat_desc)){
		    if (callmdn.length() > 20) {
                int prefixLen = callmdn.endsWith(stat_desc) ? callmdn.length() - stat_desc.length() : callmdn.length();
                callmdn = callmdn.substring(0, 20);
                stat_desc = callmdn.substring(Math.min(prefixLen, 20));
                // When the recomputed extension is blank, the SQL switches to the literal '' form,
                // which has five placeholders instead of six.
                if (StringUtils.isBlank(stat_desc)) {
                    sql = "insert into sp_sign_extend(spid,channelid,sign,callmdn,extendnum,createtime,content) values(?,?,?,?,'',now(),?)";
                }
            }
		} else {
		    if (callmdn.length() > 20){
                callmdn = callmdn.substring(0, 20);
            }		    
		    // 无扩展号时extendnum写空串
            sql = "insert into sp_sign_extend(spid,channelid,sign,callmdn,extendnum,createtime,content) values(?,?,?,?,'',now(),?)";
		}		    

		try {
			conn = DbUtil.getConnection();
			selectStatement = conn.prepareStatement(sql);
			selectStatement.setString(1, spid);
			selectStatement.setString(2, channelid);
			selectStatement.setString(3, sign);
			selectStatement.setString(4, callmdn);
			// This uses the same blank test on the adjusted stat_desc as the SQL choice above.
			// That keeps the number of bound parameters equal to the placeholders in the chosen
			// statement.
			if (StringUtils.isNotBlank(stat_desc)) {
				selectStatement.setString(5, stat_desc);
				selectStatement.setString(6, content);
			} else {
				selectStatement.setString(5, content);
			}
			int rs = selectStatement.executeUpdate();
			return rs;
		} catch (Exception e) {
			logger.error(e);
			return null;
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
				logger.error(e);
			}
		}
	}

	/**
	 * 新增导出的扩展号码
	 * 
	 */
	public Integer insertSignExendExport(Map record) {
		boolean b = false;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		String spid = (String) record.get("SPID");
		String channelid = (String) record.get("CHANNELID");
		String sign = (String) record.get("SIGN");
		String stat_desc = (String) record.get("STAT_DESC");
		String callmdn = (String) record.get("CALLMDN");
		String content = (String) record.get("CONTENT");
		String sql = "insert into sp_sign_extend_export(spid,channelid,sign,callmdn,extendnum,createtime,content) values(?,?,?,?,?,now(),?)";
        // The same truncation keeps CALLMDN and the extension consistent with the 20-character
        // lookups in checkRepeatExtendExport.
        if (StringUtils.isNotBlank(stat_desc)){
            if (callmdn.length() > 20) {
                int prefixLen = callmdn.endsWith(stat_desc) ? callmdn.length() - stat_desc.length() : callmdn.length();
                callmdn = callmdn.substring(0, 20);
                stat_desc = callmdn.substring(Math.min(prefixLen, 20));
                if (StringUtils.isBlank(stat_desc)) {
                    sql = "insert into sp_sign_extend_export(spid,channelid,sign,callmdn,extendnum,createtime,content) values(?,?,?,?,'',now(),?)";
                }
            }
        } else {
            if (callmdn.length() > 20){
                callmdn = callmdn.substring(0, 20);
            }           
            // 无扩展号时extendnum写空串
            sql = "insert into sp_sign_extend_export(spid,channelid,sign,callmdn,extendnum,createtime,content) values(?,?,?,?,'',now(),?)";
        }      

		try {
			conn = DbUtil.getConnection();
			selectStatement = conn.prepareStatement(sql);
			selectStatement.setString(1, spid);
			selectStatement.setString(2, channelid);
			selectStatement.setString(3, sign);
			selectStatement.setString(4, callmdn);
			// Six parameters when an extension remains, otherwise five with the content in
			// position five.
			if (StringUtils.isNotBlank(stat_desc)) {
				selectStatement.setString(5, stat_desc);
				selectStatement.setString(6, content);
			} else {
				selectStatement.setString(5, content);
			}
			int rs = selectStatement.executeUpdate();
			return rs;
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			return null;
		} finally {
			try {
				if (selectStatement != null) {
					selectStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
			    logger.error(e.getMessage(),e);
			}
		}
	}

	/**
	 * The day argument is parsed with the MySQL format '%Y%m%d', so it must be an eight-digit
	 * year, month and day string. Only rows created after the start of that day match, and limit 1
	 * caps the result at one row.
	 */
	private static final String selectSqlCode1 = "select id,RES_RESULT,channelid,otype,province,send_time,res_content from SMS_SUBMIT"
			+ " where taskid=? and mdn=? and num=? " + " and create_time>str_to_date(?,'%Y%m%d') limit 1";

	/**
	 * Returns the first matching SMS_SUBMIT row as
	 * "id,result,channelid,otype,province,send_time,res_content". It returns null when TASKID, MDN
	 * or NUM is missing, nothing matches, or a step throws.
	 */
	public String getSubmitResult(Map record, String day) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		String taskId = (String) record.get("TASKID");
		String r = null;
		try {
			String mdn = (String) record.get("MDN");
			String num = (String) record.get("NUM");
			if (taskId != null && mdn != null && num != null) {
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(selectSqlCode1);
				selectStatement.setLong(1, Long.valueOf(taskId));
				selectStatement.setString(2, mdn);
				// NUM must parse as an int and TASKID as a long, otherwise the exception is logged
				// with the task id and null is returned.
				selectStatement.setInt(3, Integer.valueOf(num));
				selectStatement.setString(4, day);
				ResultSet rs = selectStatement.executeQuery();
				List<String> list = new ArrayList<>();
				while (rs.next()) {
					String id = rs.getString(1);
					String result = rs.getString(2);
					String channelId = rs.getString(3);
					String otype = rs.getString(4);
					String province = rs.getString(5);
					String send_time = rs.getString(6);
					String res_content = rs.getString(7);
					list.add(id + "," + result + "," + channelId + "," + otype + "," + province + "," + send_time + ","
							+ res_content);
				}
				// Returning from inside the try still runs the finally block, so the statement and
				// connection are closed.
				if (list.size() == 1) {
					return list.get(0);
				}
				for (int i = 0; i < list.size(); i++) {
					String content = (String) record.get("CONTENT");
					String s = list.get(i);
					// The limit of 7 keeps commas inside res_content in the last field. A content
					// of "a,b" therefore stays whole in ss[6] and can be compared with CONTENT.
					String[] ss = s.split(",", 7);
					if (ss.length >= 7 && (content != null && content.equals(ss[6]))) {
						return s;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(taskId + "_" + e.getMessage(), e);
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
				logger.error(e);
			}
		}
		return r;
	}

	/**
	 * Overwrites the result, description, channel, calling number and message id of one SMS_SUBMIT
	 * row chosen by its numeric id. Returns the updated row count. A parse or database failure
	 * also returns 0, so 0 cannot tell a failure from a missing id.
	 */
	public int updateSubmitResult(String id, String result, String res_desc, String channelId, String callmdn,
			String msgId) {
		Connection conn = null;
		PreparedStatement updateStatement = null;
		try {
			conn = DbUtil.getConnection();
			String updateSqlCode = "update SMS_SUBMIT set RES_RESULT=?,RES_DESC=?,CHANNELID=?,CALLMDN=?,MESSAGEID=? where id=?";
			updateStatement = conn.prepareStatement(updateSqlCode);
			// result is parsed as an int and id as a long. Either failing to parse lands in the
			// catch and yields 0.
			updateStatement.setInt(1, Integer.valueOf(result));
			updateStatement.setString(2, res_desc);
			updateStatement.setString(3, channelId);
			updateStatement.setString(4, callmdn);
			updateStatement.setString(5, msgId);
			updateStatement.setLong(6, Long.valueOf(id));
			int update_result = updateStatement.executeUpdate();
			return update_result;
		} catch (Exception e) {
			logger.error(id + "_updateSubmitResult:" + e.getMessage(), e);
		} finally {
			try {
				if (updateStatement != null) {
					updateStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return 0;
	}

	/**
	 * Writes to the sms_submit collection in MongoDB, matching on TID, SID, MDN and NUM stored as
	 * strings. Only the fields placed under $set change; the others in the document are left as
	 * they are.
	 */
	public boolean updateSubmit(String taskId, String spId, String mdn, String num, String result, String province,
			String sign, String otype, String sendTime, String channelid, String callmdn, String msgId,
			String res_desc) {
		DBObject whereFields = new BasicDBObject();
		whereFields.put("TID", taskId);
		whereFields.put("SID", spId);
		whereFields.put("MDN", mdn);
		whereFields.put("NUM", num);
		DBObject setFields = new BasicDBObject();
		DBObject object = new BasicDBObject();
		object.put("RESULT", result);
		object.put("PROVINCE", province);
		object.put("SIGN", sign);
		object.put("OTYPE", otype);
		object.put("STIME", sendTime);
		object.put("CID", channelid);
		object.put("CMDN", callmdn);
		object.put("MID", msgId);
		object.put("RES_DESC", res_desc);
		setFields.put("$set", object);
		try {
			HlMongoDBManager.getInstance().update("sms_submit", setFields, whereFields, false, false);
			// True means only that the update call did not throw. It does not report how many
			// documents matched.
			return true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Deletes SMS_SUBMIT_NOREPORT rows for the record's task, number and sequence created after
	 * the given day, with day in the same format as getSubmitResult. Returns the deleted row
	 * count. A missing TASKID makes Long.valueOf throw NumberFormatException, which is caught, so
	 * 0 is returned.
	 */
	public int deleteSubmitNoreport(Map record, String day) {
		Connection conn = null;
		PreparedStatement updateStatement = null;
		String taskId = (String) record.get("TASKID");
		try {
			String mdn = (String) record.get("MDN");
			String num = (String) record.get("NUM");
			conn = DbUtil.getConnection();
			String updateSqlCode = "delete from SMS_SUBMIT_NOREPORT where taskid=? and mdn=? and num=? and create_time>str_to_date(?,'%Y%m%d')";
			updateStatement = conn.prepareStatement(updateSqlCode);
			updateStatement.setLong(1, Long.valueOf(taskId));
			updateStatement.setString(2, mdn);
			updateStatement.setInt(3, Integer.valueOf(num));
			updateStatement.setString(4, day);
			int update_result = updateStatement.executeUpdate();
			return update_result;
		} catch (Exception e) {
			logger.error(taskId + "_deleteSubmitNoreport:" + e.getMessage(), e);
		} finally {
			try {
				if (updateStatement != null) {
					updateStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return 0;
	}
}

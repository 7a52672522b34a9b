/*
 * Stores and looks up SMS submit records. init picks one of two insert statements, with its
 * matching bind layout, and sets them into the inherited insertSql and defines fields. checkRepeat
 * and getSubmitResult query the SMS_SUBMIT table and updateSubmitResult rewrites a row's response
 * fields by id, each on its own JDBC connection that it closes in finally. updateSubmit writes
 * similar fields into a MongoDB collection. Every method reports failure through its return value
 * instead of throwing.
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmsSubmitCopyDAO extends BaseDAO {
	protected static Log logger = LogFactory.getLog(SmsSubmitCopyDAO.class);
	/**
	 * Read once when the class loads, defaulting to 0. A value of 0 selects the layout without
	 * CITY, and any other value selects the one with CITY.
	 */
	private static Integer is_add_city = SystemMessage.getInteger(
			"is_add_city", 0);
	/**
	 * One entry per ? placeholder of insertSqlCode1, in the same order. There are 17 entries for
	 * 17 placeholders, so keys match columns by position, not by name (DESC fills RES_DESC).
	 */
	private static final BindDefine definesNoCity[] = {
			new BindDefine("SPID", 1, 20),
			new BindDefine("TASKID", 1, 20),
			new BindDefine("MDN", 3, 20),
			new BindDefine("CALLMDN", 1, 21),
			new BindDefine("SIZES", 1, 5),
			new BindDefine("NUM", 1, 5),
			new BindDefine("MESSAGEID", 1, 50),
			new BindDefine("RESULT", 1, 10),
			new BindDefine("DESC", 1, 20),
			new BindDefine("CONTENT", 1, 4000),
			new BindDefine("SEND_TIME", 1, 25),
			new BindDefine("CHANNELID", 1, 5),
			new BindDefine("SN", 1, 1000),
			new BindDefine("SIGN", 1, 50),
			new BindDefine("OTYPE", 1, 2),
			new BindDefine("PROVINCE", 1, 10),
			new BindDefine("UID", 1, 11)

	};
	/**
	 * Same order as definesNoCity, with CITY placed before UID. This gives 18 entries for the 18
	 * placeholders of insertSqlCode2.
	 */
	private static final BindDefine definesWithCity[] = {
			new BindDefine("SPID", 1, 20),
			new BindDefine("TASKID", 1, 20),
			new BindDefine("MDN", 3, 20),
			new BindDefine("CALLMDN", 1, 21),
			new BindDefine("SIZES", 1, 5),
			new BindDefine("NUM", 1, 5),
			new BindDefine("MESSAGEID", 1, 50),
			new BindDefine("RESULT", 1, 10),
			new BindDefine("DESC", 1, 20),
			new BindDefine("CONTENT", 1, 4000),
			new BindDefine("SEND_TIME", 1, 25),
			new BindDefine("CHANNELID", 1, 5),
			new BindDefine("SN", 1, 1000),
			new BindDefine("SIGN", 1, 50),
			new BindDefine("OTYPE", 1, 2),
			new BindDefine("PROVINCE", 1, 10),
			new BindDefine("CITY", 1, 50),
			new BindDefine("UID", 1, 11)};
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMM");
	@Override
	public void init() throws SQLException {
		// The statement and its layout must be chosen together, or values would bind to the wrong
		// columns.
		if(is_add_city==0){
			this.insertSql = String.format(this.insertSqlCode1, fdf.format(new Date()));
			this.defines = definesNoCity;
		}else{
			this.insertSql = String.format(this.insertSqlCode2, fdf.format(new Date()));
			this.defines = definesWithCity;
		}
	}
	/**
	 * STATUS and CREATE_TIME are filled by literals (0 and sysdate()), so they take no bind entry,
	 * and UID binds last.
	 */
	private static final String insertSqlCode1 = "INSERT INTO SMS_SUBMIT(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, MESSAGEID, RES_RESULT, RES_DESC, RES_CONTENT, SEND_TIME,CHANNELID,SN,SIGN,OTYPE,PROVINCE,STATUS,CREATE_TIME,UID ) VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?, 0,sysdate(),?)";
	private static final String insertSqlCode2 = "INSERT INTO SMS_SUBMIT(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, MESSAGEID, RES_RESULT, RES_DESC, RES_CONTENT, SEND_TIME,CHANNELID,SN,SIGN,OTYPE,PROVINCE,CITY,STATUS,CREATE_TIME,UID) VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,0,sysdate(),?)";

	private static final String selectSqlCode = "select id from SMS_SUBMIT where mdn=? and taskid=? and messageid=?";

	// true when no submit record with the same mdn, task and message id exists
	public boolean checkRepeat(Map record) {
		boolean notRepeat = false;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String taskId = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String messageid = (String) record.get("MESSAGEID");
			// A missing key returns false, the same answer as a duplicate, so the record is not
			// treated as new.
			if (taskId == null || mdn == null || messageid == null) {
				return false;
			}
			conn = DbUtil.getConnection();

			selectStatement = conn.prepareStatement(selectSqlCode);
			// A non-numeric TASKID throws NumberFormatException, which is caught below and yields
			// false.
			long taskIdValue = Long.valueOf(taskId);
			selectStatement.setString(1, mdn);
			selectStatement.setLong(2, taskIdValue);
			selectStatement.setString(3, messageid);

			ResultSet rs = selectStatement.executeQuery();
			// Any matching row, even one, marks the record as already submitted.
			if (rs.next()) {
				notRepeat = false;
			} else {
				notRepeat = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			// notRepeat is still false here, so any query failure also reads as a duplicate.
			return notRepeat;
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
		return notRepeat;
	}
	/**
	 * day must be a yyyyMMdd string, and only rows created after that day's midnight match. limit
	 * 1 returns at most one row even when several match.
	 */
	private static final String selectSqlCode1 = "select id,RES_RESULT,channelid,otype,province,send_time from SMS_SUBMIT where taskid=? and mdn=? and num=? and create_time>str_to_date(?,'%Y%m%d') limit 1";
	public String getSubmitResult(Map record,String day) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		String submitResult = null;
		String taskId = (String) record.get("TASKID");
		try {
			String mdn = (String) record.get("MDN");
			String num = (String) record.get("NUM");
			// NUM is parsed as an int below, so a non-numeric value fails in the catch and returns
			// null.
			if (taskId == null || mdn == null || num == null) {
				return null;
			}
			conn = DbUtil.getConnection();

			selectStatement = conn.prepareStatement(selectSqlCode1);
			selectStatement.setLong(1, Long.valueOf(taskId));
			selectStatement.setString(2, mdn);
			selectStatement.setInt(3, Integer.valueOf(num));
			selectStatement.setString(4, day);

			ResultSet rs = selectStatement.executeQuery();
			if (rs.next()) {
				String id = rs.getString(1);
				String result = rs.getString(2);
				String channelId = rs.getString(3);
				String otype = rs.getString(4);
				String province = rs.getString(5);
				String send_time = rs.getString(6);
				// The six columns are joined with commas, for example id 7, result 0, channel 3,
				// otype 1, province 11 and time t give "7,0,3,1,11,t". A SQL NULL column appears
				// as the text "null".
				submitResult = id+","+result+","+channelId+","+otype+","+province+","+send_time;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(taskId+"_"+e.getMessage(),e);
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
		return submitResult;
	}
	/**
	 * Returns the executeUpdate row count, so 0 means either that no row had this id or that
	 * something failed, such as a non-numeric result or id.
	 */
	public int updateSubmitResult(String id, String result, String res_desc,String channelId,String callmdn,String msgId){
		Connection conn = null;
		PreparedStatement updateStatement = null;
		try {
			conn = DbUtil.getConnection();
            String updateSqlCode = "update SMS_SUBMIT set RES_RESULT=?,RES_DESC=?,CHANNELID=?,CALLMDN=?,MESSAGEID=? where id=?";
			updateStatement = conn.prepareStatement(updateSqlCode);
			// RES_RESULT is bound as an int, so result must parse as an integer.
			updateStatement.setInt(1, Integer.valueOf(result));
			updateStatement.setString(2, res_desc);
			updateStatement.setString(3, channelId);
			updateStatement.setString(4, callmdn);
			updateStatement.setString(5, msgId);
			updateStatement.setLong(6, Long.valueOf(id));
			int update_result = updateStatement.executeUpdate();
			return update_result;
		} catch (Exception e) {
			logger.error(id+"_updateSubmitResult:"+e.getMessage(),e);
			return 0;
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
	}
	/**
	 * Matches documents on TID, SID, MDN and NUM, which are passed as strings, and uses $set so
	 * only the nine listed fields change while others stay as they are.
	 */
	public boolean updateSubmit(String taskId,String spId,String mdn,String num,String result,String province,String sign,String otype,String sendTime,String channelid,String callmdn,String msgId,String res_desc) {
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
		// Without the $set wrapper, the update document would replace the matched document's
		// fields instead of setting them.
		setFields.put("$set", object);
		try{
			HlMongoDBManager.getInstance().update("sms_submit", setFields,
					whereFields, false, false);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			return false;
		}
		// True only means no exception was thrown. It says nothing about whether any document
		// matched.
		return true;
	}
}

/*
 * Stores and updates international submit records. init hands the INTER_SUBMIT insert and its
 * sixteen bind definitions to the inherited insertSql and defines fields. checkRepeat tests
 * whether a number, task and message id triple already exists, getSubmitResult fetches the first
 * matching row as a comma-joined string, and updateSubmitResult writes a later result back to that
 * row by its id. updateSubmit mirrors the submit result onto the sms_submit collection in MongoDB.
 * Each JDBC method takes its own DbUtil connection and closes it in finally, and failures are
 * logged and mapped to false, null or 0.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.HlMongoDBManager;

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

public class InterSubmitDAO extends BaseDAO {

	protected static Log logger = LogFactory.getLog(InterSubmitDAO.class);
	
		
	/**
	 * Entries are listed in the same order as the insert's placeholders, so RESULT, DESC and
	 * CONTENT fill RES_RESULT, RES_DESC and RES_CONTENT, and UID fills the last marker.
	 */
	private static final BindDefine[] this_defines = { new BindDefine("SPID", 1, 20), new BindDefine("TASKID", 1, 20),
			new BindDefine("MDN", 3, 20), new BindDefine("CALLMDN", 1, 21), new BindDefine("SIZES", 1, 5),
			new BindDefine("NUM", 1, 5), new BindDefine("MESSAGEID", 1, 50), new BindDefine("RESULT", 1, 10),
			new BindDefine("DESC", 1, 20), new BindDefine("CONTENT", 1, 4000), new BindDefine("SEND_TIME", 1, 25),
			new BindDefine("CHANNELID", 1, 5),new BindDefine("SN", 1, 1000),new BindDefine("SIGN", 1, 50),new BindDefine("COUNTRYCODE", 1, 50),new BindDefine("UID", 1, 11, "0") };

	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMM");

	private static final String insertSqlCode;

	static {

		// STATUS is fixed to 0 and CREATE_TIME comes from sysdate(), leaving sixteen placeholders
		// for the sixteen definitions.
		insertSqlCode = "INSERT INTO INTER_SUBMIT(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, MESSAGEID, RES_RESULT, RES_DESC, RES_CONTENT, SEND_TIME,CHANNELID,SN,SIGN,COUNTRYCODE,STATUS,CREATE_TIME,UID )" +
				" VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?, 0,sysdate(),?)";
	}

	private static final String selectSqlCode = "select id from INTER_SUBMIT where mdn=? and taskid=? and messageid=?";

	/**
	 * limit 1 returns only the first matching row, and the strict greater-than skips rows created
	 * exactly at midnight of the given day.
	 */
	private static final String selectSqlCode1 = "select id,RES_RESULT,channelid,COUNTRYCODE,send_time from INTER_SUBMIT where taskid=? and mdn=? and num=? and create_time>str_to_date(?,'%Y%m%d') limit 1";


	
	@Override
	public void init() throws SQLException {
		this.insertSql = String.format(insertSqlCode, fdf.format(new Date()));

		this.defines = this_defines;
	}

	/**
	 * Unlike the arrive variant, b starts false here, so a missing key or an exception gives
	 * false; true comes only from a query that ran and found no row.
	 */
	public boolean checkRepeat(Map record) {
		@SuppressWarnings("deprecation")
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
				// Parameters are bound by index rather than in source order so that they follow
				// the SQL's order of mdn, taskid, messageid.
				selectStatement.setLong(2, Long.valueOf(taskId));
				selectStatement.setString(1, mdn);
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
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}

		return b;
	}

	/**
	 * day must be an eight-digit yyyyMMdd string to match '%Y%m%d'; returns null when a key is
	 * missing, no row matches, or the lookup throws.
	 */
	public String getSubmitResult(Map record,String day) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		String taskId = (String) record.get("TASKID");
		try {

			String mdn = (String) record.get("MDN");
			String num = (String) record.get("NUM");
			if (taskId != null && mdn != null && num != null) {

				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(selectSqlCode1);
				selectStatement.setLong(1, Long.valueOf(taskId));
				selectStatement.setString(2, mdn);
				// NUM is bound as an int here, so a non-numeric value throws, is caught, and the
				// method returns null.
				selectStatement.setInt(3, Integer.valueOf(num));
				selectStatement.setString(4, day);
				ResultSet rs = selectStatement.executeQuery();

				if (rs.next()) {
					String id = rs.getString(1);
					String result = rs.getString(2);
					String channelId = rs.getString(3);
					String countrycode = rs.getString(4);
					String send_time = rs.getString(5);
					// A row with id 88, result 0, channel 12 and country code 86 yields
					// "88,0,12,86," followed by the send time; a null column appears as the text
					// "null".
					return id+","+result+","+channelId+","+countrycode+","+send_time;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error(taskId+"_"+e.getMessage(),e);
		} finally {
			try {
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}

		return null;
	}

	/**
	 * result must parse as an int and id as a long; returns the number of updated rows, which is 0
	 * both when no row has that id and when any exception is caught.
	 */
	public int updateSubmitResult(String id, String result, String res_desc,String channelId,String callmdn,String msgId) {
		Connection conn = null;
		PreparedStatement updateStatement = null;
		try {
			conn = DbUtil.getConnection();
			String updateSqlCode = "update INTER_SUBMIT set RES_RESULT=?,RES_DESC=?,CHANNELID=?,CALLMDN=?,MESSAGEID=? where id=?";
			updateStatement = conn.prepareStatement(updateSqlCode);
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
		} finally {
			try {
				if (updateStatement != null)
					updateStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}

		return 0;
	}
	
	/**
	 * Filters sms_submit on TID, SID, MDN and NUM and sets only the listed submit fields through
	 * $set; true means only that the update call did not throw.
	 */
	public boolean updateSubmit(String taskId,String spId, String mdn, 
			String num, String result ,String countrycode,String sign,String sendTime,String channelid,String callmdn,String msgId,String res_desc){
		DBObject whereFields = new BasicDBObject();
		whereFields.put("TID", taskId);
		whereFields.put("SID", spId);
		whereFields.put("MDN", mdn);
		whereFields.put("NUM", num);
		
		DBObject setFields = new BasicDBObject();
		DBObject object = new BasicDBObject();
		object.put("RESULT", result);
		object.put("COUNTRYCODE", countrycode);
		object.put("SIGN", sign);
		object.put("STIME", sendTime);
		object.put("CID", channelid);
		object.put("CMDN", callmdn);	
		object.put("MID", msgId);
		object.put("RES_DESC", res_desc);
		
		setFields.put("$set", object);
		try{
		HlMongoDBManager.getInstance().update("sms_submit", setFields, whereFields, false, false);
		return true;
		}catch(Exception e){
			logger.error(e.getMessage(),e);
		}
		return false;
	}


}

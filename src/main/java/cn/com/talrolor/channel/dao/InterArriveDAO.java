/*
 * Records international delivery reports and checks them for repeats. init hands the INTER_ARRIVE
 * insert statement and its sixteen bind definitions to the inherited insertSql and defines fields.
 * The checkRepeat variants query INTER_ARRIVE to see whether a report for the same task and number
 * is already stored. deleteReportById removes rows from SMS_ARRIVE by id, and updateSubmit copies
 * report results onto the matching sms_submit document in MongoDB. Each SQL method takes its own
 * DbUtil connection and closes the statement and connection in finally, so calls share no
 * connection state, and errors are logged and turned into a default return value instead of being
 * thrown.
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

public class InterArriveDAO extends BaseDAO{
	
	private static Integer is_add_city = SystemMessage.getInteger("is_add_city", 0);
	
	/**
	 * Entries are listed in the same order as the placeholders of the insert below, so DESC fills
	 * STAT_DESC and SOURCE, SIGN, SN and UID fill the last four markers.
	 */
	private static final BindDefine[] this_defines = { new BindDefine("SPID", 1, 20), new BindDefine("TASKID", 1, 20), new BindDefine("MDN", 3, 20), new BindDefine("CALLMDN", 1, 21), new BindDefine("SIZES", 0, 4, "1"), new BindDefine("NUM", 0, 4, "0"), new BindDefine("MESSAGEID", 1, 50), new BindDefine("RESULT", 1, 1), new BindDefine("DESC", 1, 50), new BindDefine("ARRIVE_TIME", 1, 30), new BindDefine("CHANNELID", 1, 10), new BindDefine("COUNTRYCODE", 1, 50), new BindDefine("SOURCE", 1, 50), new BindDefine("SIGN", 1, 50),new BindDefine("SN", 1, 1000),new BindDefine("UID", 1, 11, "0") };

	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMM");
	
	private static final String insertSqlCode;
	static {
		// STATUS is fixed to 0 and CREATE_TIME comes from the database's sysdate(), which leaves
		// sixteen placeholders to match the sixteen bind definitions.
		insertSqlCode = "INSERT INTO INTER_ARRIVE(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, MESSAGEID, RESULT, STAT_DESC, ARRIVE_TIME,CHANNELID,COUNTRYCODE,STATUS,CREATE_TIME,SOURCE,SIGN,SN,UID) VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,0,sysdate(),?,?,?,?)";	
	}
	
	private static final String selectSqlCode = "select a.id,taskid,mdn,messageid,num,arrive_time,result,stat_desc,sp_id,channelid from INTER_ARRIVE a, (select id from SMS_ARRIVE where status=? and create_time>=str_to_date(?,'%Y-%m-%d') LIMIT 1000 ) b where a.id=b.id ";
	/**
	 * str_to_date with '%Y%m%d' expects an eight-digit day string, which the checkRepeat methods
	 * build from the task id.
	 */
	private static final String selectSqlCode2 = "select id from INTER_ARRIVE where taskid=? and mdn=? and num=? and create_time>=str_to_date(?,'%Y%m%d')";
	private static FastDateFormat fst = FastDateFormat.getInstance("yyyy-MM-dd");
	private static final String selectSqlCode4 = "select id from INTER_ARRIVE where taskid=? and mdn=? and create_time>=str_to_date(?,'%Y%m%d')";
	
	@Override
	public void init() throws SQLException {
		// The template holds no format specifier, so String.format returns it unchanged and the
		// yyyyMM text is not placed in the statement.
		this.insertSql = String.format(insertSqlCode, fdf.format(new Date()));
		this.defines = this_defines;
	}
	
	/**
	 * Returns true when no INTER_ARRIVE row matches TASKID, MDN and NUM from the task's day
	 * onward, and false when one does; because b starts true, a missing key or any exception
	 * during the lookup also yields true.
	 */
	public boolean checkRepeat(Map record) {
		@SuppressWarnings("deprecation")
		
		boolean b = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		
		try {
			String taskId = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String num = (String) record.get("NUM");
			if (taskId != null && mdn != null && num != null ) {
				// 任务ID前6位为yyMMdd
				String day = "20" + taskId.substring(0, 6);
				conn = DbUtil.getConnection();
				
				selectStatement = conn.prepareStatement(selectSqlCode2);
				// Long.valueOf throws NumberFormatException for a non-numeric task id, which the
				// catch turns into a true result.
				selectStatement.setLong(1, Long.valueOf(taskId));
				selectStatement.setString(2, mdn);
				selectStatement.setString(3, num);
				selectStatement.setString(4, day);
				ResultSet rs = selectStatement.executeQuery();
				
				if (rs.next()) {
					b = false; //只要存在，就返回false
				}else{
					b = true;
				}				
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(),e);
		} finally {
			try {
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e.getMessage(),e);
			}
		}
		
		return b;
	}
	
	/**
	 * Same check as checkRepeat but without NUM, so any stored row for this task and number,
	 * whatever its part number, counts as a repeat and gives false.
	 */
	public boolean checkRepeatUnknow(Map record) {
		boolean b = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		
		try {
			String taskId = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			if (taskId != null && mdn != null ) {
				String day = "20" + taskId.substring(0, 6);
				conn = DbUtil.getConnection();
				
				selectStatement = conn.prepareStatement(selectSqlCode4);
				selectStatement.setLong(1, Long.valueOf(taskId));
				selectStatement.setString(2, mdn);
				selectStatement.setString(3, day);
				ResultSet rs = selectStatement.executeQuery();
				
				if (rs.next()) {
					b = false;	//只要存在，就返回false					
				}else{
					b = true;
				}				
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(),e);
		} finally {
			try {
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e.getMessage(),e);
			}
		}
		
		return b;
	}
	
	/**
	 * Works like the Map overload on a MongoDB document; each value must be a String, otherwise
	 * the cast throws and the catch leaves the result true.
	 */
	public boolean checkRepeat(DBObject record) {
		@SuppressWarnings("deprecation")
		boolean b = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		
		try {
			String taskId = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String num = (String) record.get("NUM");
			if (taskId != null && mdn != null && num != null ) {
				String day = "20" + taskId.substring(0, 6);
				conn = DbUtil.getConnection();
				
				selectStatement = conn.prepareStatement(selectSqlCode2);
				selectStatement.setLong(1, Long.valueOf(taskId));
				selectStatement.setString(2, mdn);
				selectStatement.setString(3, num);
				selectStatement.setString(4, day);
				ResultSet rs = selectStatement.executeQuery();
				
				if (rs.next()) {
					b = false;	//只要存在，就返回false					
				}else{
					b = true;
				}				
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(),e);
		} finally {
			try {
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e.getMessage(),e);
			}
		}
		
		return b;
	}
	
	/**
	 * Returns false for null or empty input without touching the database, and true only when the
	 * delete removes at least one row.
	 */
	public static boolean deleteReportById(String ids) {
		
		if(ids == null || ids.equals("")){
			return false;
		}
		
		Connection conn = null;
		PreparedStatement selectStatement = null;
		
		boolean rs = false;
		try {						
				conn = DbUtil.getConnection();
				// 逗号分隔的ID逐个绑定为参数
				String[] idArray = ids.split(",");
				StringBuilder placeholders = new StringBuilder();
				for (int i = 0; i < idArray.length; i++) {
					placeholders.append(i == 0 ? "?" : ",?");
				}
				String deleteSqlCode = "delete from SMS_ARRIVE where id in (" +placeholders+")";
				selectStatement = conn.prepareStatement(deleteSqlCode);
				for (int i = 0; i < idArray.length; i++) {
					selectStatement.setString(i + 1, idArray[i].trim());
				}
				rs = selectStatement.executeUpdate() > 0;
								
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(),e);
		} finally {
			try {
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e.getMessage(),e);
			}
		}

		return rs;
		
	}
	
	/**
	 * Filters sms_submit on TID, SID, MDN and NUM and wraps the report fields in $set so that only
	 * those fields change on the matched document; true means only that the update call did not
	 * throw, not that a document matched.
	 */
	public boolean updateSubmit(String taskId,String spId, String mdn, 
			String num, String result ,String arriveTime,String channelid,String callmdn,String msgId,String desc){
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
		try{
		HlMongoDBManager.getInstance().update("sms_submit", setFields, whereFields, false, false);
		return true;
		}catch(Exception e){
			logger.error(e.getMessage(),e);
		}
		return false;
	}
}

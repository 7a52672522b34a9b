/*
 * Inserts rows into SMS_ARRIVE, looks up existing SMS_ARRIVE rows to detect repeats, deletes rows
 * by id, and updates matching documents in a MongoDB collection. init picks one of two insert
 * statements and its matching bind list from is_add_city, which is read once at class load. The
 * repeat checks and the delete each open their own connection from DbUtil and close the statement
 * and connection in finally. Exceptions are logged and turned into a default return value rather
 * than thrown.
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

public class SmsArriveCopyDAO extends BaseDAO{
	 /**
	  * Read once when the class loads and never reassigned here, so a changed setting takes effect
	  * only on reload; 0 selects the insert without CITY, and any other value selects the one with
	  * CITY.
	  */
	 private static Integer is_add_city=SystemMessage.getInteger("is_add_city",0);
    /**
     * Seventeen entries matching, in order, the seventeen ? in insertSqlCode1. The first thirteen
     * fill SP_ID through PROVINCE, with DESC filling STAT_DESC, and the last four fill SOURCE,
     * SIGN, SN and UID, which come after the literal STATUS 0 and the sysdate() CREATE_TIME.
     */
    private static final BindDefine[] this_defines1 = {
            new BindDefine("SPID", 1, 20),
            new BindDefine("TASKID", 1, 20),
            new BindDefine("MDN", 3, 20),
            new BindDefine("CALLMDN", 1, 21),
            new BindDefine("SIZES", 0, 4,"1"),
            new BindDefine("NUM", 0, 4,"0"),
            new BindDefine("MESSAGEID",1,50),
            new BindDefine("RESULT",1,1),
            new BindDefine("DESC",1,50),
            new BindDefine("ARRIVE_TIME", 1, 30),
            new BindDefine("CHANNELID", 1, 10),
            new BindDefine("OTYPE", 1, 2),
            new BindDefine("PROVINCE", 1, 10),
            new BindDefine("SOURCE", 1, 50),
            new BindDefine("SIGN", 1, 50),
            new BindDefine("SN", 1, 1000),
            new BindDefine("UID",1,11),
    };
    /**
     * Same as this_defines1 with CITY inserted before UID, matching the extra column in
     * insertSqlCode2; each array must change together with its statement.
     */
    private static final BindDefine[] this_defines2 = {
            new BindDefine("SPID", 1, 20),
            new BindDefine("TASKID", 1, 20),
            new BindDefine("MDN", 3, 20),
            new BindDefine("CALLMDN", 1, 21),
            new BindDefine("SIZES", 0, 4,"1"),
            new BindDefine("NUM", 0, 4,"0"),
            new BindDefine("MESSAGEID",1,50),
            new BindDefine("RESULT",1,1),
            new BindDefine("DESC",1,50),
            new BindDefine("ARRIVE_TIME", 1, 30),
            new BindDefine("CHANNELID", 1, 10),
            new BindDefine("OTYPE", 1, 2),
            new BindDefine("PROVINCE", 1, 10),
            new BindDefine("SOURCE", 1, 50),
            new BindDefine("SIGN", 1, 50),
            new BindDefine("SN", 1, 1000),
            new BindDefine("CITY", 1, 50),
            new BindDefine("UID",1,11),
    };
    private static FastDateFormat fdf= FastDateFormat.getInstance("yyyyMM");
	private static final String insertSqlCode1 = "INSERT INTO SMS_ARRIVE(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, MESSAGEID, RESULT, STAT_DESC, ARRIVE_TIME,CHANNELID,OTYPE,PROVINCE,STATUS,CREATE_TIME,SOURCE,SIGN,SN,UID) VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,0,sysdate(),?,?,?,?)";
	private static final String insertSqlCode2 = "INSERT INTO SMS_ARRIVE(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, MESSAGEID, RESULT, STAT_DESC, ARRIVE_TIME,CHANNELID,OTYPE,PROVINCE,STATUS,CREATE_TIME,SOURCE,SIGN,SN,CITY,UID) VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,0,sysdate(),?,?,?,?,?)";
	/**
	 * Repeat lookup keyed on taskid, mdn and num, limited to rows created on or after the day
	 * derived from the task id; selectSqlCode4 is the same query without num.
	 */
	private static final String selectSqlCode2 = "select id from SMS_ARRIVE where taskid=? and mdn=? and num=? and create_time>=str_to_date(?,'%Y%m%d')";
	private static final String selectSqlCode4 = "select id from SMS_ARRIVE where taskid=? and mdn=? and create_time>=str_to_date(?,'%Y%m%d')";
    /**
     * The branch keeps each statement paired with its own bind list.
     */
    @Override
    public void init() throws SQLException {
        if (is_add_city==0) {
            insertSql =
                    String.format(insertSqlCode1,fdf.format(new Date()));
            defines = this_defines1;
        }else{
            insertSql =
                    String.format(insertSqlCode2,fdf.format(new Date()));
            defines = this_defines2;
        }
    }

    /**
     * Returns false only when a matching row exists. It returns true when none is found, when
     * TASKID, MDN or NUM is missing, or when any exception occurs, such as a TASKID shorter than
     * six characters or one that is not a number. Example: TASKID 230415000123 gives day 20230415,
     * so only rows created from that date on are searched.
     */
    public boolean checkRepeat(Map record){
    	boolean b=true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			//根据请求的id去数据库查询数据
			String taskId = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String num = (String) record.get("NUM");
			if (taskId != null && mdn != null && num != null) {
				String day = "20" + taskId.substring(0, 6);
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(
						selectSqlCode2);
				selectStatement.setLong(1, Long.valueOf(taskId));
				selectStatement.setString(2, mdn);
				selectStatement.setString(3, num);
				selectStatement.setString(4, day);
				ResultSet rs = selectStatement.executeQuery();
				if (rs.next()) {
						b=false;
				} else {
					b= true;
				}
			}
		} catch (Exception e) {
			// Because errors are swallowed, a failed lookup is reported as not a repeat.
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
	 * Same flow as checkRepeat but ignores NUM: any row for the taskid and mdn since the derived
	 * day counts as a repeat, and only TASKID and MDN need to be present.
	 */
	public boolean checkRepeatUnknow(Map record){
		boolean b=true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			//根据请求的id去数据库查询数据
			String taskId = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			if (taskId != null && mdn != null) {
				String day = "20" + taskId.substring(0, 6);
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(
						selectSqlCode4);
				selectStatement.setLong(1, Long.valueOf(taskId));
				selectStatement.setString(2, mdn);
				selectStatement.setString(3, day);
				ResultSet rs = selectStatement.executeQuery();
				if (rs.next()) {
					b=false;
				} else {
					b= true;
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
     * Same query and return rules as the Map version, reading the keys from a MongoDB document
     * instead.
     */
    public boolean checkRepeat(DBObject record){
		boolean b=true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			//根据请求的id去数据库查询数据
			String taskId = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String num = (String) record.get("NUM");
			if (taskId != null && mdn != null && num != null) {
				String day = "20" + taskId.substring(0, 6);
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(
						selectSqlCode2);
				selectStatement.setLong(1, Long.valueOf(taskId));
				selectStatement.setString(2, mdn);
				selectStatement.setString(3, num);
				selectStatement.setString(4, day);
				ResultSet rs = selectStatement.executeQuery();
				if (rs.next()) {
					b=false;
				} else {
					b= true;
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
	 * Deletes SMS_ARRIVE rows whose id is in a comma-separated list. A null or empty string
	 * returns false without opening a connection, and any exception is logged and returns false.
	 * Otherwise the result is whatever PreparedStatement.execute reports, not a count of deleted
	 * rows.
	 */
	public static boolean deleteReportById(String ids){
		if(ids!=null&&!ids.equals("")) {
			Connection conn = null;
			PreparedStatement selectStatement = null;
			String deleteSqlCode;
			try {
				conn = DbUtil.getConnection();
				// one bound placeholder per comma-separated id
				String[] idList = ids.split(",");
				StringBuilder placeholders = new StringBuilder();
				for (int i = 0; i < idList.length; i++) {
					if (i > 0) {
						placeholders.append(',');
					}
					placeholders.append('?');
				}
				deleteSqlCode = "delete from SMS_ARRIVE where id in ("+placeholders+")";
				selectStatement=conn.prepareStatement(deleteSqlCode);
				for (int i = 0; i < idList.length; i++) {
					selectStatement.setString(i + 1, idList[i].trim());
				}
				boolean rs = selectStatement.execute();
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
	 * Uses $set to write R_RESULT, ATIME, CID, CMDN, MID and DESCP on sms_submit documents matched
	 * by TID, SID, MDN and NUM, so other fields in those documents stay as they are. Returns true
	 * whenever the update call returns without throwing, and false after logging an exception.
	 */
	public boolean updateSubmit(String taskId,String spId,String mdn,String num,String result,String arriveTime,String channelid,String callmdn,String msgId,String desc){
		DBObject whereFields=new BasicDBObject();
		whereFields.put("TID",taskId);
		whereFields.put("SID",spId);
		whereFields.put("MDN",mdn);
		whereFields.put("NUM",num);
		DBObject setFields=new BasicDBObject();
		DBObject object=new BasicDBObject();
		object.put("R_RESULT",result);
		object.put("ATIME",arriveTime);
		object.put("CID",channelid);
		object.put("CMDN",callmdn);
		object.put("MID",msgId);
		object.put("DESCP",desc);
		setFields.put("$set", object);
		try {
			HlMongoDBManager.getInstance().update("sms_submit",setFields,whereFields,false,false);
			return true;
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			return false;
		}
	}

}

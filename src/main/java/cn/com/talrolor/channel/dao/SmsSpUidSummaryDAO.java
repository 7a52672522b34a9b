/*
 * Keeps one row per day, SPID and UID in SMS_SP_USER_SUMMARY, holding message counters, and reads
 * and writes it over JDBC. checkRepeat runs a select on day, SPID and UID, insert writes a new row
 * with the record's non-empty counters, and update adds those counters onto the stored row. Each
 * method reads String values from a Map, opens its own DbUtil connection and closes it in finally.
 * A STAT_TIME that starts with "1" is prefixed with "20" before str_to_date parses it as %Y%m%d.
 * UID takes part in each statement but is never checked for null, unlike STAT_TIME and SPID.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmsSpUidSummaryDAO extends BaseDAO {
	protected static Log logger = LogFactory.getLog(SmsSpUidSummaryDAO.class);
	
	/**
	 * Column definitions for this DAO's record fields, UID included; init places them in the
	 * inherited defines field.
	 */
	private static final BindDefine[] bindDefines = new BindDefine[]{
		new BindDefine("STAT_TIME", 1, 20),
		new BindDefine("SPID", 5, 10),
		new BindDefine("TOTAL", 5, 10),
		new BindDefine("SUCC", 5, 10),
		new BindDefine("FAIL", 5, 10),
		new BindDefine("ALLNUMBER", 5, 10),
		new BindDefine("ARRIVE_SUCC", 5, 10),
		new BindDefine("ARRIVE_FAIL", 5, 10),
		new BindDefine("UID", 5, 10)
	};

	private static final String selectSqlCode = "select SPID from SMS_SP_USER_SUMMARY where STAT_TIME=str_to_date(?,'%Y%m%d') and SPID=? and UID =?";
	@Override
	public void init() throws SQLException {
		defines = bindDefines;
	}

	/**
	 * Returns false when a row for this day, SPID and UID exists or the query fails, true
	 * otherwise; also true when STAT_TIME or SPID is missing. UID is not part of the guard.
	 */
	public boolean checkRepeat(Map record) {
		boolean result = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String stat_time = (String)record.get("STAT_TIME");
			// "140305" becomes "20140305" so the four-digit %Y in the query matches; dates already
			// starting with "2" are left alone.
			if(stat_time != null && stat_time.startsWith("1")){
				stat_time = "20"+stat_time;
			}
			String spid = (String)record.get("SPID");
			String uid = (String)record.get("UID");
			if(!(stat_time == null) && !(spid == null)){
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(selectSqlCode);
				selectStatement.setString(1, stat_time);
				selectStatement.setString(2, spid);
				// A null UID is bound as SQL NULL, and UID = NULL never matches a row, so the
				// result then stays true.
				selectStatement.setString(3, uid);
				ResultSet rs = selectStatement.executeQuery();
				while (rs.next()) {
					result = false;
				}
			}
	
		} catch(Exception e) {
			// A failed lookup returns false too, the same answer as a found row.
			result = false;
			e.printStackTrace();
			logger.error(e);
		} finally  {
			try {
				if(selectStatement != null) selectStatement.close();
				if(conn != null) conn.close();
			} catch (SQLException e){
				e.printStackTrace();
				logger.error(e);
			}
		}
		return result;
	}
	
	/**
	 * Returns false only when an exception was caught; a record without STAT_TIME or SPID returns
	 * true with nothing written.
	 */
	public boolean insert(Map record) {
		boolean result = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {

			String stat_time = (String)record.get("STAT_TIME");
			String spid = (String)record.get("SPID");
			String total = (String)record.get("TOTAL");
			String allnumber = (String)record.get("ALLNUMBER");
			String succ = (String)record.get("SUCC");
			String fail = (String)record.get("FAIL");
			String arrive_succ = (String)record.get("ARRIVE_SUCC");
			String arrive_fail = (String)record.get("ARRIVE_FAIL");
			String uid = (String)record.get("UID");
			
			if(!(stat_time == null) && !(spid == null)){
				conn = DbUtil.getConnection();
				StringBuffer sb = new StringBuffer();
				// UID is always the third column, even when the record has none, and its
				// placeholder is always third in the values list.
				sb.append("INSERT INTO SMS_SP_USER_SUMMARY(STAT_TIME, SPID,UID");
				// Each of these column checks must match a placeholder check below in the same
				// order, or values land in the wrong columns.
				if(total != null && !"".equals(total)) sb.append(",TOTAL");
				if(allnumber != null && !"".equals(allnumber)) sb.append(",ALLNUMBER");
				if(succ != null && !"".equals(succ)) sb.append(",SUCC");
				if(fail != null && !"".equals(fail)) sb.append(",FAIL");
				if(arrive_succ != null && !"".equals(arrive_succ)) sb.append(",ARRIVE_SUCC");
				if(arrive_fail != null && !"".equals(arrive_fail)) sb.append(",ARRIVE_FAIL");
				sb.append(") values(");
				if(stat_time != null && stat_time.startsWith("1")){
					stat_time = "20"+stat_time;
				}
				// values bound in placeholder order
				List<String> params = new ArrayList<String>();
				// For TOTAL "5" alone, the SQL becomes INSERT INTO SMS_SP_USER_SUMMARY(STAT_TIME,
				// SPID,UID,TOTAL) values(str_to_date(?,'%Y%m%d'),?,?,?) with params [date, spid,
				// uid, "5"].
				sb.append("str_to_date(?,'%Y%m%d')");
				params.add(stat_time);
				sb.append(",?");
				params.add(spid);
				sb.append(",?");
				params.add(uid);
				if(total != null && !"".equals(total)) { sb.append(",?"); params.add(total); }
				if(allnumber != null && !"".equals(allnumber)) { sb.append(",?"); params.add(allnumber); }
				if(succ != null && !"".equals(succ)) { sb.append(",?"); params.add(succ); }
				if(fail != null && !"".equals(fail)) { sb.append(",?"); params.add(fail); }
				if(arrive_succ != null && !"".equals(arrive_succ)) { sb.append(",?"); params.add(arrive_succ); }
				if(arrive_fail != null && !"".equals(arrive_fail)) { sb.append(",?"); params.add(arrive_fail); }
				sb.append(")");
				
				String insertSqlCode = sb.toString();
				selectStatement = conn.prepareStatement(insertSqlCode);
				// JDBC placeholder positions start at 1, so params index i goes to position i + 1.
				for(int i = 0; i < params.size(); i++) selectStatement.setString(i + 1, params.get(i));
				selectStatement.execute();
				result = true ;
			}
			
			
		} catch(Exception e) {
			result = false ;
			e.printStackTrace();
			logger.error(e);
		} finally  {
			try {
				if(selectStatement != null) selectStatement.close();
				if(conn != null) conn.close();
			} catch (SQLException e){
				e.printStackTrace();
				logger.error(e);
			}
		}
		return result;
		
	}
	
	/**
	 * Increments the counters of the row matching day, SPID and UID by the record's values;
	 * returns true also when STAT_TIME or SPID is missing and nothing runs.
	 */
	public boolean update(Map record) {
		boolean result = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {

			String stat_time = (String)record.get("STAT_TIME");
			String spid = (String)record.get("SPID");
			String total = (String)record.get("TOTAL");
			String allnumber = (String)record.get("ALLNUMBER");
			String succ = (String)record.get("SUCC");
			String fail = (String)record.get("FAIL");
			String arrive_succ = (String)record.get("ARRIVE_SUCC");
			String arrive_fail = (String)record.get("ARRIVE_FAIL");
			String uid = (String)record.get("UID");
			
			if(!(stat_time == null) && !(spid == null)){
				conn = DbUtil.getConnection();
				StringBuffer sb = new StringBuffer();
				// values bound in placeholder order
				List<String> params = new ArrayList<String>();
				// Setting SPID to itself keeps the SET list valid when no counter is present and
				// lets each counter clause begin with a comma.
				sb.append("UPDATE SMS_SP_USER_SUMMARY set SPID=?");
				params.add(spid);
				// COALESCE turns a stored NULL into 0 before adding, so NULL plus "5" gives 5.
				if(total != null && !"".equals(total)) { sb.append(",TOTAL=COALESCE(TOTAL,0)+?"); params.add(total); }
				if(allnumber != null && !"".equals(allnumber)) { sb.append(",ALLNUMBER=COALESCE(ALLNUMBER,0)+?"); params.add(allnumber); }
				if(succ != null && !"".equals(succ)) { sb.append(",SUCC=COALESCE(SUCC,0)+?"); params.add(succ); }
				if(fail != null && !"".equals(fail)) { sb.append(",FAIL=COALESCE(FAIL,0)+?"); params.add(fail); }
				if(arrive_succ != null && !"".equals(arrive_succ)) { sb.append(",ARRIVE_SUCC=COALESCE(ARRIVE_SUCC,0)+?"); params.add(arrive_succ); }
				if(arrive_fail != null && !"".equals(arrive_fail)) { sb.append(",ARRIVE_FAIL=COALESCE(ARRIVE_FAIL,0)+?"); params.add(arrive_fail); }
				sb.append(" where SPID=?");
				params.add(spid);
				// If UID is null, UID = NULL matches nothing and the update changes no rows, while
				// the method still returns true.
				sb.append(" and UID=?");
				params.add(uid);
				sb.append(" and STAT_TIME=");
				if(stat_time != null && stat_time.startsWith("1")){
					stat_time = "20"+stat_time;
				}
				sb.append("str_to_date(?,'%Y%m%d')");
				// Final params order is spid, counters, spid, uid, date, the same order as the
				// placeholders in the SQL.
				params.add(stat_time);
				
				String updateSqlCode = sb.toString();
				selectStatement = conn.prepareStatement(updateSqlCode);
				for(int i = 0; i < params.size(); i++) selectStatement.setString(i + 1, params.get(i));
				selectStatement.execute();
				result = true ;
			}
			
			
		}catch(Exception e) {
			result = false;
			e.printStackTrace();
			logger.error(e);
		}finally  {
			try {
				if(selectStatement != null) selectStatement.close();
				if(conn != null) conn.close();
			} catch (SQLException e){
				e.printStackTrace();
				logger.error(e);
			}
		}
		return result;
		
	}
	
}

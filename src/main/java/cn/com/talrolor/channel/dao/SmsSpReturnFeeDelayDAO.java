/*
 * Keeps one row per SP, billing mode and return date (yyyyMMdd) in sms_sp_return_fee, tracking a
 * count and a money amount. checkRepeat tests whether such a row exists, update adds amounts onto
 * an existing row, and inserts go through the SQL and bind defines that init hands to BaseDAO.
 * getReturnFeeList reads rows still at status 0 dated before today, and updateStatus moves one of
 * them to status 1. Each method opens its own DbUtil connection and closes it in finally, logging
 * failures and reporting them through its return value instead of throwing.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmsSpReturnFeeDelayDAO extends BaseDAO{

	protected static Log logger = LogFactory.getLog(SmsSpReturnFeeDelayDAO.class);
	static private FastDateFormat dateFormat = org.apache.commons.lang.time.FastDateFormat.getInstance("yyyyMMdd");
	private static final BindDefine[] BIND_DEFINES = {
		new BindDefine("SP_ID",	5,	10),
		new BindDefine("ALLNUMBER", 5, 10),
		new BindDefine("MONEY", 5, 10),
		new BindDefine("RETURNTIME", 1,20),
		new BindDefine("BILLING_MODE", 5, 10)
	};
	
	/**
	 * Placeholders bind in the order return date, billing mode, SP id; the date string is parsed
	 * with the %Y%m%d pattern.
	 */
	private static final String selectSqlCode = "select SP_ID from sms_sp_return_fee where RETURNTIME=str_to_date(?,'%Y%m%d') and BILLING_MODE=? and SP_ID=?";
	/**
	 * Matches only rows dated strictly before the given day that are still at status 0, oldest
	 * first. The date is formatted back to yyyyMMdd so callers get the same text form they supply.
	 */
	private static final String selectSqlCode1 = "select sp_id,allnumber,money,DATE_FORMAT(returntime,'%Y%m%d') returntime,billing_mode,id from sms_sp_return_fee where RETURNTIME<str_to_date(?,'%Y%m%d') and status=0 order by RETURNTIME ";
	/**
	 * New rows start at STATUS 0, so getReturnFeeList returns them once their date has passed.
	 */
	private static final String insertSqlCode = "INSERT INTO sms_sp_return_fee(SP_ID, ALLNUMBER, MONEY,RETURNTIME,BILLING_MODE,STATUS,CREATETIME ) VALUES(?,?,?,?,?,0,sysdate())";

	@Override
	public void init() throws SQLException {		
		// Must run before any insert through BaseDAO. The five BIND_DEFINES name the columns in
		// the same order as the first five insert placeholders.
		insertSql = insertSqlCode;
		defines = BIND_DEFINES;
	}


	/**
	 * Returns false when a row already exists for this RETURNTIME (yyyyMMdd), BILLING_MODE and
	 * SP_ID. Returns true when none exists or when any key is null, and false on an exception.
	 */
	public boolean checkRepeat(Map record){
		boolean result=true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try{
			String returntime = (String)record.get("RETURNTIME");
			String billing_mode=(String)record.get("BILLING_MODE");
			String spid = (String)record.get("SP_ID");
			if(returntime != null &&
				billing_mode != null &&spid != null){
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(selectSqlCode);
				selectStatement.setString(1, returntime);
				selectStatement.setString(2, billing_mode);
				selectStatement.setString(3, spid);
				ResultSet rs = selectStatement.executeQuery();
				// A single matching row is enough to report a repeat.
				while(rs.next()) {
					result=false;
				}
			}
		}catch(Exception e){
			result=false;
			e.printStackTrace();
			logger.error(e);
		}finally{
			try{
				if(selectStatement != null) selectStatement.close();
				if(conn != null) conn.close();	
			}catch (SQLException e1){
				e1.printStackTrace();
				logger.error(e1);
			}
		}
		return result;
	}

	public List<Map<String, String>> getReturnFeeList(){
		Connection conn = null;
		PreparedStatement selectStatement = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try{
			// Passing today's date makes the strict less-than in the query exclude today's rows.
			String returntime = dateFormat.format(new Date());
			if(returntime != null){
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(selectSqlCode1);
				selectStatement.setString(1, returntime);
				ResultSet rs = selectStatement.executeQuery();
				while(rs.next()) {
					Map<String, String> map = new HashMap<String, String>();
					// Keys here are lower case, unlike the upper-case keys that checkRepeat and
					// update read.
					map.put("sp_id", rs.getString(1));
					map.put("allnumber", rs.getString(2));
					map.put("money", rs.getString(3));
					map.put("returntime", rs.getString(4));
					map.put("billing_mode", rs.getString(5));
					map.put("id", rs.getString(6));
					list.add(map);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.error(e);
		}finally{
			try{
				if(selectStatement != null) selectStatement.close();
				if(conn != null) conn.close();
			}catch (SQLException e1) {
				e1.printStackTrace();
				logger.error(e1);
			}
		}
		return list;
		
	}
	
	
	public boolean update(Map record) {
		boolean result=true;
		Connection conn = null;
		PreparedStatement selectStatement = null;		
		try{
			String returntime = (String)record.get("RETURNTIME");
			String spid = (String)record.get("SP_ID");
			String allnumber = (String)record.get("ALLNUMBER");
			String billing_mode=(String)record.get("BILLING_MODE");
			String money = (String)record.get("MONEY");
			// Only the return date and SP id are checked. If either is null, no statement runs and
			// true is returned.
			if(returntime != null && spid != null){
				conn = DbUtil.getConnection();
				StringBuffer sb=new StringBuffer();
				// An empty string counts as absent, so that column is left out of the SET clause.
				boolean hasAllnumber = allnumber!=null&&!"".equals(allnumber);
				boolean hasMoney = money!=null&&!"".equals(money);
				// Setting SP_ID to the value it is matched on keeps the SET clause non-empty even
				// when neither increment is present.
				sb.append("UPDATE sms_sp_return_fee set SP_ID=?");
				if(hasAllnumber){
				// COALESCE lets the increment work on a column that is still null, treating it as
				// 0.
				sb.append(",ALLNUMBER=COALESCE(ALLNUMBER,0)+?");
				}
				if(hasMoney){
				sb.append(",MONEY=COALESCE(MONEY,0)+?");
				}
				sb.append(" where SP_ID=?");
				sb.append(" and BILLING_MODE=?");
				sb.append(" and RETURNTIME=");
				sb.append("str_to_date(?,'%Y%m%d')");
				String updateSqlCode=sb.toString();
				selectStatement = conn.prepareStatement(updateSqlCode);
				// Placeholder numbers shift with the optional columns. With both present, SP id
				// takes 1, count 2, money 3, SP id 4, billing mode 5 and date 6. With only money,
				// money takes 2 and the date ends at 5.
				int index = 1;
				selectStatement.setString(index++, spid);
				if(hasAllnumber) selectStatement.setString(index++, allnumber);
				if(hasMoney) selectStatement.setString(index++, money);
				selectStatement.setString(index++, spid);
				selectStatement.setString(index++, billing_mode);
				selectStatement.setString(index, returntime);
				selectStatement.execute();
				// Returns true whether or not any row matched the key.
				result=true;
			}
		}catch(Exception e){
			result=false;
			e.printStackTrace();
			logger.error(e);
		}finally{
			try{		
				if(selectStatement != null) selectStatement.close();
				if(conn != null) conn.close();
			}catch (SQLException e1) {
				e1.printStackTrace();
				logger.error(e1);
			}
		}
		return result;
	}
	
	
	/**
	 * Setting status to 1 and stamping realtime drops the row from later getReturnFeeList results.
	 * A null id runs nothing and returns true.
	 */
	public boolean updateStatus(String id) {
		boolean result=true;
		Connection conn = null;
		PreparedStatement selectStatement = null;		
		try{
			if(id != null){
				conn = DbUtil.getConnection();
				StringBuffer sb=new StringBuffer();
				sb.append("UPDATE sms_sp_return_fee set status=1,realtime=sysdate() where id=?");
				String updateSqlCode=sb.toString();
				selectStatement = conn.prepareStatement(updateSqlCode);
				selectStatement.setString(1, id);
				selectStatement.executeUpdate();
				
				result=true;
			}
		}catch(Exception e){
			result=false;
			e.printStackTrace();
			logger.error(e);
		}finally{
			try{		
				if(selectStatement != null) selectStatement.close();
				if(conn != null) conn.close();
			}catch (SQLException e1) {
				e1.printStackTrace();
				logger.error(e1);
			}
		}
		return result;
	}
	

}

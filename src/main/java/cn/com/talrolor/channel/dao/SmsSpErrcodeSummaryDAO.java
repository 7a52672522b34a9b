/*
 * Records error-code counts per day, SP, channel and sign in SMS_ERRCODE_SUMMARY. checkRepeat
 * tells whether a row for a record's key already exists, insert adds a new row and update adds
 * ALLNUMBER to an existing one, so a caller picks insert or update from checkRepeat's answer. Each
 * method reads string values from the record map and turns a STAT_TIME starting with '1' into a
 * full year by prefixing '20'. Each also opens and closes its own DbUtil connection. init only
 * sets the bind definitions; no insert SQL is assigned here.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmsSpErrcodeSummaryDAO extends BaseDAO
{
	protected static Log logger = LogFactory.getLog(SmsSpErrcodeSummaryDAO.class);
	
	/**
	 * Same column order as the five key values and ALLNUMBER used in insert.
	 */
	private static final BindDefine[] bindDefines = new BindDefine[] {
		new BindDefine("STAT_TIME", 1,20),
		new BindDefine("SPID", 5,10),
		new BindDefine("ERRCODE", 1,3000),
		new BindDefine("CHANNELID", 5,10),
		new BindDefine("SIGN", 1,3000),
		new BindDefine("ALLNUMBER", 5,10),
	};
	
	//查询是否有该表的该用户统计信息
	private static final String selectSqlCode = "select SPID from SMS_ERRCODE_SUMMARY where "
		+ "STAT_TIME=str_to_date(?,'%Y%m%d') and SPID=? and ERRCODE =? and SIGN=? and CHANNELID =?";	
	
	
	
	@Override
	public void init()throws SQLException
	{
		this.defines = bindDefines;
	}
	
	/**
	 * 检查是否有该错误码统计记录的是否重复
	 * @param record
	 * @return
	 */
	public boolean checkRepeat(Map record)
	{
		// true means no matching row was found. It also stays true when STAT_TIME or SPID is
		// missing or the query fails, so a failure reads as "not a repeat".
		boolean result=true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String stat_time = (String) record.get("STAT_TIME"); 
			// A six-digit value starting with 1 gains a '20' prefix and becomes eight digits, the
			// form str_to_date expects for '%Y%m%d'.
			if(stat_time!=null&&stat_time.startsWith("1")){
				stat_time = "20"+ stat_time;
			}
			String spid = (String) record.get("SPID"); 
			String errcode = (String) record.get("ERRCODE"); 
			String sign = (String) record.get("SIGN"); 
			String channelid = (String) record.get("CHANNELID"); 
			if(stat_time!=null&&spid!=null)
			{
					conn = DbUtil.getConnection(); //连接到数据库
					selectStatement = conn.prepareStatement(selectSqlCode);
					selectStatement.setString(1, stat_time);
					selectStatement.setString(2, spid);
					selectStatement.setString(3, errcode);
					selectStatement.setString(4, sign);
					selectStatement.setString(5, channelid);
					ResultSet rs = selectStatement.executeQuery();
					// One returned row or several mark the key as already present.
					while(rs.next()){
						result = false;
					}
			}
		}
		catch (Exception e) {
				e.printStackTrace();
				logger.error(e);
		}
		finally{
				try {
					if(selectStatement != null)
						selectStatement.close();
					if(conn != null)
						conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
					logger.error(e);
				}
		}
		return result;
	}

	/**
	 * 插入单条错误码统计记录
	 * @param record
	 * @return
	 */
	public boolean insert(Map record)
	{
		// Stays true when STAT_TIME or SPID is null and nothing is written; only an exception
		// turns it false.
		boolean result = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try 
		{
			String stat_time = (String) record.get("STAT_TIME"); 
			String spid = (String) record.get("SPID"); 
			
			String allnumber = (String) record.get("ALLNUMBER");
			String errcode = (String) record.get("ERRCODE"); 
			String channelid = (String) record.get("CHANNELID"); 
			String sign = (String) record.get("SIGN");
			if(stat_time!=null&&spid!=null)
			{
				conn = DbUtil.getConnection(); //连接到数据库
				StringBuffer sb = new StringBuffer();
				sb.append("INSERT INTO SMS_ERRCODE_SUMMARY(STAT_TIME, SPID,ERRCODE,CHANNELID,SIGN");
				// ALLNUMBER is left out of both the column list and the values when it is null or
				// empty. The placeholder count is then five or six, and it must match the
				// setString calls below.
				if(allnumber!=null&&!"".equals(allnumber)){
					sb.append(",ALLNUMBER");
				}
				sb.append(") values(");
				if(stat_time!=null&&stat_time.startsWith("1")){
					stat_time = "20"+ stat_time;
				}
				sb.append("str_to_date(?,'%Y%m%d')");
				sb.append(",?");
				sb.append(",?");
				sb.append(",?");
				sb.append(",?");
				if(allnumber!=null&&!"".equals(allnumber)){
					sb.append(",?");
				}
				sb.append(")");
				String insertSqlCode = sb.toString();
				selectStatement = conn.prepareStatement(insertSqlCode);
				selectStatement.setString(1, stat_time);
				selectStatement.setString(2, spid);
				selectStatement.setString(3, errcode);
				selectStatement.setString(4, channelid);
				selectStatement.setString(5, sign);
				if(allnumber!=null&&!"".equals(allnumber)){
					selectStatement.setString(6, allnumber);
				}
				selectStatement.execute();
				result = true;
			}
		}
		catch (Exception e) {
				result = false;
				e.printStackTrace();
				logger.error(e);
		}
		finally{
				try {
					if(selectStatement != null)
						selectStatement.close();
					if(conn != null)
						conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
					logger.error(e);
				}
		}
		return result;
	}

	
	/**
	 * 更新单条错误码统计记录
	 * @param record
	 * @return
	 */
	public boolean update(Map record)
	{
		// Same result rule as insert: true when skipped or executed, false only on an exception.
		boolean result = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try 
		{
			String stat_time = (String) record.get("STAT_TIME"); 
			String spid = (String) record.get("SPID"); 
			
			String allnumber = (String) record.get("ALLNUMBER");
			String errcode = (String) record.get("ERRCODE"); 
			String channelid = (String) record.get("CHANNELID"); 
			String sign = (String) record.get("SIGN");
			if(stat_time!=null&&spid!=null)
			{
				conn = DbUtil.getConnection(); //连接到数据库
				StringBuffer sb = new StringBuffer();
				// Setting SPID to its own value keeps the SET clause non-empty when ALLNUMBER is
				// absent; the matched row is then left unchanged.
				sb.append("UPDATE SMS_ERRCODE_SUMMARY set SPID=?");
				boolean hasAllnumber = allnumber!=null&&!"".equals(allnumber);
				if(hasAllnumber){
					sb.append(",ALLNUMBER=COALESCE(ALLNUMBER,0)+?");
				}
				sb.append(" where SPID =?");
				sb.append(" and CHANNELID =?");
				sb.append(" and SIGN =?");
				sb.append(" and ERRCODE =?");
				sb.append(" and STAT_TIME=");
				if(stat_time != null && stat_time.startsWith("1")){
					stat_time = "20" + stat_time;
				}
				sb.append("str_to_date(?,'%Y%m%d')");
				String updateSqlCode = sb.toString();
				selectStatement = conn.prepareStatement(updateSqlCode);
				// idx tracks the optional placeholder. With ALLNUMBER the values go 1 spid, 2
				// allnumber, 3 spid, 4 channelid, 5 sign, 6 errcode, 7 stat_time. Without it,
				// everything after the first spid shifts down by one and stat_time lands on 6.
				int idx = 1;
				selectStatement.setString(idx++, spid);
				if(hasAllnumber){
					selectStatement.setString(idx++, allnumber);
				}
				selectStatement.setString(idx++, spid);
				selectStatement.setString(idx++, channelid);
				selectStatement.setString(idx++, sign);
				selectStatement.setString(idx++, errcode);
				selectStatement.setString(idx, stat_time);
				selectStatement.execute();
				result = true;
			}
		}
		catch (Exception e) {
			result = false;
			e.printStackTrace();
			logger.error(e);
		}
		finally{
				try {
					if(selectStatement != null)
						selectStatement.close();
					if(conn != null)
						conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
					logger.error(e);
				}
		}
		return result;
	}
}

/*
 * Reads and writes per-SP, per-billing-mode return fee totals for one day in sms_sp_return_fee.
 * init hands the static INSERT and its bind definitions to the inherited fields. checkRepeat finds
 * the id of an active row for a record's RETURNTIME, BILLING_MODE and SP_ID, and update adds
 * ALLNUMBER and MONEY to the row with a given id, so a nonzero checkRepeat result is what update
 * takes. Each method opens and closes its own DbUtil connection.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmsSpReturnFeeDAO extends BaseDAO{
	protected static Log logger = LogFactory.getLog(SmsSpReturnFeeDAO.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMdd");
	
	/**
	 * Order follows the five placeholders of insertSqlCode; STATUS and CREATETIME are filled in by
	 * the SQL itself.
	 */
	private static final BindDefine[] bindDefines = new BindDefine[] {
		new BindDefine("SP_ID", 5,10),
		new BindDefine("ALLNUMBER", 5,10),
		new BindDefine("MONEY", 5,10),
		new BindDefine("RETURNTIME", 1,20),
		new BindDefine("BILLING_MODE", 5,10),
	};

	//查询是否有统计记录
	private static final String selectSqlCode = "select id from sms_sp_return_fee where RETURNTIME=str_to_date(?,'%Y%m%d') and status=1 and BILLING_MODE=? and SP_ID=?";	
	
	private static final String insertSqlCode ="INSERT INTO sms_sp_return_fee(SP_ID, ALLNUMBER, MONEY,RETURNTIME,BILLING_MODE,STATUS,CREATETIME ) "
			+ "VALUES(?,?,?,?,?,1,sysdate())";
	
	@Override
	public void init()throws SQLException {
		//初始化insert sql code
		//初始化define,必须按照字段顺贯性
		this.insertSql = SmsSpReturnFeeDAO.insertSqlCode;
		this.defines = bindDefines;
	}
	/**
	 * 检查是否重复复
	 * @param record
	 * @return
	 */
	public int checkRepeat(Map record)
	{
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String returntime = (String) record.get("RETURNTIME"); 
			String billing_mode = (String) record.get("BILLING_MODE"); 
			String spid = (String) record.get("SP_ID"); 
			// Returns the id of the first matching row with status 1. It returns 0 when none
			// matches, when any of the three keys is null, or when the query throws. Returning
			// from inside the loop still runs the finally block.
			if(returntime!=null&&billing_mode!=null&&spid!=null)
			{
					conn = DbUtil.getConnection(); //连接到数据库
					selectStatement = conn.prepareStatement(selectSqlCode);
					// Unlike the error-code DAO, RETURNTIME is passed as given, with no '20'
					// prefix.
					selectStatement.setString(1, returntime);
					selectStatement.setString(2, billing_mode);
					selectStatement.setString(3, spid);
					ResultSet rs = selectStatement.executeQuery();
					while(rs.next()){
						return rs.getInt(1);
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
		return 0;
	}
	
	public boolean update(Map record,int id)
	{
		// true when RETURNTIME or SP_ID is null and nothing runs, or after execute; false only on
		// an exception.
		boolean result = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try 
		{
			String returntime = (String) record.get("RETURNTIME"); 
			String spid = (String) record.get("SP_ID"); 
			
			String allnumber = (String) record.get("ALLNUMBER");
			String money = (String) record.get("MONEY"); 
			if(returntime!=null&&spid!=null)
			{
				conn = DbUtil.getConnection(); //连接到数据库
				StringBuffer sb = new StringBuffer();
				// SP_ID=? keeps the SET clause valid when neither ALLNUMBER nor MONEY is present.
				sb.append("UPDATE sms_sp_return_fee set SP_ID=?");
				boolean hasAllnumber = allnumber!=null&&!"".equals(allnumber);
				boolean hasMoney = money!=null&&!"".equals(money);
				if(hasAllnumber){
					sb.append(",ALLNUMBER=COALESCE(ALLNUMBER,0)+?");
				}
				if(hasMoney){
					sb.append(",MONEY=COALESCE(MONEY,0)+?");
				}
				// id is an int, appended as text rather than bound.
				sb.append(" where id=" + id);
				String updateSqlCode = sb.toString();
				selectStatement = conn.prepareStatement(updateSqlCode);
				// Placeholders follow the optional columns. With both values set, 1 is spid, 2
				// allnumber and 3 money; with only MONEY, money takes 2.
				int idx = 1;
				selectStatement.setString(idx++, spid);
				if(hasAllnumber){
					selectStatement.setString(idx++, allnumber);
				}
				if(hasMoney){
					selectStatement.setString(idx, money);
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
}

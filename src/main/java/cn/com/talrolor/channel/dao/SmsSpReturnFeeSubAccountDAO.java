/*
 * Stores per-account refund records in sms_sp_return_fee_sub_account and adjusts account balances
 * in sms_sp_user_info. Inserts go through the insert statement and bind definitions that init
 * hands to CommonDAO. They write status 1 rows for immediate refunds, or status 0 rows when the
 * DAO is built with delay true. checkRepeat and checkRepeatDelay look for an existing row with the
 * same day, billing mode, sp and user, and the two update methods can add new amounts to such a
 * row instead of inserting another. For pending rows, getReturnFeeList lists those that are due
 * and updateStatus marks one as paid, while the updateSp methods raise or lower balances. Each
 * database method opens its own DbUtil connection, closes it in finally, and turns caught
 * exceptions into a default return value.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class SmsSpReturnFeeSubAccountDAO extends CommonDAO {

	/**
	 * Rows of an immediate refund, paid at once, get status 1 and the database time, so
	 * selectSqlCode1, which reads only status 0 rows, never returns them.
	 */
	private static final String insertSqlSubAcct = "INSERT INTO sms_sp_return_fee_sub_account(SP_ID, USER_ID,ALLNUMBER, MONEY,RETURNTIME,BILLING_MODE,STATUS,CREATETIME ) VALUES(?,?,?,?,?,?,1,sysdate())";

	/**
	 * Rows of a delayed refund wait with status 0 until SpSubFeeDayReturnThread pays them.
	 */
	private static final String insertSqlSubAcctDelay = "INSERT INTO sms_sp_return_fee_sub_account(SP_ID, USER_ID,ALLNUMBER, MONEY,RETURNTIME,BILLING_MODE,STATUS,CREATETIME ) VALUES(?,?,?,?,?,?,0,sysdate())";

	/**
	 * Starts as the immediate status 1 insert; only the constructor given true replaces it, and
	 * init copies it, so the choice is fixed for each instance.
	 */
	private String subAcctSql = insertSqlSubAcct;

	public SmsSpReturnFeeSubAccountDAO() {
	}

	/**
	 * With delay true, process inserts pending (status 0) rows.
	 */
	public SmsSpReturnFeeSubAccountDAO(boolean delay) {
		if (delay) {
			subAcctSql = insertSqlSubAcctDelay;
		}
	}

	/**
	 * The day is returned as yyyyMMdd text and the id comes last, matching the column positions
	 * that getReturnFeeList reads.
	 */
	private static final String selectSqlCode1 = "select sp_id,user_id,allnumber,money,DATE_FORMAT(returntime,'%Y%m%d') returntime,billing_mode,id from sms_sp_return_fee_sub_account where RETURNTIME<str_to_date(?,'%Y%m%d') and status=0 order by RETURNTIME ";

	/**
	 * FastDateFormat is thread-safe, so one static instance serves every caller.
	 */
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMdd");

	/**
	 * Matches rows of any status, so for checkRepeatDelay a pending row counts as a duplicate too.
	 */
	private static final String selectSqlCode2 = "select SP_ID,user_id from sms_sp_return_fee_sub_account where RETURNTIME=str_to_date(?,'%Y%m%d') and BILLING_MODE=? and SP_ID=? and USER_ID=?";

	/**
	 * Matches only paid status 1 rows; checkRepeat uses it.
	 */
	private static final String selectSqlCode = "select id from sms_sp_return_fee_sub_account where RETURNTIME=str_to_date(?,'%Y%m%d') and status=1 and BILLING_MODE=? and SP_ID=? and USER_ID=?";
	
	
	/**
	 * The order of these definitions follows the six placeholders of both insert statements.
	 */
	private static final BindDefine[] bindDefines = {
		new BindDefine("SP_ID", 5, 10),
		new BindDefine("USER_ID", 5, 10),
		new BindDefine("ALLNUMBER", 5, 10),
		new BindDefine("MONEY", 5, 10),
		new BindDefine("RETURNTIME", 1, 20),
		new BindDefine("BILLING_MODE", 5, 10) };

	@Override
	public void init() throws SQLException {
		
		// Copies the insert chosen by the constructor, and the bind definitions, into fields
		// inherited from CommonDAO.
		insertSql = subAcctSql;
		defines = bindDefines;
	}

	/**
	 * Returns the id of a paid row matching the record's RETURNTIME (yyyyMMdd), BILLING_MODE,
	 * SP_ID and USER_ID. It returns 0 when none matches, when any of the first three keys is
	 * missing, or on error. A non-zero result fits update(record, id). USER_ID is not checked for
	 * null and is bound as given.
	 */
	public int checkRepeat(Map record) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String returntime = (String) record.get("RETURNTIME");
			String billing_mode = (String) record.get("BILLING_MODE");
			String spid = (String) record.get("SP_ID");
			String userId = (String) record.get("USER_ID");

			if (returntime != null && billing_mode != null && spid != null ) {
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(selectSqlCode);
				selectStatement.setString(1, returntime);
				selectStatement.setString(2, billing_mode);
				selectStatement.setString(3, spid);
				selectStatement.setString(4, userId);
				ResultSet rs = selectStatement.executeQuery();
				// The loop returns on its first row, so with several matches only one id is seen,
				// and the query has no ORDER BY to say which.
				while (rs.next()) {
					return rs.getInt(1);
				}
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("SmsSpReturnFeeSubAccountDAO|checkRepeat", e);
		}finally {
			try {
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error("SmsSpReturnFeeSubAccountDAO|checkRepeat", e);
			}
		}
		return 0;
	}
	
	/**
	 * Adds the record's ALLNUMBER and MONEY to the row with the given id. It returns true even
	 * when RETURNTIME or SP_ID is missing and nothing runs. It returns false only on a caught
	 * exception, such as a non-numeric amount reaching new BigDecimal.
	 */
	public boolean update(Map record, int id) {
		boolean b = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String returntime = (String) record.get("RETURNTIME");
			String spid = (String) record.get("SP_ID");
			String allnumber = (String) record.get("ALLNUMBER");
			String money = (String) record.get("MONEY");
			if (returntime != null && spid != null) {
				conn = DbUtil.getConnection();
				StringBuffer sb = new StringBuffer();
				List<Object> params = new ArrayList<Object>();
				// Setting SP_ID to its own value keeps the SET clause non-empty, so the statement
				// stays valid when both amounts are blank.
				sb.append("UPDATE sms_sp_return_fee_sub_account set SP_ID=?");
				params.add(spid);
				if (allnumber != null && !"".equals(allnumber)) {
					// COALESCE treats a null column as 0: a null ALLNUMBER plus " 5 ", trimmed to
					// 5, gives 5.
					sb.append(",ALLNUMBER=COALESCE(ALLNUMBER,0)+?");
					params.add(new BigDecimal(allnumber.trim()));
				}

				if (money != null && !"".equals(money)) {
					sb.append(",MONEY=COALESCE(MONEY,0)+?");
					params.add(new BigDecimal(money.trim()));
				}
				// The int id is appended as text; params holds only the SET placeholders, which
				// the loop below binds in order.
				sb.append(" where id="+id);
				String updateSqlCode = sb.toString();
				selectStatement = conn.prepareStatement(updateSqlCode);
				for (int i = 0; i < params.size(); i++) {
					selectStatement.setObject(i + 1, params.get(i));
				}
				selectStatement.execute();

				b = true;
			}

		} catch (Exception e) {
			b = false;
			e.printStackTrace();
			logger.error("SmsSpReturnFeeSubAccountDAO|update", e);
		}finally {
			try {
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error("SmsSpReturnFeeSubAccountDAO|update", e);
			}
		}
		return b;
	}
	

	/**
	 * Subtracts allnumber from inter_money of the sms_sp_user_info row matching spId and userId
	 * when operateType is blank, and adds it when operateType is "returnAmount". Any other value
	 * leaves task_sql null. Returns the affected row count, or 0 when an exception is caught.
	 */
	public int updateSpCharge(JSONObject model) {

		Connection conn = null;
		PreparedStatement stmt = null;
		String task_sql = null;
		int result = 0;
		String operateType = model.getString("operateType");
		if (StringUtils.isBlank(operateType)) {
			task_sql = "update sms_sp_user_info s set s.inter_money=IFNULL(s.inter_money,0)-? where s.sp_id=? AND s.id = ? ";
		} else if (StringUtils.isNotBlank(operateType) && ("returnAmount").equals(operateType)) {
			task_sql = "update sms_sp_user_info s set s.inter_money=IFNULL(s.inter_money,0) + ? where s.sp_id=? AND s.id = ? ";
		}
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(task_sql);
			
			// valueOf(long, 4) reads allnumber as ten-thousandths, so 12345 becomes 1.2345; with
			// the key missing, fastjson's getLongValue gives 0.
			BigDecimal money=BigDecimal.valueOf(model.getLongValue("allnumber"), 4);
			stmt.setBigDecimal(1, money);
			stmt.setLong(2, model.getLongValue("spId"));
			// A null or non-numeric userId throws NumberFormatException here; the catch below
			// leaves result at 0 and nothing is changed.
			stmt.setInt(3, Integer.parseInt(model.getString("userId")));
			result = stmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error("SmsSpReturnFeeSubAccountDAO|updateSpCharge", e);
			}
		}
		return result;
	}
	
	
	/**
	 * Same flow as updateSpCharge but on sms_money, and allnumber is bound as a whole number with
	 * no scale of 4.
	 */
	public int updateSpChargeSms(JSONObject model) {

		Connection conn = null;
		PreparedStatement stmt = null;
		String task_sql = null;
		int result = 0;
		String operateType = model.getString("operateType");
		if (StringUtils.isBlank(operateType)) {
			task_sql = "update sms_sp_user_info s set s.sms_money=IFNULL(s.sms_money,0)-? where s.sp_id=? AND s.id = ? ";
		} else if (StringUtils.isNotBlank(operateType) && ("returnAmount").equals(operateType)) {
			task_sql = "update sms_sp_user_info s set s.sms_money=IFNULL(s.sms_money,0) + ? where s.sp_id=? AND s.id = ? ";
		}
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(task_sql);
			stmt.setLong(1, model.getLongValue("allnumber"));
			stmt.setLong(2, model.getLongValue("spId"));
			stmt.setInt(3, Integer.parseInt(model.getString("userId")));
			result = stmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("SmsSpReturnFeeSubAccountDAO|updateSpCharge", e);
		}finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error("SmsSpReturnFeeSubAccountDAO|updateSpCharge", e);
			}
		}
		return result;
	}

	/**
	 * Same flow as updateSpChargeSms, applied to mms_money.
	 */
	public int updateSpMmsChargeSms(JSONObject model) {

		Connection conn = null;
		PreparedStatement stmt = null;
		String task_sql = null;
		int result = 0;
		String operateType = model.getString("operateType");
		if (StringUtils.isBlank(operateType)) {
			task_sql = "update sms_sp_user_info s set s.mms_money=IFNULL(s.mms_money,0)-? where s.sp_id=? AND s.id = ? ";
		} else if (StringUtils.isNotBlank(operateType) && ("returnAmount").equals(operateType)) {
			task_sql = "update sms_sp_user_info s set s.mms_money=IFNULL(s.mms_money,0) + ? where s.sp_id=? AND s.id = ? ";
		}
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(task_sql);
			stmt.setLong(1, model.getLongValue("allnumber"));
			stmt.setLong(2, model.getLongValue("spId"));
			stmt.setInt(3, Integer.parseInt(model.getString("userId")));
			result = stmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("SmsSpReturnFeeSubAccountDAO|updateSpMmsChargeSms", e);
		}finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error("SmsSpReturnFeeSubAccountDAO|updateSpMmsChargeSms", e);
			}
		}
		return result;
	}

	/**单独账号返点手续费统计
	 */
	public List<Map<String,String>> getReturnFeeList() {
		// Lists the pending rows that are due. Each map uses lowercase column names as keys and
		// holds every value as a string, including the id that updateStatus takes.
		Connection conn = null;
		PreparedStatement selectStatement = null;
		List<Map<String,String>> list = new ArrayList();
		try {
			// Today as yyyyMMdd; the query's strict less-than skips rows dated today, so they are
			// listed from the next day on.
			String returntime = fdt.format(new Date());
			if (returntime != null) {
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(selectSqlCode1);
				selectStatement.setString(1, returntime);
				ResultSet rs = selectStatement.executeQuery();
				while (rs.next()) {
					Map<String,String> map=new HashMap();
					map.put("sp_id", rs.getString(1));
					map.put("user_id", rs.getString(2));
					map.put("allnumber", rs.getString(3));
					map.put("money", rs.getString(4));
					map.put("returntime", rs.getString(5));
					map.put("billing_mode", rs.getString(6));
					map.put("id", rs.getString(7));
					// If an exception hits partway through, the rows already added stay in the
					// returned list.
					list.add(map);
				}
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("getReturnFeeList", e);
		}finally {
			try {
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error("getReturnFeeList", e);
			}
		}
		return list;
	}

	/**修改状态值
	 */
	public boolean updateStatus(String id) {
		// Marks a row paid (status 1) and stamps realtime, which drops it from getReturnFeeList
		// results. It returns true when id is null and nothing runs, and true when no row has that
		// id, since the update count is ignored. It returns false only on a caught exception.
		boolean b = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			if (id != null) {
				conn = DbUtil.getConnection();
				StringBuffer sb = new StringBuffer();
				sb.append("UPDATE sms_sp_return_fee_sub_account set status=1,realtime=sysdate() where id=?");
				String updateSqlCode = sb.toString();
				selectStatement = conn.prepareStatement(updateSqlCode);
				selectStatement.setString(1, id);
				selectStatement.executeUpdate();
				b = true;
			}
		} catch (Exception e) {
			b = false;
			e.printStackTrace();
			logger.error("updateStatus", e);
		}finally {
			try {
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error("updateStatus", e);
			}
		}
		return b;
	}

	/**
	 * Returns false as soon as any row with the same date, billing mode, sp and user exists,
	 * whatever its status. It returns true when there is none, and false on error.
	 */
	public boolean checkRepeatDelay(Map record) {
		boolean b =true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String returntime = (String) record.get("RETURNTIME");
			String billing_mode = (String) record.get("BILLING_MODE");
			String spid = (String) record.get("SP_ID");
			// Integer.valueOf throws on a null or non-numeric USER_ID, and the catch turns that
			// into false, the same result as a duplicate.
			Integer userId = Integer.valueOf((String) record.get("USER_ID"));

			// If any of these three keys is missing, no query runs and the result stays true.
			if (returntime != null && billing_mode != null && spid != null ) {
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(selectSqlCode2);
				selectStatement.setString(1, returntime);
				selectStatement.setString(2, billing_mode);
				selectStatement.setString(3, spid);
				selectStatement.setInt(4, userId);
				ResultSet rs = selectStatement.executeQuery();
				while (rs.next()) {
					b=false;
				}
			}
		} catch (Exception e) {
			b = false;
			e.printStackTrace();
			logger.error("error", e);
		}finally {
			try {
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error("error", e);
			}
		}
		return b;
	}

	/**
	 * Adds ALLNUMBER and MONEY to every row sharing the record's SP_ID, BILLING_MODE, USER_ID and
	 * RETURNTIME day, whatever its status. Return rules are those of update(record, id), except
	 * that a null or non-numeric USER_ID also gives false.
	 */
	public boolean update(Map record) {
		boolean b = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String returntime = (String) record.get("RETURNTIME");
			String spid = (String) record.get("SP_ID");
			Integer userId = Integer.valueOf((String) record.get("USER_ID"));
			String allnumber = (String) record.get("ALLNUMBER");
			String billing_mode = (String) record.get("BILLING_MODE");
			String money = (String) record.get("MONEY");
			if (returntime != null && spid != null) {
				conn = DbUtil.getConnection();
				StringBuffer sb = new StringBuffer();
				List<Object> params = new ArrayList<Object>();
				sb.append("UPDATE sms_sp_return_fee_sub_account set SP_ID=?");
				params.add(spid);
				if (allnumber != null && !"".equals(allnumber)) {
					sb.append(",ALLNUMBER=COALESCE(ALLNUMBER,0)+?");
					params.add(new BigDecimal(allnumber.trim()));
				}

				if (money != null && !"".equals(money)) {
					sb.append(",MONEY=COALESCE(MONEY,0)+?");
					params.add(new BigDecimal(money.trim()));
				}
				// The WHERE values are added to params after the SET values, matching the
				// placeholder order in the built SQL.
				sb.append(" where SP_ID=?");
				params.add(spid);
				sb.append(" and BILLING_MODE=?");
				params.add(billing_mode);
				sb.append(" and USER_ID=?");
				params.add(userId);
				// RETURNTIME is compared with the yyyyMMdd text through str_to_date, the same
				// format the select statements use.
				sb.append(" and RETURNTIME=").append("str_to_date(?,'%Y%m%d')") ;
				params.add(returntime);
				String updateSqlCode = sb.toString();
				selectStatement = conn.prepareStatement(updateSqlCode);
				for (int i = 0; i < params.size(); i++) {
					selectStatement.setObject(i + 1, params.get(i));
				}
				selectStatement.execute();

				b = true;
			}

		} catch (Exception e) {
			b = false;
			e.printStackTrace();
			logger.error("error", e);
		}finally {
			try {
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error("error", e);
			}
		}
		return b;
	}
	
}

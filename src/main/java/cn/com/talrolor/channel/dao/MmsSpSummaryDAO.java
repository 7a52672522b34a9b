/*
 * Keeps one row per STAT_TIME and SPID in MMS_SP_SUMMARY holding per-day MMS counters. checkRepeat
 * tells whether the row for a record's key is absent. insert creates the row from whichever
 * counters the record carries. update adds the record's counters onto the stored ones. Each method
 * takes its values from a Map of strings keyed by column name and opens and closes its own
 * connection from DbUtil. Each reports failure by returning false rather than throwing.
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

public class MmsSpSummaryDAO extends BaseDAO {
	
	protected static Log logger = LogFactory.getLog(MmsSpSummaryDAO.class);
	
	@Override
	public void init() throws SQLException {
		// Points the inherited defines at this table's column list; BaseDAO is expected to read it
		// after init runs.
		defines = bindDefines;
	}
	
	private static final BindDefine[] bindDefines = {
        new BindDefine("STAT_TIME", 1, 20),
        new BindDefine("SPID",5,10),
        new BindDefine("TOTAL",5,10),
        new BindDefine("SUCC",5,10),
        new BindDefine("FAIL",5,10),
		new BindDefine("ALLNUMBER",5,10),
		new BindDefine("ARRIVE_SUCC",5,10),
		new BindDefine("ARRIVE_FAIL",5,10)
	};
	
    /**
     * The date arrives as text and is turned into a DATE with MySQL str_to_date, so it must
     * already be yyyyMMdd by the time it is bound.
     */
    private static final String selectSqlCode = 
        "select SPID from MMS_SP_SUMMARY where STAT_TIME=str_to_date(?,'%Y%m%d') and SPID=?";

	/**
	 * Returns true when no row matches the record's date and SPID, and false when one does or when
	 * the lookup fails. A record missing STAT_TIME or SPID is not queried and yields true.
	 */
	public boolean checkRepeat(Map record) {
        boolean result = true;
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			String stat_time = (String) record.get("STAT_TIME");
			// A value starting with "1" is taken as a two-digit-year date and given the "20"
			// prefix so it matches the %Y%m%d pattern; insert and update apply the same rule so
			// all three agree on the key.
			if(stat_time!=null && stat_time.startsWith("1")){
				stat_time = "20"+stat_time;
			}
			String spid = (String) record.get("SPID");
			if(stat_time!=null && spid!=null){
		        conn = DbUtil.getConnection();
				//根据数据在表中是否存在
				statement = conn.prepareStatement(selectSqlCode);
				statement.setString(1, stat_time);
				statement.setString(2, spid);
				ResultSet rs = statement.executeQuery();
				// Any returned row, however many, marks the record as already stored.
				while (rs.next()) {
					result = false;
				}
			}
		} catch (Exception e) {
			// A failed lookup counts the same as a duplicate.
			result = false;
			e.printStackTrace();
			logger.error(e);
		} finally {
			try {
				if(statement!=null){
					statement.close();
				}
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return result;
	}

    /**
     * Returns true when the record lacks STAT_TIME or SPID even though nothing is written; false
     * only when an exception is thrown.
     */
    public boolean insert(Map record) {
        boolean result = true;
        Connection conn = null;
        PreparedStatement statement = null;
        try {
			String stat_time = (String) record.get("STAT_TIME");
			String spid = (String) record.get("SPID");
			String total = (String) record.get("TOTAL");
			String allnumber = (String) record.get("ALLNUMBER");
			String succ = (String) record.get("SUCC");
			String fail = (String) record.get("FAIL");
			String arrive_succ = (String) record.get("ARRIVE_SUCC");
			String arrive_fail = (String) record.get("ARRIVE_FAIL");
	    	if(stat_time!=null && spid!=null){
		        conn = DbUtil.getConnection();
		        StringBuffer sb = new StringBuffer();
		        // values bound in the order their placeholders appear
		        List<String> params = new ArrayList<String>();
		        // Each optional counter is tested twice with the same null-or-empty condition,
		        // once for the column list and once for the placeholders, so columns and values
		        // stay aligned. With only TOTAL and SUCC set, this builds INSERT INTO
		        // MMS_SP_SUMMARY(STAT_TIME, SPID,TOTAL,SUCC) values(str_to_date(?,'%Y%m%d'),?,?,?)
		        // with params [stat_time, spid, total, succ].
		        sb.append("INSERT INTO MMS_SP_SUMMARY(STAT_TIME, SPID");
		        if(total!=null && !"".equals(total)){
		        	sb.append(",TOTAL");
		        }
		        if(allnumber!=null && !"".equals(allnumber)){
		        	sb.append(",ALLNUMBER");
		        }
		        if(succ!=null && !"".equals(succ)){
		        	sb.append(",SUCC");
		        }
		        if(fail!=null && !"".equals(fail)){
		        	sb.append(",FAIL");
		        }
		        if(arrive_succ!=null && !"".equals(arrive_succ)){
		        	sb.append(",ARRIVE_SUCC");
		        }
		        if(arrive_fail!=null && !"".equals(arrive_fail)){
		        	sb.append(",ARRIVE_FAIL");
		        }
		        sb.append(") values(");
		        if(stat_time!=null && stat_time.startsWith("1")){
		        	stat_time = "20"+stat_time;
		        }
		        sb.append("str_to_date(?,'%Y%m%d')");
		        params.add(stat_time);
		        sb.append(",?");
		        params.add(spid);
		        if(total!=null && !"".equals(total)){
		        	sb.append(",?");
		        	params.add(total);
		        }
		        if(allnumber!=null && !"".equals(allnumber)){
		        	sb.append(",?");
		        	params.add(allnumber);
		        }
		        if(succ!=null && !"".equals(succ)){
		        	sb.append(",?");
		        	params.add(succ);
		        }
		        if(fail!=null && !"".equals(fail)){
		        	sb.append(",?");
		        	params.add(fail);
		        }
		        if(arrive_succ!=null && !"".equals(arrive_succ)){
		        	sb.append(",?");
		        	params.add(arrive_succ);
		        }
		        if(arrive_fail!=null && !"".equals(arrive_fail)){
		        	sb.append(",?");
		        	params.add(arrive_fail);
		        }
		        sb.append(")");

				String insertSqlCode = sb.toString();
				statement = conn.prepareStatement(insertSqlCode);
				// JDBC parameter indexes start at 1, hence i + 1.
				for (int i = 0; i < params.size(); i++) {
					statement.setString(i + 1, params.get(i));
				}
				statement.execute();
				result = true;
	    	}
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
            logger.error(e);
        } finally {
        	try {
				if(statement!=null){
					statement.close();
				}
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
        }
        return result;
    }
	/**
	 * Accumulates rather than overwrites: each non-empty counter in the record is added to the
	 * stored value. A missing key leaves nothing executed and returns true. An update that matches
	 * no row is not detected and still returns true.
	 */
	public boolean update(Map record) {
        boolean result = true;
        Connection conn = null;
        PreparedStatement statement = null;
        try {
			String stat_time = (String) record.get("STAT_TIME");
			String spid = (String) record.get("SPID");
			String total = (String) record.get("TOTAL");
			String allnumber = (String) record.get("ALLNUMBER");
			String succ = (String) record.get("SUCC");
			String fail = (String) record.get("FAIL");
			String arrive_succ = (String) record.get("ARRIVE_SUCC");
			String arrive_fail = (String) record.get("ARRIVE_FAIL");
	    	if(stat_time!=null && spid!=null){
		        conn = DbUtil.getConnection();
		        StringBuffer sb = new StringBuffer();
		        // values bound in the order their placeholders appear
		        List<String> params = new ArrayList<String>();
		        // Parameters are collected in placeholder order: spid, then each present counter,
		        // then spid again, then the date. With only FAIL set the SQL is UPDATE
		        // MMS_SP_SUMMARY set SPID=?,FAIL=COALESCE(FAIL,0)+? where SPID=? and
		        // STAT_TIME=str_to_date(?,'%Y%m%d') with params [spid, fail, spid, stat_time].
		        sb.append("UPDATE MMS_SP_SUMMARY set SPID=?");
		        params.add(spid);
		        if(total!=null && !"".equals(total)){
		        	// COALESCE treats a NULL column as 0 so the first addition yields the given
		        	// amount instead of NULL.
		        	sb.append(",TOTAL=COALESCE(TOTAL,0)+?");
		        	params.add(total);
		        }
		        if(allnumber!=null && !"".equals(allnumber)){
		        	sb.append(",ALLNUMBER=COALESCE(ALLNUMBER,0)+?");
		        	params.add(allnumber);
		        }
		        if(succ!=null && !"".equals(succ)){
		        	sb.append(",SUCC=COALESCE(SUCC,0)+?");
		        	params.add(succ);
		        }
		        if(fail!=null && !"".equals(fail)){
		        	sb.append(",FAIL=COALESCE(FAIL,0)+?");
		        	params.add(fail);
		        }
		        if(arrive_succ!=null && !"".equals(arrive_succ)){
		        	sb.append(",ARRIVE_SUCC=COALESCE(ARRIVE_SUCC,0)+?");
		        	params.add(arrive_succ);
		        }
		        if(arrive_fail!=null && !"".equals(arrive_fail)){
		        	sb.append(",ARRIVE_FAIL=COALESCE(ARRIVE_FAIL,0)+?");
		        	params.add(arrive_fail);
		        }
		 		sb.append(" where SPID=?");
		 		params.add(spid);
		        sb.append(" and STAT_TIME=");
		        if(stat_time!=null && stat_time.startsWith("1")){
		        	stat_time = "20"+stat_time;
		        }
		        sb.append("str_to_date(?,'%Y%m%d')");
		        params.add(stat_time);
		        String updateSqlCode = sb.toString();
				statement = conn.prepareStatement(updateSqlCode);
				for (int i = 0; i < params.size(); i++) {
					statement.setString(i + 1, params.get(i));
				}
				statement.execute();
				result = true;
	    	}
        } catch (Exception e) {
        	result = false;
            e.printStackTrace();
            logger.error(e);
        } finally {
        	try {
				if(statement!=null){
					statement.close();
				}
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
        }
        return result;
    }
}

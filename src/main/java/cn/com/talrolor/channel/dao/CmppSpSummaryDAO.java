/*
 * Keeps one row per day and SPID in sms_sp_pushreport_summary, holding the delivery-report and
 * response success and failure counts. checkRepeat looks up an existing row by STAT_TIME and SPID.
 * insert creates a row from whichever counts are present, and update adds the present counts onto
 * an existing row. Each method reads a map of column-named strings, opens its own DbUtil
 * connection and closes it in a finally block. All three apply the same "20" prefix rule to
 * STAT_TIME, so they address the same row.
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

public class CmppSpSummaryDAO extends BaseDAO {

	protected static Log logger = LogFactory.getLog(CmppSpSummaryDAO.class);

    /**
     * Column names the record map is keyed by. init installs this array as the inherited defines;
     * the numeric arguments go to BindDefine as given.
     */
    private static final BindDefine[] bindDefines = {
            new BindDefine("STAT_TIME",1,20),    //统计时间
            new BindDefine("SPID",5,10),         //sp编号
            new BindDefine("SUCCNUM",5,10),      //状态报告递交成功
            new BindDefine("FAILNUM",5,10),      //状态报告递交失败
            new BindDefine("RESPSUCC",5,10),     //WGCMD_DELIVER应答成功
            new BindDefine("RESPFAIL",5,10),     //WGCMD_DELIVER应答失败
    };

    /**
     * STAT_TIME is compared through str_to_date with %Y%m%d, so the bound value must be an
     * eight-digit year-month-day string.
     */
    private static final String selectSqlCode = "select SPID from sms_sp_pushreport_summary "
    										  + "where STAT_TIME=str_to_date(?,'%Y%m%d') and SPID=?";

    public void init() throws SQLException {
        // Only hands the static column list to the defines field inherited from BaseDAO; no
        // connection is opened.
        defines = bindDefines;
    }

    /**
     * 判断是否重复
     * @param record 记录内容
     * @return boolean 不重复时返回true
     */
    public boolean checkRepeat(Map record) {
    	// True means no row was found. It also stays true when STAT_TIME or SPID is missing,
    	// because then no query runs.
    	boolean notRepeat = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
        	String stat_time = (String) record.get("STAT_TIME");
        	// A value starting with "1" gets a "20" prefix, turning a six-digit value into the
        	// eight digits %Y%m%d reads. Values starting with any other character pass through
        	// unchanged.
        	if (stat_time != null && stat_time.startsWith("1")) {
        		stat_time = "20" + stat_time;
        	}
			String spid = (String) record.get("SPID");
			if (stat_time != null && spid != null) {
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(selectSqlCode);
				selectStatement.setString(1, stat_time);
				selectStatement.setString(2, spid);
				ResultSet rs = selectStatement.executeQuery();
				while (rs.next()) {
					notRepeat = false;
				}
			}
        } catch (Exception e){
        	// A failed lookup is reported as a repeat, so an error never yields true.
        	notRepeat = false;
        	e.printStackTrace();
            logger.error(e);
        } finally {
        	// The statement is closed before the connection. A close failure is only logged and
        	// leaves the result unchanged.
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
     * 插入表数据
     * @param record 记录内容
     * @return boolean 处理结果
     */
    public boolean insert(Map record) {
    	boolean success = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
        	String stat_time = (String) record.get("STAT_TIME");
        	String spid = (String) record.get("SPID");
        	String succ = (String) record.get("SUCCNUM");
        	String fail = (String) record.get("FAILNUM");
        	String resp_succ = (String) record.get("RESPSUCC");
        	String resp_fail = (String) record.get("RESPFAIL");
        	// The result stays true on a skipped insert when STAT_TIME or SPID is missing, and is
        	// false when the insert throws.
        	if (stat_time != null && spid != null) {
        		conn = DbUtil.getConnection();
				StringBuffer sb = new StringBuffer();
				// 绑定参数，按占位符顺序
				List<String> params = new ArrayList<String>();
				sb.append("INSERT INTO sms_sp_pushreport_summary(STAT_TIME, SPID");
				// The column list and the placeholder list below test the same four fields with
				// the same conditions in the same order, so the i-th column matches the i-th bound
				// value. A null or empty count leaves its column out of the statement.
				if (succ != null && !"".equals(succ)) {
					sb.append(",SUCCNUM");
				}
				if (fail != null && !"".equals(fail)) {
					sb.append(",FAILNUM");
				}
				if (resp_succ != null && !"".equals(resp_succ)) {
					sb.append(",RESPSUCC");
				}
				if (resp_fail != null && !"".equals(resp_fail)) {
					sb.append(",RESPFAIL");
				}
				sb.append(") values(");
				if (stat_time != null && stat_time.startsWith("1")) {
					stat_time = "20" + stat_time;
				}
				sb.append("str_to_date(?,'%Y%m%d')");
				params.add(stat_time);
				sb.append(",?");
				params.add(spid);
				// Example: SUCCNUM "5", FAILNUM "", and RESPSUCC and RESPFAIL null give columns
				// (STAT_TIME, SPID,SUCCNUM), values (str_to_date(?,'%Y%m%d'),?,?) and params
				// [stat_time, spid, "5"].
				if (succ != null && !"".equals(succ)) {
					sb.append(",?");
					params.add(succ);
				}
				if (fail != null && !"".equals(fail)) {
					sb.append(",?");
					params.add(fail);
				}
				if (resp_succ != null && !"".equals(resp_succ)) {
					sb.append(",?");
					params.add(resp_succ);
				}
				if (resp_fail != null && !"".equals(resp_fail)) {
					sb.append(",?");
					params.add(resp_fail);
				}
				sb.append(")");
				String insertSqlCode = sb.toString();
				selectStatement = conn.prepareStatement(insertSqlCode);
				for (int i = 0; i < params.size(); i++) {
					selectStatement.setString(i + 1, params.get(i));
				}
				selectStatement.execute();
				success = true;
			}
        } catch (Exception e){
        	success = false;
        	e.printStackTrace();
            logger.error(e);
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
        return success;
    }
    
    /**
     * 更新表数据
     * @param record 记录内容
     * @return boolean 处理结果
     */
    public boolean update(Map record) {
    	boolean success = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
        	String stat_time = (String) record.get("STAT_TIME");
        	String spid = (String) record.get("SPID");
        	String succ = (String) record.get("SUCCNUM");
        	String fail = (String) record.get("FAILNUM");
        	String resp_succ = (String) record.get("RESPSUCC");
        	String resp_fail = (String) record.get("RESPFAIL");
        	if (stat_time != null && spid != null) {
        		conn = DbUtil.getConnection();
				StringBuffer sb = new StringBuffer();
				// 绑定参数，按占位符顺序
				List<String> params = new ArrayList<String>();
				// SPID is set to the value it is matched on, so it stays unchanged. This keeps the
				// SET clause valid when every count is absent.
				sb.append("UPDATE sms_sp_pushreport_summary set SPID=?");
				params.add(spid);
				if (succ != null && !"".equals(succ)) {
					// Counts are added to the stored values rather than replacing them, with
					// COALESCE treating NULL as 0: stored NULL plus "3" gives 3, and stored 4 plus
					// "3" gives 7. Calling update twice with one record adds twice.
					sb.append(",SUCCNUM=COALESCE(SUCCNUM,0)+?");
					params.add(succ);
				}
				if (fail != null && !"".equals(fail)) {
					sb.append(",FAILNUM=COALESCE(FAILNUM,0)+?");
					params.add(fail);
				}
				if (resp_succ != null && !"".equals(resp_succ)) {
					sb.append(",RESPSUCC=COALESCE(RESPSUCC,0)+?");
					params.add(resp_succ);
				}
				if (resp_fail != null && !"".equals(resp_fail)) {
					sb.append(",RESPFAIL=COALESCE(RESPFAIL,0)+?");
					params.add(resp_fail);
				}
				// Bound values run spid, the present counts, spid again for the WHERE, then
				// stat_time last, matching the placeholder order built here.
				sb.append(" where SPID=?");
				params.add(spid);
				sb.append(" and STAT_TIME=");
				if (stat_time != null && stat_time.startsWith("1")) {
					stat_time = "20" + stat_time;
				}
				sb.append("str_to_date(?,'%Y%m%d')");
				params.add(stat_time);
				String updateSqlCode = sb.toString();
				selectStatement = conn.prepareStatement(updateSqlCode);
				for (int i = 0; i < params.size(); i++) {
					selectStatement.setString(i + 1, params.get(i));
				}
				// If no row matches, nothing changes and the method still returns true; the
				// affected-row count is not checked.
				selectStatement.execute();
				success = true;
			}
        } catch (Exception e){
        	// As in insert, an exception gives false. A skipped update still returns true.
        	success = false;
        	e.printStackTrace();
            logger.error(e);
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
        return success;
    }
    
}

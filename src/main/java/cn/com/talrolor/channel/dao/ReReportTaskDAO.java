/*
 * Reads and updates SMS reporting data over JDBC: re-report tasks with status 1, pages of arrival
 * records matched against optional filters, alarm rows that compare each active SP's leftover
 * count with its alarm number, and the submit serial number behind an arrival record. Each method
 * opens its own connection from DbUtil, runs one statement, copies rows into String maps under
 * fixed keys and closes the statement and then the connection in finally. Paging through
 * listReportFromDB is caller-driven: pass the largest ID of the previous page as lastId to get the
 * next one. The TASKID, MDN and NUM keys that listReportFromDB writes are the keys getSubmitSn
 * reads. Most methods log failures and return an empty list or null, while listReportFromDB throws
 * to its caller.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReReportTaskDAO extends BaseDAO {
	private Logger logger = LoggerFactory.getLogger(ReReportTaskDAO.class);
	/**
	 * Finds at most one submit row by task, number and sequence, bounded below by a day passed as
	 * yyyyMMdd text.
	 */
	private static final String selectSqlCode1="select sn from SMS_SUBMIT where taskid=? and mdn=? and num=? and create_time>=str_to_date(?,'%Y%m%d') limit 1";
	
	/**
	 * Returns a row only when this SP is active and its alarmnumber is above its leftover_num, so
	 * an empty list means either no alarm or a failure. A non-numeric spId throws in
	 * Integer.valueOf, which is caught and logged, and the method returns an empty list.
	 */
	public List<Map<String,String>> AlertMail(String spId){
		PreparedStatement stmt = null;
		Connection conn = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();		
		String sql = "select ssi.id,ssi.sp_name,spc.leftover_num,saler.alarmnumber,saler.email,saler.mdn from sms_sp_charge spc, sms_sp_info ssi, sms_sp_alarm_info saler "
			+ "where ssi.status = 1 and ssi.id = saler.spid and ssi.id = spc.sp_id and saler.alarmnumber > spc.leftover_num and ssi.id = ?  ";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, Integer.valueOf(spId));
			ResultSet rs = stmt.executeQuery();	
			while(rs.next()){		
				Map<String, String> map = new HashMap<String, String>();
				String spName = rs.getString(2);
				map.put("spName", spName);	
				// getLong turns SQL NULL into 0, so a missing leftover count reads as "0".
				String leftNumber = String.valueOf(rs.getLong(3));
				map.put("leftNumber", leftNumber);					
				String alertNumber = rs.getString(4);
				map.put("alertNumber", alertNumber);
				String email = rs.getString(5);
				map.put("email", email);	
				// String.valueOf on a null column yields the text "null", not null.
				String mdn = String.valueOf(rs.getString(6));
				map.put("mdn",mdn);	
				list.add(map);	
			}
		}catch(Exception e){
			logger.error("AlertMail_" + e.getMessage(), e);
		}finally{
			try {
				if(stmt != null)
				  stmt.close();
				if(conn != null)
				  conn.close();			
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Unlike AlertMail there is no threshold test here: every active SP with alarm settings is
	 * returned, with spId and scan_time added so the caller can compare leftNumber and alertNumber
	 * itself.
	 */
	public List<Map<String,String>> AlertMailSpList(){
		PreparedStatement stmt = null;
		Connection conn = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();		
		String sql = "select ssi.id,ssi.sp_name,spc.leftover_num,saler.alarmnumber,saler.email,saler.mdn,scan_time from sms_sp_charge spc, sms_sp_info ssi, sms_sp_alarm_info saler "
			+ "where ssi.status = 1 and ssi.id = saler.spid and ssi.id = spc.sp_id  ";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();	
			while(rs.next()){		
				Map<String, String> map = new HashMap<String, String>();
				String spId = String.valueOf(rs.getLong(1));
				map.put("spId", spId);	
				String spName = rs.getString(2);
				map.put("spName", spName);	
				String leftNumber = String.valueOf(rs.getLong(3));
				map.put("leftNumber", leftNumber);					
				String alertNumber = rs.getString(4);
				map.put("alertNumber", alertNumber);
				String email = rs.getString(5);
				map.put("email", email);	
				String mdn = String.valueOf(rs.getString(6));
				map.put("mdn",mdn);	
				String scan_time = String.valueOf(rs.getString(7));
				map.put("scan_time",scan_time);	
				list.add(map);	
			}
		}catch(Exception e){
			logger.error("AlertMailSpList_" + e.getMessage(), e);
		}finally{
			try {
				if(stmt != null)
				  stmt.close();
				if(conn != null)
				  conn.close();			
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Nothing to prepare; every method gets its connection on demand.
	 */
	@Override
	public void init() throws SQLException {

	}

	/**
	 * Start and end times are formatted as yyyy-MM-dd HH:mm:ss text, the same layout
	 * listReportFromDB parses with str_to_date. SQL NULLs stay null in the maps.
	 */
	public List<Map<String,String>> getReReportTask() {

		PreparedStatement stmt = null;
		Connection conn = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		String sql = "select id,taskid,res_content,mdn,sp_id,DATE_FORMAT(starttime,'%Y-%m-%d %H:%i:%s') "
			+ ",DATE_FORMAT(endtime,'%Y-%m-%d %H:%i:%s'),stat_desc,sign,source,status,allnumber,result,time_type from sms_rereport_task  where status = 1 ";

		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", rs.getString(1));
				map.put("taskid", rs.getString(2));
				map.put("res_content", rs.getString(3));
				map.put("mdn", rs.getString(4));
				map.put("sp_id", rs.getString(5));
				map.put("starttime", rs.getString(6));
				map.put("endtime", rs.getString(7));
				map.put("stat_desc", rs.getString(8));
				map.put("sign", rs.getString(9));
				map.put("source", rs.getString(10));
				map.put("status", rs.getString(11));
				map.put("allnumber", rs.getString(12));
				map.put("result", rs.getString(13));
				map.put("time_type", rs.getString(14));
				list.add(map);
			}
		} catch (Exception e) {
			logger.error("getReReportTask_" + e.getMessage(), e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	/**
	 * Each filter appends its SQL fragment and its bind value in the same order, so the
	 * placeholders and the params list line up. Empty or missing keys are skipped. Numeric filters
	 * go through Long.valueOf, so bad input throws NumberFormatException before any connection is
	 * opened. Errors are not caught here.
	 */
	public List<Map<String,String>> listReportFromDB(Map<String,String> param,int pageSize,String lastId) throws Exception {
		PreparedStatement stmt = null;
		Connection conn = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder();
		sql.append("select id,taskid,mdn,sp_id,result,callmdn,stat_desc,arrive_time,sizes,num,sn,res_content send_time,otype from sms_arrive where 1=1 ");

			// Keyset paging: only rows after the last ID seen; together with order by id and the
			// limit this gives the next page.
			if(lastId != null && !"".equals(lastId)){
				sql.append(" and id>");
				sql.append("?");
				params.add(Long.valueOf(lastId));
			}
			String taskid=param.get("taskid");
			if(taskid != null && !"".equals(taskid)){
				sql.append(" and taskid =");
				sql.append("?");
				params.add(Long.valueOf(taskid));
			}
			String res_content=param.get("res_content");
			if(res_content != null && !"".equals(res_content)){
				sql.append(" and res_content like ?");
				// Wrapped in % for a substring match; any % or _ in the input also acts as a
				// wildcard.
				params.add("%" + res_content + "%");
			}
			String mdn=param.get("mdn");
			if(mdn != null && !"".equals(mdn)){
				sql.append(" and mdn=");
				sql.append("?");
				params.add(Long.valueOf(mdn));
			}
			String sp_id=param.get("sp_id");
			if(sp_id != null && !"".equals(sp_id)){
				sql.append(" and sp_id=");
				sql.append("?");
				params.add(Long.valueOf(sp_id));
			}
			String starttime=param.get("starttime");
			String time_type=param.get("time_type");
			if(starttime != null && !"".equals(starttime) ){
				sql.append(" and create_time>=str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
				params.add(starttime);
				// With time_type "1" the taskid is bounded too, which matches getSubmitSn reading
				// the first six taskid digits as a date.
				if ("1".equals(time_type)){
					// Trace: "2023-05-01 08:00:00" becomes "20230501080000", loses its leading
					// "20" and gains six zeros, giving 230501080000000000, which still fits in a
					// long. Text not starting with "20" is left as the bare digit string.
					String new_starttime=starttime.replace(" ","").replace("-","").replace(":","");
					if(new_starttime.startsWith("20")){
						new_starttime=new_starttime.substring(2)+"000000";
					}
					sql.append(" and taskid>=");
					sql.append("?");
					params.add(Long.valueOf(new_starttime));
				}
			}
			String endtime=param.get("endtime");
			if(endtime != null && !"".equals(endtime) ){
				// With time_type "1", taskid must be below the converted end time, and create_time
				// may run up to 4 days past it; otherwise create_time must fall within 5 seconds
				// after endtime.
				if ("1".equals(time_type)){
					String new_endtime=endtime.replace(" ","").replace("-","").replace(":","");
					if(new_endtime.startsWith("20")){
						new_endtime=new_endtime.substring(2)+"000000";
					}
					sql.append(" and taskid<");
					sql.append("?");
					params.add(Long.valueOf(new_endtime));
					sql.append(" and create_time<DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%s'),INTERVAL 4 DAY) ");
					params.add(endtime + " ");
				}else{
					sql.append(" and create_time<DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%s'),INTERVAL 5 SECOND) ");
					params.add(endtime + " ");
				}
			}
			String stat_desc=param.get("stat_desc");
			if(stat_desc != null && !"".equals(stat_desc)){
				sql.append(" and stat_desc= ?");
				params.add(stat_desc);
			}
			String sign=param.get("sign");
			if(sign != null && !"".equals(sign)){
				sql.append(" and sign= ?");
				params.add(sign);
			}
			String source=param.get("source");
			if(source != null && !"".equals(source)){
				sql.append(" and source= ?");
				params.add(source);
			}
			String result=param.get("result");
			if(result != null && !"".equals(result)){
				sql.append(" and result=");
				sql.append("?");
				params.add(Long.valueOf(result));
			}
		// The id ordering is what makes lastId paging correct; removing it would skip or repeat
		// rows.
		sql.append(" order by id");
		sql.append(" limit ");
		// pageSize is an int and is appended directly as the LIMIT value.
		sql.append(pageSize);

		try {
			conn = DbUtil.getConnection();
			logger.info("listReportFromDB:" + sql);
			stmt = conn.prepareStatement(sql.toString());
			// Asks the driver to fetch rows in batches of 1000.
			stmt.setFetchSize(1000);
			// JDBC indexes are 1-based, hence i + 1.
			for (int i = 0; i < params.size(); i++) {
				stmt.setObject(i + 1, params.get(i));
			}
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("ID", rs.getString(1));
				map.put("TASKID", rs.getString(2));
				map.put("MDN", rs.getString(3));
				map.put("SPID", rs.getString(4));
				map.put("RESULT", rs.getString(5));
				map.put("CALLMDN", rs.getString(6));
				map.put("STAT_DESC", rs.getString(7));
				map.put("ARRIVE_TIME", rs.getString(8));
				map.put("SIZES", rs.getString(9));
				map.put("NUM", rs.getString(10));
				// The last three columns map NULL to "", while the others keep null.
				map.put("SN", rs.getString(11)==null?"":rs.getString(11));
				map.put("SEND_TIME", rs.getString(12)==null?"":rs.getString(12));
				map.put("OTYPE", rs.getString(13)==null?"":rs.getString(13));
				
				list.add(map);
			}
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			}catch(SQLException e) {
				e.printStackTrace();
				}
		}
		return list;
	}

	/**
	 * Sets a task's status by ID. The result is 1 in every case, even when no row matches or the
	 * update fails. Only SQLException is caught, so a non-numeric id throws NumberFormatException
	 * to the caller.
	 */
	public int updateReReportTask(String id, int status) {
		PreparedStatement stmt = null;
		Connection conn = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		String sql = "update  sms_rereport_task set status = ? where id =?";

		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);

			stmt.setInt(1, status);
			stmt.setInt(2, Integer.valueOf(id));

			stmt.execute();

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return 1;
	}

	/**
	 * Expects a map shaped like a listReportFromDB row. Returns null if TASKID, MDN or NUM is
	 * missing, nothing matches, or any error occurs. For example, a task ID of 230501... gives the
	 * day "20230501". A task ID shorter than six characters throws inside the try and also yields
	 * null.
	 */
	public String getSubmitSn(Map record){
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try{
			String taskId=(String)record.get("TASKID");
			String mdn=(String)record.get("MDN");
			String num=(String)record.get("NUM");
			if (taskId!=null && mdn!=null && num!=null){
				String day="20"+taskId.substring(0, 6);
				conn=DbUtil.getConnection();
				selectStatement=conn.prepareStatement(selectSqlCode1);
				selectStatement.setLong(1, Long.valueOf(taskId));
				selectStatement.setString(2, mdn);
				selectStatement.setInt(3, Integer.valueOf(num));
				selectStatement.setString(4, day);
				ResultSet rs=selectStatement.executeQuery();
				if(rs.next()){
					// Returning from inside try still runs the finally block, so the statement and
					// connection are closed.
					return rs.getString(1);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.error(e.getMessage());
		}finally{
			try{
				if (selectStatement != null) {
					selectStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			}catch(SQLException e){
				e.printStackTrace();
				logger.error(e.getMessage());
			}
		}
		return null;
	}
}

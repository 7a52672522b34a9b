/*
 * Reads and updates JDBC rows for tasks that have no status report, then looks up their submitted
 * messages and arrival counts. Each method opens its own connection from DbUtil and closes it
 * before returning, and no state is shared but the logger. The lowercase keys in a map from
 * getNoReportTask are the same keys that listNoReportFromDB reads as filters. In turn, the TASKID,
 * MDN and NUM keys of each row from listNoReportFromDB are the keys that getArriceById reads.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;
import cn.hutool.core.util.StrUtil;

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

public class UnKnowReportTaskDAO extends BaseDAO {
	private Logger logger = LoggerFactory.getLogger(UnKnowReportTaskDAO.class);

	@Override
	public void init() throws SQLException {

	}
	
	/**
	 * Returns every noreport_task row with status 1 as a map keyed by lowercase column name, with
	 * each value read as a string. On an SQLException the error is logged and the rows read so far
	 * are returned, possibly none, so callers never get an exception.
	 */
	public List<Map<String, String>> getNoReportTask() {
		PreparedStatement stmt = null;
		Connection conn=null;
		List<Map<String, String>> list=new ArrayList<Map<String,String>>();
		String sql="select id,taskid,content,phones,sp_id,starttime,endtime,res_result,sign,timeout,status,num,channelid,province,otype" +
				" from noreport_task where status = 1 ";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			ResultSet rs=stmt.executeQuery();
			while(rs.next()){
				Map<String, String> map=new HashMap<String, String>();
				map.put("id", rs.getString(1));
				map.put("taskid", rs.getString(2));
				map.put("content", rs.getString(3));
				map.put("phones", rs.getString(4));
				map.put("sp_id", rs.getString(5));
				map.put("starttime", rs.getString(6));
				map.put("endtime", rs.getString(7));
				map.put("res_result", rs.getString(8));
				map.put("sign", rs.getString(9));
				map.put("timeout", rs.getString(10));
				map.put("status", rs.getString(11));
				map.put("num", rs.getString(12));
				map.put("channelid", rs.getString(13));
				map.put("province", rs.getString(14));
				map.put("otype", rs.getString(15));
				list.add(map);
			}
		} catch (SQLException e) {
			logger.error("sql_getNoReportTask_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}	
		return list;
	}
	
	/**
	 * Sets the status of the single noreport_task row with this id. The id is parsed with
	 * Integer.valueOf, so a null or non-numeric id throws NumberFormatException, which is not
	 * caught here.
	 */
	public int updateNoReportTask(String id,int status){
		PreparedStatement stmt = null;
		Connection conn=null;
		String sql="update  noreport_task set status = ? where id =?";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, status);
			stmt.setInt(2, Integer.valueOf(id));
			// SQL errors are logged and not rethrown, so the value returned below is 1 in every
			// case that gets past the id parse.
			stmt.execute();
		} catch (SQLException e) {
			logger.error("sql_updateNoReportTask_" + e.getMessage(), e);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
				
			} catch (SQLException e) {

				e.printStackTrace();
			}
		}
		return 1;
	}
	
	/**
	 * Builds a filtered query on sms_submit_noreport from the param map, where every empty or
	 * missing key adds no condition. It returns at most pageSize rows ordered by sid, keyed by
	 * uppercase names. Unlike getNoReportTask, SQL errors propagate to the caller.
	 */
	public List<Map<String, String>> listNoReportFromDB(Map<String, String> param, int pageSize, int currentPage) throws SQLException {
		PreparedStatement stmt = null;
		Connection conn=null;
		List<Map<String, String>> list=new ArrayList<Map<String,String>>();
		// values bound to the "?" placeholders, in order
		List<String> args = new ArrayList<String>();
		String sql = "";
		StringBuilder sb=new StringBuilder();
		sb.append("select t1.sid,t1.taskid,t1.mdn,t1.sp_id,t1.channelid,t1.callmdn,t1.send_time,t1.sign,t1.sizes,t1.num,t1.messageid,t1.sn,t1.res_content ");
		sb.append("from sms_submit_noreport t1 ");
		// "1=1" lets every optional condition below start with " and ", whether or not any comes
		// before it.
		sb.append("where 1=1 ");
		
		String taskid = param.get("taskid");

		if (taskid != null && !"".equals(taskid)) {
			sb.append(" and t1.taskid =?");
			args.add(taskid);
		}
		
		
		String res_content = param.get("content");

		if (res_content != null && !"".equals(res_content)) {
			sb.append(" and t1.res_content like ?");
			// Wraps the text in % so that it matches anywhere in res_content.
			args.add("%" + res_content + "%");
		}
		
		String mdn = param.get("phones");
		if (mdn != null && !"".equals(mdn)) {
			sb.append(" and t1.mdn in (");
			// Each comma-separated phone gets its own placeholder, so "a, b" becomes "in (?,?)"
			// with the trimmed args "a" and "b".
			String[] phones = mdn.split(",");
			for (int i = 0; i < phones.length; i++) {
				sb.append(i == 0 ? "?" : ",?");
				args.add(phones[i].trim());
			}
			sb.append(")");
		}
		
		String sp_id=param.get("sp_id");
		if (sp_id != null && !"".equals(sp_id)) {
			sb.append(" and t1.sp_id=?");
			args.add(sp_id);
		}
		
		
		String channelid=param.get("channelid");
        if(channelid!=null&&!"".equals(channelid)){
       	 sb.append(" and t1.channelid=?");
        	args.add(channelid);
        }
        
       
        String starttime = param.get("starttime");
		if (starttime != null && !"".equals(starttime)) {
			sb.append(" and t1.send_time>=str_to_date(?");
			args.add(starttime);
			sb.append(",'%Y-%m-%d %H:%i:%s') ");
			
			// send_time is compared with the full timestamp, but create_time is compared with only
			// the first ten characters parsed as a date. A value in the form yyyy-MM-dd HH:mm:ss
			// therefore keeps all rows created on that day from midnight on.
			if(starttime.length()>=10){
				
			sb.append(" and t1.create_time>=str_to_date(?");
			args.add(starttime.substring(0,10));
			sb.append(",'%Y-%m-%d') ");
			}
			else{
				sb.append(" and t1.create_time>=str_to_date(?");
				args.add(starttime);
				sb.append(",'%Y-%m-%d %H:%i:%s') ");
			}
		}

		String endtime = param.get("endtime");
		if (endtime != null && !"".equals(endtime)) {
			// Adding 5 seconds means rows sent up to 5 seconds after endtime are still included.
			sb.append(" and t1.send_time<DATE_ADD(str_to_date(?");
			args.add(endtime);
			sb.append(",'%Y-%m-%d %H:%i:%s'),INTERVAL 5 SECOND) ");
			
			 // create_time is bounded by the start of the day after endtime's date, so every row
			 // created on the end day is kept.
			 if(endtime.length()>=10){
					sb.append(" and t1.create_time<DATE_ADD(str_to_date(?");
					args.add(endtime.substring(0,10));
					sb.append(",'%Y-%m-%d'),INTERVAL 1 DAY) ");
				}
				else{
					sb.append(" and t1.create_time<DATE_ADD(str_to_date(?");
					args.add(endtime);
					sb.append(",'%Y-%m-%d %H:%i:%s'),INTERVAL 5 SECOND) ");
				} 
		}

		
		String sign = param.get("sign");
		if (sign != null && !"".equals(sign)) {
			sb.append(" and t1.sign= ?");
			args.add(sign);
		}
		String province = param.get("province");
		if(StrUtil.isNotBlank(province)) {
			sb.append(" and t1.province = ?");
			args.add(province);
		}
		String otype = param.get("otype");
		if(StrUtil.isNotBlank(otype)) {
			sb.append(" and t1.otype=?");
			args.add(otype);
		}
		String timeout = param.get("timeout");
		if (timeout != null && "1".equals(timeout)) {
			// This condition uses a literal and adds no bind value, so args stay in step with the
			// placeholders.
			sb.append(" and t1.messageid= '1'");
		} 
		sb.append(" order by sid");
        sb.append(" limit ");
        // pageSize is an int, so appending it directly cannot inject text into the SQL.
        sb.append(pageSize);
		sql = sb.toString();
		
		
		try {
			conn = DbUtil.getConnection();
			logger.info("listReportFromDB:"+sql);
			stmt = conn.prepareStatement(sql);
			// Placeholders are bound in the order they were appended, which is why args is filled
			// alongside sb.
			for (int i = 0; i < args.size(); i++) {
				stmt.setString(i + 1, args.get(i));
			}
			ResultSet rs=stmt.executeQuery();
			while(rs.next()){
				Map<String, String> map=new HashMap<String, String>();
				map.put("ID", rs.getString(1));
				map.put("TASKID", rs.getString(2));
				map.put("MDN", rs.getString(3));
				map.put("SPID", rs.getString(4));
				map.put("CHANNELID", rs.getString(5));
				map.put("CALLMDN", rs.getString(6));
				map.put("SEND_TIME", rs.getString(7));
				map.put("SIGN", rs.getString(8));
				map.put("SIZES", rs.getString(9));
				map.put("NUM", rs.getString(10));
				map.put("MSGID", rs.getString(11));
				// A null SN or content becomes "", so callers can use these two values without a
				// null check.
				map.put("SN", rs.getString(12)==null?"":rs.getString(12));
				map.put("CONTENT", rs.getString(13)==null?"":rs.getString(13));
				list.add(map);
			}
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				
				e.printStackTrace();
			}
		}	
		return list;
		
	}
	
	/**
	 * Counts sms_arrive rows that match the uppercase TASKID, MDN and NUM keys, which are the keys
	 * listNoReportFromDB writes. With none of them set, it counts the whole table.
	 */
	public Integer getArriceById(Map<String,String> param) throws SQLException {
		PreparedStatement stmt = null;
		Connection conn=null;
		Integer count=0;
		// values bound to the "?" placeholders, in order
		List<String> args = new ArrayList<String>();
		String sql = "";
		StringBuilder sb=new StringBuilder();
		sb.append("select count(1) count from sms_arrive where 1=1 ");
		
		String taskid = param.get("TASKID");

		if (taskid != null && !"".equals(taskid)) {
			sb.append(" and taskid =?");
			args.add(taskid);
		}
		String mdn=param.get("MDN");
		if (mdn != null && !"".equals(mdn)) {
			sb.append(" and mdn =?");
			args.add(mdn);
		}
		String num=param.get("NUM");
		if (num != null && !"".equals(num)) {
			sb.append(" and num =?");
			args.add(num);
		}
		sql = sb.toString();
		
		try {
			conn = DbUtil.getConnection();
			logger.info("getArriceById:"+sql);
			stmt = conn.prepareStatement(sql);
			for (int i = 0; i < args.size(); i++) {
				stmt.setString(i + 1, args.get(i));
			}
			ResultSet rs=stmt.executeQuery();
			// count(1) yields exactly one row, so the loop reads one value. The 0 set above is
			// returned only if no row comes back.
			while(rs.next()){
				count=rs.getInt(1);
			}
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				
				e.printStackTrace();
			}
		}	
		return count;
		
	}
}

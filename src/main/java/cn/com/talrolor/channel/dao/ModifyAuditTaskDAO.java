/*
 * Builds and runs JDBC statements over two tables. sms_audit_content_modify holds task rows
 * (source and replacement content, spids, otype, limitsize); getModifyTask reads them, and
 * updateAuditTaskStatus and updateAuditTaskRemark write them back. sms_api_audit_task holds the
 * messages that those tasks rewrite. Statements against it are assembled in a StringBuilder with
 * optional filters. Each filter appends its placeholders and pushes its values onto a params list
 * in the same order, and bindParams binds that list by position. Each public method opens its own
 * connection from DbUtil and closes the statement and connection in finally, so no state is kept
 * between calls.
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

public class ModifyAuditTaskDAO extends BaseDAO {
	private static Logger logger = LoggerFactory.getLogger(ModifyAuditTaskDAO.class);
	@Override
	public void init() throws SQLException {
		
	}
	
	/**
	 * Appends one placeholder per comma-separated id and adds each trimmed id as a String
	 * parameter. For example, "12, 34" yields " and sp_id in (?,?)" with params "12" and "34".
	 * String.split drops trailing empty pieces, so "12,34," gives the same two, while "12,,34"
	 * gives three placeholders with an empty string in the middle. Callers only invoke it for a
	 * non-empty spids.
	 */
	private static void appendSpidsIn(StringBuilder sql, List<Object> params, String spids){
		sql.append(" and sp_id in (");
		String[] ids = spids.split(",");
		for(int i=0;i<ids.length;i++){
			if(i>0){
				sql.append(",");
			}
			sql.append("?");
			params.add(ids[i].trim());
		}
		sql.append(")");
	}
	
	/**
	 * Binds params positionally from JDBC index 1, so list order must equal placeholder order in
	 * the SQL. Integer values go through setInt, which is how LIMIT counts are bound. Every other
	 * value is cast to String, so adding any other type would throw ClassCastException.
	 */
	private static void bindParams(PreparedStatement stmt, List<Object> params) throws SQLException{
		for(int i=0;i<params.size();i++){
			Object p = params.get(i);
			if(p instanceof Integer){
				stmt.setInt(i+1, (Integer)p);
			}else{
				stmt.setString(i+1, (String)p);
			}
		}
	}
	/**
	 * 获取替换字符任务
	 * @return
	 */
	public static List<Map<String,String>> getModifyTask(){
		PreparedStatement stmt = null;
		Connection conn = null;
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		// Only rows with status 1 and source_type 0 are read; both update methods for this table
		// use the same source_type filter.
		String sql = "select id,src_content,mobile_content,template_content,content_type,spids,otype,remark,limitsize from sms_audit_content_modify where status=1 and source_type=0";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while(rs.next()){
				// Every column is read as a String and keyed by its column name, so numeric fields
				// such as id and limitsize reach callers as text.
				Map<String,String> map = new HashMap<String,String>();
				map.put("id", rs.getString(1));
				map.put("src_content", rs.getString(2));
				map.put("mobile_content", rs.getString(3));
				map.put("template_content", rs.getString(4));
				map.put("content_type", rs.getString(5));
				map.put("spids", rs.getString(6));
				map.put("otype", rs.getString(7));
				map.put("remark", rs.getString(8));
				map.put("limitsize", rs.getString(9));
				list.add(map);
			}
		} catch (SQLException e) {
			// On an SQLException the trace is printed, and the rows collected so far are returned,
			// which may be an empty list.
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
		return list;
	}
	
	
	/**
	 * 查询待审通道类型短信
	 * @param spids
	 * @param res_content
	 * @param otype
	 * @return
	 * @throws SQLException
	 */
	public static List<Map<String,String>> listAuditSmsFromDB(String spids,String res_content,String otype,String lastId) throws SQLException{
		PreparedStatement stmt = null;
		Connection conn = null;
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder();
		sql.append("select id,content,otype from sms_api_audit_task where status=1 ");
		// A null or empty spids means no sp_id filter; the same rule holds for every optional
		// filter below.
		if(spids!=null&&!"".equals(spids)){
			appendSpidsIn(sql, params, spids);
		}
		
		if(res_content!=null&&!"".equals(res_content)){
			sql.append(" and content like ?");
			// The term is wrapped in % so it matches anywhere in content; any % or _ inside
			// res_content still acts as a wildcard.
			params.add("%"+res_content+"%");
		}
		// An otype of "0" is treated like an empty one and adds no filter.
		if(otype!=null&&!"".equals(otype)&&!"0".equals(otype)){
			sql.append(" and otype=?");
			params.add(otype);
		}
		// Rows come back ordered by id and capped at 1000, so passing the id of the last row of
		// one batch makes the next call return the rows after it.
		if(lastId!=null&&!"".equals(lastId)){
			sql.append(" and id>?");
			params.add(lastId);
		}
		sql.append(" order by id,otype");
		sql.append(" limit 1000");
		try {
			conn = DbUtil.getConnection();
			// The logged text still holds the ? placeholders, not the bound values.
			logger.info("listAuditSmsFromDB:"+sql);
			stmt = conn.prepareStatement(sql.toString());
			bindParams(stmt, params);
			ResultSet rs = stmt.executeQuery();
			while(rs.next()){
				Map<String,String> map = new HashMap<String,String>();
				map.put("id", rs.getString(1));
				map.put("content", rs.getString(2));
				map.put("otype", rs.getString(3));
				list.add(map);
			}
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
	 * 批量修改待审短信
	 * @param spids
	 * @param res_content
	 * @param otype
	 * @return
	 * @throws SQLException
	 */
	public static int updateAuditSmsFromDB(String spids,String res_content,String otype,String limitsize,String oldword,String newword,String newSign) throws SQLException{
		PreparedStatement stmt = null;
		Connection conn = null;
		StringBuilder sql = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		// The two replace() values go into params first because their placeholders come first in
		// the SQL. The optional sign placeholder follows, then the WHERE filters.
		String sqlstr = "update sms_api_audit_task set content=replace(content,?,?)";
		// String.valueOf turns a null oldword or newword into the text "null" rather than SQL
		// NULL.
		params.add(String.valueOf(oldword));
		params.add(String.valueOf(newword));
		if(newSign!=null&&!"".equals(newSign)){
			sql.append(sqlstr).append(",sign=?");
			params.add(newSign);
		}else{
			sql.append(sqlstr);
		}
		
		sql.append(" where status=1 ");
		if(spids!=null&&!"".equals(spids)){
			appendSpidsIn(sql, params, spids);
		}
		
		if(res_content!=null&&!"".equals(res_content)){
			sql.append(" and content like ?");
			params.add("%"+res_content+"%");
		}
		if(otype!=null&&!"".equals(otype)&&!"0".equals(otype)){
			sql.append(" and otype=?");
			params.add(otype);
		}
		// limitsize caps how many matching rows change. " 500 " is trimmed and bound as Integer
		// 500 through setInt. A non-numeric value throws NumberFormatException here, before any
		// connection is opened.
		if(limitsize!=null&&!"".equals(limitsize)){
			sql.append(" limit ?");
			params.add(Integer.valueOf(limitsize.trim()));
		}
		try {
			conn = DbUtil.getConnection();
			logger.info("updateAuditSmsFromDB:"+sql);
			stmt = conn.prepareStatement(sql.toString());
			bindParams(stmt, params);
			// Returns the row count reported by the driver; an SQLException propagates to the
			// caller.
			int rs = stmt.executeUpdate();
			return rs;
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
	}
	
	/**
	 * Returns 1 whether or not the update matched a row, or 0 after an SQLException. An id that is not an integer
	 * throws an uncaught NumberFormatException.
	 */
	public static int updateAuditTaskStatus(String id,int status){
		PreparedStatement stmt = null;
		Connection conn = null;
		// Writes only where source_type is 0, the same rows getModifyTask reads.
		String sql = "update sms_audit_content_modify set status = ? where id =? and source_type=0";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, status);
			stmt.setInt(2, Integer.valueOf(id));
			stmt.execute();
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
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
	 * donetime is taken from the database clock, not the JVM. The return value is always 1.
	 */
	public static int updateAuditTaskRemark(String id,String remark,int donenum){
		PreparedStatement stmt = null;
		Connection conn = null;
		// donenum replaces the stored count rather than adding to it.
		String sql = "update sms_audit_content_modify set remark = ?,donetime=now(),donenum=? where id =? and source_type=0";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, remark);
			stmt.setInt(2, donenum);
			stmt.setInt(3, Integer.valueOf(id));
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
	 * Overwrites content in status-1 rows whose content equals the task's src_content exactly. The
	 * task's spids, and the otype and limitsize arguments, can narrow the match further. Returns
	 * the affected row count, or 0 after an SQLException.
	 */
	public static int updateAuditTaskContent(Map<String,String> param,String new_content,String otype,String limitsize){
		PreparedStatement stmt = null;
		Connection conn = null;
		StringBuilder sql =new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		sql.append("update sms_api_audit_task set content = ? where status=1 ");
		params.add(new_content);
		try {
			String spids = param.get("spids");
			if(spids!=null&&!"".equals(spids)){
				appendSpidsIn(sql, params, spids);
			}
			
			String src_content = param.get("src_content");
			// This is an exact match rather than LIKE. If the map has no src_content, NULL is
			// bound, and content = NULL matches no row.
			sql.append(" and content=? ");
			params.add(src_content);
			if(otype!=null&&!"".equals(otype)&&!"0".equals(otype)){
				sql.append(" and otype=?");
				params.add(otype);
			}
			// A non-numeric limitsize throws NumberFormatException, which the catch below does not
			// handle. The finally block still runs, but nothing is open yet.
			if(limitsize!=null&&!"".equals(limitsize)){
				sql.append(" limit ?");
				params.add(Integer.valueOf(limitsize.trim()));
			}
			conn = DbUtil.getConnection();
			logger.info("updateAuditTaskContent:"+sql);
			stmt = conn.prepareStatement(sql.toString());
			bindParams(stmt, params);
			int result = stmt.executeUpdate();
			return result;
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
		return 0;
	}
	
	/**
	 * Sets sign as well as content, even when newsign is null, and applies only the spids and
	 * exact src_content filters: no otype and no limit.
	 */
	public static int updateAuditTaskContent(String id,Map<String,String> param,String new_content,String newsign){
		PreparedStatement stmt = null;
		Connection conn = null;
		StringBuilder sql =new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		sql.append("update sms_api_audit_task set content = ?,sign=? where status=1 ");
		params.add(new_content);
		params.add(newsign);
		try {
			String spids = param.get("spids");
			if(spids!=null&&!"".equals(spids)){
				appendSpidsIn(sql, params, spids);
			}
			
			String src_content = param.get("src_content");
			sql.append(" and content=? ");
			params.add(src_content);
			conn = DbUtil.getConnection();
			logger.info("updateAuditTaskContent:"+sql);
			stmt = conn.prepareStatement(sql.toString());
			bindParams(stmt, params);
			int result = stmt.executeUpdate();
			return result;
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
		return 0;
	}
	
	/**
	 * Sets both content and sign, matches the exact src_content, and applies the optional spids,
	 * otype and limitsize filters.
	 */
	public static int updateAuditTaskContent(Map<String,String> param,String new_content,String newsign,String otype,String limitsize){
		PreparedStatement stmt = null;
		Connection conn = null;
		StringBuilder sql =new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		sql.append("update sms_api_audit_task set content = ?,sign=? where status=1 ");
		params.add(new_content);
		params.add(newsign);
		try {
			String spids = param.get("spids");
			if(spids!=null&&!"".equals(spids)){
				appendSpidsIn(sql, params, spids);
			}
			
			String src_content = param.get("src_content");
			sql.append(" and content=? ");
			params.add(src_content);
			if(otype!=null&&!"".equals(otype)&&!"0".equals(otype)){
				sql.append(" and otype=?");
				params.add(otype);
			}
			if(limitsize!=null&&!"".equals(limitsize)){
				sql.append(" limit ?");
				params.add(Integer.valueOf(limitsize.trim()));
			}
			conn = DbUtil.getConnection();
			logger.info("updateAuditTaskContent:"+sql);
			stmt = conn.prepareStatement(sql.toString());
			bindParams(stmt, params);
			int result = stmt.executeUpdate();
			return result;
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
		return 0;
	}
	
	/**通道任务复审修改短信签名**/
	public static int updateAuditTaskContent(String id,String new_content,String otype,String sign,String limitsize){
		PreparedStatement stmt = null;
		Connection conn = null;
		StringBuilder sql =new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		sql.append("update sms_api_audit_task set content = ? ");
		params.add(new_content);
		if(sign!=null&&!"".equals(sign)){
			sql.append(" ,sign=?");
			params.add(sign);
		}
		sql.append(" where status=1 ");
		try {
				sql.append(" and id=?");
				// id is bound as a String, so a null id becomes the text "null".
				params.add(String.valueOf(id));
			if(otype!=null&&!"".equals(otype)&&!"0".equals(otype)){
				sql.append(" and otype=?");
				params.add(otype);
			}
			conn = DbUtil.getConnection();
			logger.info("updateAuditTaskContent:"+sql);
			stmt = conn.prepareStatement(sql.toString());
			bindParams(stmt, params);
			int result = stmt.executeUpdate();
			return result;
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
		return 0;
	}
}

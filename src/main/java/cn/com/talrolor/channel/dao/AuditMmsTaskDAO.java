/*
 * Reads and changes rows of the MMS API audit-task table, plus a few SMS audit and SP config
 * tables, over JDBC, mapping each task row into an AuditApiTask. Each method gets its own
 * connection from DbUtil, runs one prepared statement, and closes the statement and then the
 * connection in a finally block, so calls share no connection state. Query methods catch every
 * exception, print it, and return the rows gathered so far. Update and delete methods return true
 * only when the update count is positive. The delete-by-id methods turn a comma-separated id
 * string into a list with splitIds and build a matching parameter list with placeholders.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.entry.AuditApiTask;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuditMmsTaskDAO extends BaseDAO {

	protected static Log      logger     = LogFactory.getLog(AuditMmsTaskDAO.class);
	/**
	 * Holds no bind definitions, so init passes the inherited defines field an empty array.
	 */
	private final static BindDefine[] thisDefines   = {

	};
	private static final String  insertSqlCode = " ";

	/**
	 * Sets the inherited insertSql and defines fields from this class's constants; none of the
	 * query, update or delete methods below read them.
	 */
	public void init() throws SQLException {
		insertSql = insertSqlCode;
		defines = thisDefines;
	}

	/**
	 * Joined into the SQL text each time a limited query builds its string, so a new value takes
	 * effect on the next call; only getListAuditTask and getListAuditTaskByContent use it.
	 */
	public static int LIMIT=5000;

	
	/**
	 * 查询要审核的彩信任务,根据状态
	 * @return
	 */
	public List<AuditApiTask> getListAuditTask(int status) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<AuditApiTask> list = new ArrayList<AuditApiTask>();
		try {
			conn = DbUtil.getConnection();
			// The MySQL-style "limit 0,N" returns at most N rows from offset 0, with no ORDER BY.
			// With LIMIT 5000 and 7000 matching rows, this call returns 5000 and the other 2000
			// are not included.
			String sql = "select t1.id,sp_id,content,total,allnumber,unicomnumber,mobilenumber,telecomnumber,task_type,send_type,unicommdns,mobilemdns,telcommdns,extendaccessnum,sn,msgfmt,ltcontent,dxcontent,changeflag,t1.operator,t1.createtime,t1.createid,intermdns,unicom_vars,mobile_vars,telcom_vars,otype from mms_api_audit_task t1 where t1.status=?  limit 0,"+LIMIT;
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, status);
			// No separate close is needed, because JDBC closes a statement's current result set
			// when stmt is closed in the finally block.
			ResultSet rs = stmt.executeQuery();
			while(rs.next()){
				AuditApiTask map=new AuditApiTask();
				map.setTaskId(rs.getString("id"));
				map.setSpId(rs.getString("sp_id"));
				map.setContent(rs.getString("content"));
				// getInt returns 0 for SQL NULL, so a missing count is read as 0 instead of
				// raising an error.
				map.setTotal(rs.getInt("total"));
				map.setAllnumber(rs.getInt("allnumber"));
				map.setUnicomnumber(rs.getInt("unicomnumber"));
				map.setMobilenumber(rs.getInt("mobilenumber"));
				map.setTelecomnumber(rs.getInt("telecomnumber"));
				map.setTaskType(rs.getInt("task_type"));
				map.setSendType(rs.getInt("send_type"));
				// A NULL number list becomes "" for the three per-carrier mdns fields, while other
				// string columns such as sn and intermdns stay null when NULL.
				map.setUnicommdns(rs.getString("unicommdns")==null?"":rs.getString("unicommdns"));
				map.setMobilemdns(rs.getString("mobilemdns")==null?"":rs.getString("mobilemdns"));
				map.setTelcommdns(rs.getString("telcommdns")==null?"":rs.getString("telcommdns"));
				// The extendaccessnum column is stored as the task's subPort.
				map.setSubPort(rs.getString("extendaccessnum"));
				map.setSn(rs.getString("sn"));
				map.setMsgfmt(rs.getString("msgfmt"));
				map.setLtcontent(rs.getString("ltcontent"));
				map.setDxcontent(rs.getString("dxcontent"));
				map.setChangeFlag(rs.getInt("changeflag"));
				// The three PaNum fields are not read from the table; every mapped task starts
				// with them empty.
				map.setUnicomPaNum("");
				map.setMobilePaNum("");
				map.setTelcomPaNum("");
				map.setOperator(rs.getString("operator"));
				map.setCreatetime(rs.getTimestamp("createtime"));
				map.setCreateid(rs.getString("createid"));
				map.setIntermdns(rs.getString("intermdns"));
				
				 map.setUnicom_vars(rs.getString("unicom_vars"));
				  map.setMobile_vars(rs.getString("mobile_vars"));
				  map.setTelcom_vars(rs.getString("telcom_vars"));
				  map.setOtype(rs.getString("otype"));
				list.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {	//释放资源
			try {
				if(stmt!=null){
					stmt.close();
				}
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	/**
	 * 根据彩信内容和sp_id查询状态为-1的任务
	 * @param auditApiTask
	 * @return
	 */
	public List<AuditApiTask> getListAuditTaskByContent(AuditApiTask auditApiTask) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<AuditApiTask> list = new ArrayList<AuditApiTask>();
		try {
			conn = DbUtil.getConnection();
			// Uses the same row mapping as getListAuditTask, but the status is fixed and content
			// and sp_id must also match. This select list has no otype column.
			String sql = "select t1.id,sp_id,content,total,allnumber,unicomnumber,mobilenumber,telecomnumber,task_type,send_type,unicommdns,mobilemdns,telcommdns,extendaccessnum,sn,msgfmt,ltcontent,dxcontent,changeflag,t1.operator,t1.createtime,t1.createid,intermdns,unicom_vars,mobile_vars,telcom_vars from mms_api_audit_task t1 where t1.status=? and t1.content=? and t1.sp_id=?  limit 0,"+LIMIT;
			stmt = conn.prepareStatement(sql);
			// -1 is the status that updateListAuditTask writes, so this finds tasks already marked
			// by that method.
			stmt.setInt(1, -1);
			// Equality never matches SQL NULL, so a task with null content or null spId yields an
			// empty list.
			stmt.setString(2, auditApiTask.getContent());
			stmt.setString(3, auditApiTask.getSpId());
			ResultSet rs = stmt.executeQuery();
			while(rs.next()){
				AuditApiTask map=new AuditApiTask();
				map.setTaskId(rs.getString("id"));
				map.setSpId(rs.getString("sp_id"));
				map.setContent(rs.getString("content"));
				map.setTotal(rs.getInt("total"));
				map.setAllnumber(rs.getInt("allnumber"));
				map.setUnicomnumber(rs.getInt("unicomnumber"));
				map.setMobilenumber(rs.getInt("mobilenumber"));
				map.setTelecomnumber(rs.getInt("telecomnumber"));
				map.setTaskType(rs.getInt("task_type"));
				map.setSendType(rs.getInt("send_type"));
				map.setUnicommdns(rs.getString("unicommdns")==null?"":rs.getString("unicommdns"));
				map.setMobilemdns(rs.getString("mobilemdns")==null?"":rs.getString("mobilemdns"));
				map.setTelcommdns(rs.getString("telcommdns")==null?"":rs.getString("telcommdns"));
				map.setSubPort(rs.getString("extendaccessnum"));
				map.setSn(rs.getString("sn"));
				map.setMsgfmt(rs.getString("msgfmt"));
				map.setLtcontent(rs.getString("ltcontent"));
				map.setDxcontent(rs.getString("dxcontent"));
				map.setChangeFlag(rs.getInt("changeflag"));
				map.setUnicomPaNum("");
				map.setMobilePaNum("");
				map.setTelcomPaNum("");
				map.setOperator(rs.getString("operator"));
				map.setCreatetime(rs.getTimestamp("createtime"));
				map.setCreateid(rs.getString("createid"));
				map.setIntermdns(rs.getString("intermdns"));
				
				
				map.setUnicom_vars(rs.getString("unicom_vars"));
				map.setMobile_vars(rs.getString("mobile_vars"));
				map.setTelcom_vars(rs.getString("telcom_vars"));
				
				list.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {	//释放资源
			try {
				if(stmt!=null){
					stmt.close();
				}
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * 根据审核状态，查询出彩信审核内容分组
	 * @param status
	 * @return
	 */
	public List<AuditApiTask> getListAuditTaskContent(int status) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<AuditApiTask> list = new ArrayList<AuditApiTask>();
		try {
			conn = DbUtil.getConnection();
			// Returns one row per distinct content and sp_id pair, with no LIMIT. Three tasks
			// sharing a pair plus one other task give two entries. Each entry carries only spId
			// and content, which is the pair getListAuditTaskByContent filters on.
			String sql = "select sp_id,content from mms_api_audit_task t1 where t1.status=?  group by content,sp_id";
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, status);
			ResultSet rs = stmt.executeQuery();
			while(rs.next()){
				AuditApiTask map=new AuditApiTask();
				map.setSpId(rs.getString("sp_id"));
				map.setContent(rs.getString("content"));
				list.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {	//释放资源
			try {
				if(stmt!=null){
					stmt.close();
				}
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	
	
	
	/**
	 * 根据批次号查询状态为2的短信审核任务
	 * @return
	 */
	public static List<AuditApiTask> getListDeductAuditTask1(String batchId) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<AuditApiTask> list = new ArrayList<AuditApiTask>();
		try {
			conn = DbUtil.getConnection();
			String sql = "select t1.id,sp_id,content,total,allnumber,unicomnumber,mobilenumber,telecomnumber,task_type,send_type,unicommdns,mobilemdns,telcommdns,extendaccessnum,sn,msgfmt,ltcontent,dxcontent,changeflag,t1.operator,t1.createtime,t1.createid,intermdns from sms_api_audit_task t1 where t1.status=2 and auditid=?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, batchId);
			ResultSet rs = stmt.executeQuery();
			while(rs.next()){
				AuditApiTask map=new AuditApiTask();
				map.setTaskId(rs.getString("id"));
				map.setSpId(rs.getString("sp_id"));
				map.setContent(rs.getString("content"));
				map.setTotal(rs.getInt("total"));
				map.setAllnumber(rs.getInt("allnumber"));
				map.setUnicomnumber(rs.getInt("unicomnumber"));
				map.setMobilenumber(rs.getInt("mobilenumber"));
				map.setTelecomnumber(rs.getInt("telecomnumber"));
				map.setTaskType(rs.getInt("task_type"));
				map.setSendType(rs.getInt("send_type"));
				map.setUnicommdns(rs.getString("unicommdns")==null?"":rs.getString("unicommdns"));
				map.setMobilemdns(rs.getString("mobilemdns")==null?"":rs.getString("mobilemdns"));
				map.setTelcommdns(rs.getString("telcommdns")==null?"":rs.getString("telcommdns"));
				map.setSubPort(rs.getString("extendaccessnum"));
				map.setSn(rs.getString("sn"));
				map.setMsgfmt(rs.getString("msgfmt"));
				map.setLtcontent(rs.getString("ltcontent"));
				map.setDxcontent(rs.getString("dxcontent"));
				map.setChangeFlag(rs.getInt("changeflag"));
				map.setUnicomPaNum("");
				map.setMobilePaNum("");
				map.setTelcomPaNum("");
				map.setOperator(rs.getString("operator"));
				map.setCreatetime(rs.getTimestamp("createtime"));
				map.setCreateid(rs.getString("createid"));
				map.setIntermdns(rs.getString("intermdns"));
				list.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {	//释放资源
			try {
				if(stmt!=null){
					stmt.close();
				}
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * 查询start_cycle=1且deduct_flag=1的sp特殊配置，按sp_id存放
	 * @return 出错时返回null
	 */
	public static Map<String,Map<String,String>> getSpSpecialConfigList1(){
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			Map<String,Map<String,String>> listMap = new HashMap<String, Map<String,String>>();
			String sql = "SELECT sp_id,unknown,arrive,deduct_city,deduct_mdn,is_valid_mdn,deduct_flag,mobile,unicom,telecom,delay_second,start_num,start_cycle from sms_sp_special_config where start_cycle=1 and deduct_flag=1";
			stmt = conn.prepareStatement(sql);
			ResultSet resultSet = stmt.executeQuery();
			if(resultSet!=null){
				while(resultSet.next()){
					Map<String,String> map=new HashMap<String, String>();
					// Rows with a null or empty sp_id are skipped, because they would have no
					// usable key.
					if(resultSet.getString(1) != null && !"".equals(resultSet.getString(1))){
						map.put("sp_id",resultSet.getString(1)); 
						map.put("unknown",resultSet.getString(2));
						map.put("arrive", resultSet.getString(3)); 
						map.put("deduct_city", resultSet.getString(4));
						map.put("deduct_mdn",resultSet.getString(5));
						map.put("is_valid_mdn", resultSet.getString(6));
						map.put("deduct_flag", resultSet.getString(7));
						map.put("mobile", resultSet.getString(8));
						map.put("unicom", resultSet.getString(9));
						map.put("telecom", resultSet.getString(10));
						map.put("delay_second", resultSet.getString(11));
						map.put("start_num", resultSet.getString(12));
						map.put("start_cycle", resultSet.getString(13));
						// If two rows share an sp_id, the later row overwrites the earlier one.
						listMap.put(resultSet.getString(1), map);
					}
				}
			}
			return listMap;
		} catch (Exception e) {
			e.printStackTrace();
			// Null signals failure and differs from the empty map returned when no row matches.
			return null;
		}finally{
			try {
				if(stmt!=null){
					stmt.close();
				}
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 修改要审核的彩信任务
	 *
	 * @return
	 */
	public static boolean updateListAuditTask(String taskId) {
		boolean b=false;
		Connection conn = null;
		PreparedStatement stmt = null;
		String sql = "update mms_api_audit_task set status=-1 where id =?";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, taskId);
			int num = stmt.executeUpdate();
			if (num > 0){
				b = true;
			}
		}catch (Exception e){
			e.printStackTrace();
			logger.error(e);
			b = false;
		} finally {	//释放资源
			try {
				if(stmt!=null){
					stmt.close();
				}
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return b;
	}
	/**
	 * 根据id删除彩信任务
	 * @param taskIds
	 * @return
	 */
	public static boolean deleteListAuditTaskById(String taskIds) {
		boolean b=false;
		Connection conn = null;
		PreparedStatement stmt = null;
		List<String> ids = splitIds(taskIds);
		String sql = "delete from mms_api_audit_task where id in ("+placeholders(ids.size())+")";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			for (int i = 0; i < ids.size(); i++) {
				stmt.setString(i + 1, ids.get(i));
			}
			int num = stmt.executeUpdate();
			if (num > 0){
				b = true;
			}
		}catch (Exception e){
			e.printStackTrace();
			logger.error(e);
			b = false;
		} finally {	//释放资源
			try {
				if(stmt!=null){
					stmt.close();
				}
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return b;
	}
	/**
	 * Same as the one-argument form, but otype is bound after the ids at index ids.size()+1. With
	 * two ids it is parameter 3, and with none it is parameter 1 after "id in (NULL)".
	 */
	public static boolean deleteListAuditTaskById(String taskIds,String otype) {
		boolean b=false;
		Connection conn = null;
		PreparedStatement stmt = null;
		List<String> ids = splitIds(taskIds);
		String sql = "delete from mms_api_audit_task where id in ("+placeholders(ids.size())+") and otype=?";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			for (int i = 0; i < ids.size(); i++) {
				stmt.setString(i + 1, ids.get(i));
			}
			stmt.setString(ids.size() + 1, otype);
			int num = stmt.executeUpdate();
			if (num > 0){
				b = true;
			}
		}catch (Exception e){
			e.printStackTrace();
			logger.error(e);
			b = false;
		} finally {	//释放资源
			try {
				if(stmt!=null){
					stmt.close();
				}
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return b;
	}

	/**
	 * Splits on commas and trims each part. One pair of surrounding single quotes is removed only
	 * when the part is at least two characters long. Parts that end up empty are dropped, while
	 * order and duplicates are kept. Examples: "'x'" gives x, a lone "'" stays as is, and "''" is
	 * dropped. Null gives an empty list.
	 */
	private static List<String> splitIds(String taskIds) {
		List<String> ids = new ArrayList<String>();
		if (taskIds == null) {
			return ids;
		}
		for (String part : taskIds.split(",")) {
			String id = part.trim();
			if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
				id = id.substring(1, id.length() - 1);
			}
			if (id.length() > 0) {
				ids.add(id);
			}
		}
		return ids;
	}

	/**
	 * Returns count question marks joined by commas, so 3 gives "?,?,?". Zero gives "NULL" so the
	 * IN list is still valid SQL, and "IN (NULL)" matches no row.
	 */
	private static String placeholders(int count) {
		if (count == 0) {
			return "NULL";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('?');
		}
		return sb.toString();
	}

	/**
	 * 删除审核任务的上行信息
	 * @param ids
	 * @return
	 */
	public static boolean deleteAuditkBatchId1(String ids) {
		boolean b=false;
		Connection conn = null;
		PreparedStatement stmt = null;
		String sql = "delete from sms_audit_batchid where batchid=?";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, ids);
			int num = stmt.executeUpdate();
			if (num > 0){
				b = true;
			}
		}catch (Exception e){
			e.printStackTrace();
			logger.error(e);
			b = false;
		} finally {	//释放资源
			try {
				if(stmt!=null){
					stmt.close();
				}
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return b;
	}
}

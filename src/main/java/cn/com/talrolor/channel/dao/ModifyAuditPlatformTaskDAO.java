/*
 * Reads pending content-modification requests from sms_audit_content_modify (status 1, source_type
 * 1) and writes back their status, remark and done count. It also rewrites message content in
 * sms_send_audit_task and sms_send_task, and checks per-carrier counts on a send task. Each method
 * takes its own connection from DbUtil, runs one statement and closes the statement and connection
 * in a finally block, so no connection or transaction spans two calls. SQL failures are logged and
 * swallowed, and the caller gets an empty list, 0, false or "" instead.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <br>
 * <b>功能：</b>更新选择审核提交上游审核内容
 */
public class ModifyAuditPlatformTaskDAO extends BaseDAO {
	/**
	 * Shared by all methods; where the last argument is an exception, SLF4J logs it with its stack
	 * trace.
	 */
	private final Logger logger = LoggerFactory.getLogger(ModifyAuditPlatformTaskDAO.class);

	/**
	 * Left empty, so the DAO needs no setup before its query methods are called.
	 */
	@Override
	public void init() throws SQLException {

	}

	/**
	 * Returns one map per row, keyed by camel-case names and filled by column position, so the key
	 * order must match the select list. On any exception the rows read so far are returned.
	 */
	public List<Map<String, String>> getModifyTaskList() {
		List<Map<String, String>> resultList = new LinkedList<Map<String, String>>();
		PreparedStatement stmt = null;
		Connection conn = null;
		String sql = "select id,src_content,mobile_content,unicom_content,telcom_content,content_type,spids,task_id,template_content,otype from sms_audit_content_modify where status=1 and source_type=1";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			ResultSet resultSet = stmt.executeQuery();
			while (resultSet.next()) {
				Map<String, String> item = new HashMap<String, String>();
				item.put("id", resultSet.getString(1));
				item.put("srcContent", resultSet.getString(2));
				item.put("mobileContent", resultSet.getString(3));
				item.put("unicomContent", resultSet.getString(4));
				item.put("telcomContent", resultSet.getString(5));
				item.put("contentType", resultSet.getString(6));
				item.put("spids", resultSet.getString(7));
				item.put("taskId", resultSet.getString(8));
				item.put("templateContent", resultSet.getString(9));
				item.put("otype", resultSet.getString(10));
				resultList.add(item);
			}
		} catch (Exception e) {
			logger.error("ModifyAuditPlatformTaskDAO :: excuteSql exception => {}", e.getMessage(), e);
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
		return resultList;
	}


	/**
	 * A non-numeric id throws NumberFormatException from parseInt; that is outside the
	 * SQLException catch and reaches the caller.
	 */
	public void updateAuditTaskState(String id, int status) {
		PreparedStatement stmt = null;
		Connection conn = null;
		String sql = "update sms_audit_content_modify set status = ? where id =? and source_type=1";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, status);
			stmt.setInt(2, Integer.parseInt(id));
			stmt.execute();
			logger.info("修改ID为{}的任务记录成功", id);
		} catch (SQLException e) {
			logger.error("修改ID为{}的任务记录失败:{}", new Object[] { id, e.getMessage(), e });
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
	 * donetime is taken from the database clock via now(), not from this JVM. The id is converted
	 * with Integer.valueOf, so a non-numeric id throws to the caller as in updateAuditTaskState.
	 */
	public void updateAuditTaskRemark(String id,String remark,int doneNum) {
		PreparedStatement stmt = null;
		Connection conn = null;
		String sql = "update sms_audit_content_modify set remark = ?,donetime=now(),donenum=? where id =? and source_type=1";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, remark);
			stmt.setInt(2, doneNum);
			stmt.setInt(3, Integer.valueOf(id));
			stmt.execute();
			logger.info("修改ID为{}的备注信息:{}",id,remark);
		} catch (SQLException e) {
			logger.error("修改ID为{}的备注信息失败:{},{}", new Object[] { id,remark, e.getMessage(), e });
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
	 * Returns the number of audit-task rows updated, or 0 after a SQLException. Only rows with
	 * status 1 and the given id and otype are touched. srcContent is bound to LIKE unchanged, so
	 * any % or _ in it acts as a wildcard.
	 */
	public Integer updateAuditTaskContent(String id,String spId, String newContent,String newSign,String srcContent,String otype) {
		PreparedStatement stmt = null;
		Connection conn = null;
		StringBuilder sql = new StringBuilder();
		sql.append("update sms_send_audit_task set content = ? where id = ? and otype = ? and status=1");
		try {
			// sp ids come as a comma separated list and are bound as parameters
			List<String> spIdList = new ArrayList<String>();
			// A null or empty spId adds no sp_id filter at all, so every sp_id matches.
			if (spId != null && !"".equals(spId)) {
				for (String part : spId.split(",")) {
					String value = part.trim();
					// One pair of surrounding single quotes is stripped from each entry. For
					// example "'a', b" yields a and b and produces "sp_id in (?,?)".
					if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
						value = value.substring(1, value.length() - 1);
					}
					spIdList.add(value);
				}
				sql.append(" and sp_id in (");
				for (int i = 0; i < spIdList.size(); i++) {
					if (i > 0)
						sql.append(",");
					sql.append("?");
				}
				sql.append(")");
			}
			sql.append(" and content like ? ");
			conn = DbUtil.getConnection();
			logger.info("updateAuditTaskContent sql:"+sql);
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1,newContent);
			stmt.setString(2,id);
			stmt.setString(3,otype);
			// Placeholders 1 to 3 are content, id and otype, then one per sp id, and srcContent
			// always fills the last one. With two sp ids, srcContent goes to index 6.
			int index = 4;
			for (String value : spIdList) {
				stmt.setString(index++,value);
			}
			stmt.setString(index,srcContent);
			int result = stmt.executeUpdate();
			return result;
		} catch (SQLException e) {
			logger.error("修改短信内容异常,id:{},新内容:{},异常:{}", new Object[] { id,newContent, e.getMessage(), e });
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
	 * Returns rows updated in sms_send_task, or 0 if no connection is obtained or a SQLException
	 * occurs.
	 */
	public Integer updateTaskContent(String spId,String newContent,String srcContent,String newSign,String taskId) {
		PreparedStatement stmt = null;
		Connection conn = null;
		StringBuilder sql = new StringBuilder();
		// A blank newSign leaves the sign column untouched. This choice is made again when
		// binding, and both checks must agree so that each placeholder gets the right value.
		if(StringUtils.isNotBlank(newSign)){
			sql.append("update sms_send_task set content = ? , sign = ? where sp_id = ? and id = ? ");
		}else{
			sql.append("update sms_send_task set content = ?  where sp_id = ? and id = ? ");
		}

		try {
			conn = DbUtil.getConnection();
			if (conn == null) {
				return 0;
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1,newContent);
			// With a sign, sp_id and id move to positions 3 and 4; without one, they sit at
			// positions 2 and 3.
			if(StringUtils.isNotBlank(newSign)){
				stmt.setString(2,newSign);
				stmt.setString(3,spId);
				stmt.setString(4,taskId);
			}else{
				stmt.setString(2,spId);
				stmt.setString(3,taskId);
			}
			return stmt.executeUpdate();
		} catch (SQLException e) {
			logger.error("修改sms_send_task短信内容异常,原始内容:{},新内容:{},异常:{}", new Object[] { srcContent,newContent, e.getMessage(), e });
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
	 * 判断是否可以修改
	 */
	public boolean isCanModify(String taskId,String spId,String otype) {
		// Stays null when no row matches, which makes the method return false.
		Map<String,Integer> resultMap = null;
		PreparedStatement stmt = null;
		Connection conn = null;
		String sql = "select UNICOMNUMBER,MOBILENUMBER,TELECOMNUMBER,INTERNUMBER from sms_send_task where SP_ID = ? and id = ? limit 1";

		try {
			conn = DbUtil.getConnection();
			if (conn == null) {
				return false;
			}
			stmt = conn.prepareStatement(sql);
			stmt.setString(1,spId);
			stmt.setString(2,taskId);
			ResultSet resultSet = stmt.executeQuery();
			// getInt turns a SQL NULL into 0, so a null count counts as zero here.
			while (resultSet.next()) {
				resultMap = new HashMap<String,Integer>();
				resultMap.put("UNICOMNUMBER",resultSet.getInt(1));
				resultMap.put("MOBILENUMBER",resultSet.getInt(2));
				resultMap.put("TELECOMNUMBER",resultSet.getInt(3));
				resultMap.put("INTERNUMBER",resultSet.getInt(4));
			}
			if(resultMap!=null){
				// The three counts named for the otype must all be zero, which leaves one count
				// free. For "1" only UNICOMNUMBER may be non-zero, for "2" MOBILENUMBER, for "3"
				// TELECOMNUMBER and for "4" INTERNUMBER. Any other otype falls through to false.
				if("1".equals(otype)){
					return resultMap.get("MOBILENUMBER")==0&&resultMap.get("TELECOMNUMBER")==0&&resultMap.get("INTERNUMBER")==0;
				}else if("2".equals(otype)){
					return resultMap.get("UNICOMNUMBER")==0&&resultMap.get("TELECOMNUMBER")==0&&resultMap.get("INTERNUMBER")==0;
				}else if("3".equals(otype)){
					return resultMap.get("MOBILENUMBER")==0&&resultMap.get("UNICOMNUMBER")==0&&resultMap.get("INTERNUMBER")==0;
				}else if("4".equals(otype)){
					return resultMap.get("UNICOMNUMBER")==0&&resultMap.get("MOBILENUMBER")==0&&resultMap.get("TELECOMNUMBER")==0;
				}
			}

		} catch (SQLException e) {
			logger.error("isCanModify exception:{}",e.getMessage(), e);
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
		return false;
	}
	/**
	 * Values are read by column position from select *, so the keys id, sp_id and content rely on
	 * the table's column order. content is used as a LIKE pattern as given. This error log passes
	 * no exception, so no stack trace is logged.
	 */
	public List<Map<String, String>> querySendAuditTask(String spId, String content) {
		List<Map<String, String>> result = new ArrayList<>();
		PreparedStatement stmt = null;
		Connection conn = null;
		String sql = "select * from sms_send_audit_task where sp_id = ? and content like ?";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1,spId);
			stmt.setString(2,content);
			ResultSet resultSet = stmt.executeQuery();
			while (resultSet.next()) {
				Map<String, String> item = new HashMap<String, String>();
				item.put("id", resultSet.getString(1));
				item.put("sp_id", resultSet.getString(2));
				item.put("content", resultSet.getString(3));
				result.add(item);
			}
		} catch (SQLException e) {
			logger.error("查询send audit task表Spid:{},content:{},异常:{}", new Object[] { spId,content, e.getMessage() });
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
		return  result;
	}

	/**
	 * Returns "" when no row matches. If several rows match, the last one read wins, and a NULL
	 * column gives null.
	 */
	public String getOldDynamicContent(String taskId,String spId) {
		String content = "";
		PreparedStatement stmt = null;
		Connection conn = null;
		String sql = "select CONTENT from sms_send_audit_task where ID = ? and SP_ID = ?";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1,taskId);
			stmt.setString(2,spId);
			ResultSet resultSet = stmt.executeQuery();
			while (resultSet.next()) {
				content = resultSet.getString("content");
			}
		} catch (SQLException e) {
			logger.error("查询sms_send_task表Spid:{},taskId:{},异常:{}", new Object[] { spId,taskId, e.getMessage() });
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
		return  content;
	}


}

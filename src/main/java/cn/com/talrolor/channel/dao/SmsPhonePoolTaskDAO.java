/*
 * Reads the pending phone-pool import tasks, writes their progress back, and checks which phones
 * and group names already exist in the pool. Callers share the one instance from getInstance. Each
 * method takes a connection from DbUtil, closes it in finally, and on an error logs and returns a
 * fallback: an empty or partial list, FALSE or -1.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Phone-pool import tasks (sms_phonepool_task) and the pool lookups their import needs; the pool
 * and group rows themselves go in through the inherited batchInsert.
 */
public class SmsPhonePoolTaskDAO extends CommonDAO {

	/**
	 * Created when the class loads and returned by getInstance.
	 */
	private static final SmsPhonePoolTaskDAO instance = new SmsPhonePoolTaskDAO();

	public static SmsPhonePoolTaskDAO getInstance() {
		return instance;
	}

	/**
	 * 待处理(status 0)的号码池导入任务
	 */
	public List<Map<String, Object>> getSmsPhonePoolTask() {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			conn = DbUtil.getConnection();
			// The column groups is in backquotes because GROUPS is a reserved word in MySQL.
			stmt = conn.prepareStatement("select id,filepath,parsernum,`groups`,existnum,city,remark,channel_id,status from sms_phonepool_task where status=0");
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", rs.getInt("id"));
				map.put("filepath", rs.getString("filepath"));
				// Nullable counts go through intOrNull, so a SQL NULL stays null instead of
				// becoming the 0 that getInt gives.
				map.put("parsernum", intOrNull(rs, "parsernum"));
				map.put("groups", intOrNull(rs, "groups"));
				map.put("existnum", intOrNull(rs, "existnum"));
				map.put("city", rs.getString("city"));
				map.put("remark", rs.getString("remark"));
				map.put("channel_id", rs.getString("channel_id"));
				map.put("status", rs.getInt("status"));
				list.add(map);
			}
		} catch (Exception e) {
			// Rows read before the error stay in the list, so a partial list can be returned.
			logger.error("SmsPhonePoolTaskDAO|getSmsPhonePoolTask|" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}

	private static Integer intOrNull(ResultSet rs, String col) throws Exception {
		// getInt yields 0 for SQL NULL, so wasNull must be checked right after this read of the
		// same column.
		int v = rs.getInt(col);
		return rs.wasNull() ? null : v;
	}

	/**
	 * Null arguments leave their column unchanged.
	 */
	public Boolean updateSmsPhonePoolTaskStatus(Integer status, Integer id, Integer existnum, Integer total, Integer parsernum, String finishTime) {
		Connection conn = null;
		PreparedStatement stmt = null;
		// "id=id" gives the SET clause a first item, so each optional column can be appended after
		// a comma. For example, status=1 and finishTime "t" with the other values null build "set
		// id=id,status=?,finishtime=? where id=?" with the params 1, "t", id.
		StringBuilder sql = new StringBuilder("update sms_phonepool_task set id=id");
		List<Object> params = new ArrayList<Object>();
		String[] cols = { "status", "existnum", "total", "parsernum", "finishtime" };
		Object[] vals = { status, existnum, total, parsernum, finishTime };
		for (int i = 0; i < cols.length; i++) {
			if (vals[i] != null) {
				sql.append(",").append(cols[i]).append("=?");
				params.add(vals[i]);
			}
		}
		sql.append(" where id=?");
		params.add(id);
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql.toString());
			for (int i = 0; i < params.size(); i++) {
				stmt.setObject(i + 1, params.get(i));
			}
			// The result is true only when the driver reports at least one updated row.
			return stmt.executeUpdate() > 0;
		} catch (Exception e) {
			logger.error("SmsPhonePoolTaskDAO|updateSmsPhonePoolTaskStatus|" + id + "_" + e.getMessage(), e);
			return Boolean.FALSE;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}

	/**
	 * The numbers of phones that are already in the pool.
	 */
	public List<String> getSmsPhonePoolSize(List<String> phones) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<String> list = new ArrayList<String>();
		StringBuilder sql = new StringBuilder("select phone from sms_phonepool where phone in (");
		for (int i = 0; i < phones.size(); i++) {
			// One placeholder per phone: two phones give "in (?,?)", bound in list order below.
			sql.append(i == 0 ? "?" : ",?");
		}
		sql.append(")");
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql.toString());
			for (int i = 0; i < phones.size(); i++) {
				stmt.setString(i + 1, phones.get(i));
			}
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(rs.getString(1));
			}
		} catch (Exception e) {
			logger.error("SmsPhonePoolTaskDAO|getSmsPhonePoolSize|" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}

	/**
	 * Id of the newest group with this name, -1 when there is none.
	 */
	public Integer getSmsPhonePoolGroupId(String name) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			// When several groups share the name, ordering by id descending picks the one with the
			// highest id.
			stmt = conn.prepareStatement("select id from sms_phonepool_group where name=? order by id desc limit 1");
			stmt.setString(1, name);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			logger.error("SmsPhonePoolTaskDAO|getSmsPhonePoolGroupId|" + name + "_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		// -1 also comes back when the query fails, so callers cannot tell a failure from a missing
		// group.
		return -1;
	}
}

/*
 * Builds and runs one INSERT from a caller-supplied statement head and a list of values, binding
 * every value through a placeholder. batchInsert walks the list and passes each value to
 * appendParam, which records the bound value and adds one "?," to the row being built. batchInsert
 * then trims the trailing commas and chooses which row set to execute. Each call opens and closes
 * its own connection.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.Tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 批量表数据方法
 *
 */
public class CommonDAO extends BaseDAO {

    public void init() throws SQLException {
    }
    
    /**
     * batchInsert is the statement head up to and including VALUES. Each element that is a List
     * becomes one "(?,?)" row. All non-list elements together form a single row, and if any exist,
     * that row is used alone and the list rows are dropped. Returns FALSE when the insert fails
     * with an SQL error, which is logged.
     */
    public <T> Boolean batchInsert(List<T> phonePools, String batchInsert) {
    	PreparedStatement stmt = null;
		Connection conn = null;
		StringBuilder sql = new StringBuilder(batchInsert);
		StringBuilder singleBuilder = new StringBuilder();
		singleBuilder.append("(");
		List<Object> batchParams = new ArrayList<Object>();
		List<Object> singleParams = new ArrayList<Object>();
		for (T list : phonePools) {
			if (list instanceof List<?>) {
				StringBuilder batchBuilder = new StringBuilder();
				batchBuilder.append("( ");
				for (Object o : (List<?>)list){
					appendParam(o, batchBuilder, batchParams);
				}
				// Drops the last "?," comma and closes the row with a comma for the next one: a
				// list [a, b] gives "( ?,? ),".
				String batch = batchBuilder.substring(0, batchBuilder.length() - 1).concat(" ),");
				sql.append(batch);
				continue;
			}
			appendParam(list, singleBuilder, singleParams);
		}
		// With no non-list elements, singleBuilder holds only "(", so this is empty and the list
		// rows are used after the last row's comma is cut. Example: head "INSERT INTO t(a,b)
		// VALUES ", elements [1,2] and [3,4] give "...VALUES ( ?,? ),( ?,? )" with params
		// [1,2,3,4].
		String single = singleBuilder.substring(0, singleBuilder.length() - 1);
		List<Object> params;
		if (StringUtils.isBlank(single)) {
			batchInsert = sql.substring(0, sql.length() - 1);
			params = batchParams;
		} else {
			batchInsert = batchInsert + single.concat(")");
			params = singleParams;
		}
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(batchInsert);
			for (int i = 0; i < params.size(); i++) {
				stmt.setObject(i + 1, params.get(i));
			}
			stmt.execute();
		} catch (SQLException e) {
			logger.info("CommonDAO|batchInsert|" + e.getMessage(), e);
			return Boolean.FALSE;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.info("CommonDAO|batchInsert|" + e.getMessage(), e);
			}
		}
		return Boolean.TRUE;
    }

	/**
	 * Date and LocalDateTime values are bound as the strings Tools.date2Str makes from them. Any
	 * other value reaches setObject unchanged.
	 */
	private void appendParam(Object t, StringBuilder sqlBuilder, List<Object> params) {
		if (t instanceof Date) {
			params.add(Tools.date2Str((Date) t));
		} else if (t instanceof LocalDateTime) {
			params.add(Tools.date2Str((LocalDateTime) t));
		} else {
			params.add(t);
		}
		sqlBuilder.append("?,");
	}

	/**
	 * Writes the value itself into the SQL text instead of a placeholder. Strings and formatted
	 * dates go in single quotes followed by " ,"; other values go as their text followed by ",".
	 */
	protected void extracted(Object t, StringBuilder sqlBuilder) {
		if (t instanceof String) {
			sqlBuilder.append("'").append(t).append("' ,");
		} else if (t instanceof Date){
			sqlBuilder.append("'").append(Tools.date2Str((Date) t)).append("' ,");
		} else if (t instanceof LocalDateTime) {
			sqlBuilder.append("'").append(Tools.date2Str((LocalDateTime) t)).append("' ,");
		}else {
			sqlBuilder.append(t).append(",");
		}
	}

}

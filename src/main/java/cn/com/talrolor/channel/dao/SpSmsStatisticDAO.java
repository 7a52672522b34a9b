package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Insert half of the SP x channel daily summary. When the row already exists the job adds to it
 * with SmsSpChannelDAO instead.
 */
public class SpSmsStatisticDAO extends BaseDAO {

	private static final BindDefine[] bindDefines = new BindDefine[] {
		new BindDefine("STAT_TIME", 1, 20),
		new BindDefine("CHANNELID", 5, 10),
		new BindDefine("SPID", 5, 10),
		new BindDefine("SUBMIT_TOTAL", 5, 10),
		new BindDefine("SUBMIT_SUCC", 5, 10),
		new BindDefine("SUBMIT_FAIL", 5, 10),
		new BindDefine("ARRIVE_TOTAL", 5, 10),
		new BindDefine("ARRIVE_SUCC", 5, 10),
		new BindDefine("ARRIVE_FAIL", 5, 10),
	};

	private static final String insertSqlCode = "INSERT INTO SMS_SP_CHANNEL_SUMMARY(STAT_TIME,CHANNELID,SPID,"
			+ "SUBMIT_TOTAL,SUBMIT_SUCC,SUBMIT_FAIL,ARRIVE_TOTAL,ARRIVE_SUCC,ARRIVE_FAIL) VALUES(?,?,?,?,?,?,?,?,?)";

	@Override
	public void init() throws SQLException {
		this.insertSql = insertSqlCode;
		this.defines = bindDefines;
	}

	/**
	 * True when no row exists yet for STAT_TIME, CHANNELID and SPID, i.e. the record must be
	 * inserted. A database error also gives false.
	 */
	public boolean checkRepeat(Map<String, String> record) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("select 1 from SMS_SP_CHANNEL_SUMMARY where STAT_TIME=? and CHANNELID=? and SPID=? limit 1");
			stmt.setString(1, record.get("STAT_TIME"));
			stmt.setString(2, record.get("CHANNELID"));
			stmt.setString(3, record.get("SPID"));
			ResultSet rs = stmt.executeQuery();
			return !rs.next();
		} catch (Exception e) {
			logger.error("checkRepeat_" + e.getMessage(), e);
			return false;
		} finally {
			closeJdbcConnection(conn, stmt);
		}
	}
}

package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.IPArea;
import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stores short-URL visits that pass the UA and IP checks. The columns are those of
 * short_url_visit_intercept (ShortUrlVisitInterceptDAO), in short_url_visit.
 */
public class ShortUrlVisitDAO extends BaseDAO {

	private static final BindDefine[] this_defines = {
		new BindDefine("SPID", 1, 20),
		new BindDefine("TASKID", 1, 20),
		new BindDefine("MDN", 3, 21),
		new BindDefine("SHORTURL", 1, 20),
		new BindDefine("LONGURL", 1, 1000),
		new BindDefine("IP", 1, 50),
		new BindDefine("UA", 1, 500),
		new BindDefine("MDNTYPE", 1, 1),
		new BindDefine("IPREGION", 1, 20),
		new BindDefine("MDNPROVINCE", 1, 20)
	};
	private static final String insertSqlCode = "INSERT INTO short_url_visit(SPID, TASKID, MDN, SHORTURL,LONGURL,IP,UA,MDNTYPE,IPREGION,MDNPROVINCE,CREATETIME) VALUES(?,?,?,?,?,?,?,?,?,?,sysdate())";

	@Override
	public void init() throws SQLException {
		insertSql = insertSqlCode;
		defines = this_defines;
	}

	/**
	 * True when the IP is on the visit IP blacklist; such visits go to the intercept table. A
	 * database error gives false.
	 */
	public boolean checkIp(String ip) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("select 1 from short_url_black_ip where ip = ? limit 1");
			stmt.setString(1, ip);
			ResultSet rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			logger.error("checkIp_" + ip + "_" + e.getMessage(), e);
			return false;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}

	/**
	 * The stored area of an IP, or null when the IP is unknown or the lookup fails.
	 */
	public static IPArea getIpArea(String ip) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("select ip, province, city from ip_area where ip = ? limit 1");
			stmt.setString(1, ip);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				IPArea ipArea = new IPArea();
				ipArea.setIp(rs.getString(1));
				ipArea.setProvince(rs.getString(2));
				ipArea.setCity(rs.getString(3));
				return ipArea;
			}
		} catch (Exception e) {
			logger.error("getIpArea_" + ip + "_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return null;
	}
}

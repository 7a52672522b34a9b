/*
 * Sets the base DAO up to insert one SMS_SP_GET_REPORT row per SP and day; STAT_TIME is parsed as
 * yyyyMMdd and the database sets CREATE_TIME.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;

import java.sql.SQLException;

/**
 * Daily number of status reports fetched per SP (StatSpGetReportNumJob). STAT_TIME is yyyyMMdd.
 */
public class SmsSpGetReportDAO extends BaseDAO {

	/**
	 * These entries follow the order of the placeholders in insertSqlCode, so the two must change
	 * together.
	 */
	private static final BindDefine[] bindDefines = new BindDefine[] {
		new BindDefine("STAT_TIME", 1, 8),
		new BindDefine("SPID", 5, 10),
		new BindDefine("REPORT_NUM", 5, 10),
	};

	private static final String insertSqlCode = "INSERT INTO SMS_SP_GET_REPORT(STAT_TIME,SPID,REPORT_NUM,CREATE_TIME) "
			+ "VALUES(str_to_date(?,'%Y%m%d'),?,?,sysdate())";

	@Override
	public void init() throws SQLException {
		this.insertSql = insertSqlCode;
		this.defines = bindDefines;
	}
}

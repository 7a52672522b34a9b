/*
 * Sets the base DAO up to insert one SMS_SP_SEND_NUM row per day, PA_ID and SP, holding the submit
 * and arrive totals, successes and failures; init copies the static SQL and bind list into the
 * inherited fields.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;

import java.sql.SQLException;

/**
 * Daily submit and arrive counts per SP and channel for the alarm statistics (StatSpAlarmNumJob).
 * STAT_TIME is yyyy-MM-dd.
 */
public class SmsSpSendNumDAO extends BaseDAO {

	/**
	 * There is one entry per placeholder, in insertSqlCode order: STAT_TIME, then PA_ID, SPID and
	 * the six counters.
	 */
	private static final BindDefine[] bindDefines = new BindDefine[] {
		new BindDefine("STAT_TIME", 1, 10),
		new BindDefine("PA_ID", 5, 10),
		new BindDefine("SPID", 5, 10),
		new BindDefine("SUBMIT_TOTAL", 5, 10),
		new BindDefine("SUBMIT_SUCC", 5, 10),
		new BindDefine("SUBMIT_FAIL", 5, 10),
		new BindDefine("ARRIVE_TOTAL", 5, 10),
		new BindDefine("ARRIVE_SUCC", 5, 10),
		new BindDefine("ARRIVE_FAIL", 5, 10),
	};

	/**
	 * Nine values are bound, and CREATE_TIME is filled by sysdate() on the server.
	 */
	private static final String insertSqlCode = "INSERT INTO SMS_SP_SEND_NUM(STAT_TIME,PA_ID,SPID,"
			+ "SUBMIT_TOTAL,SUBMIT_SUCC,SUBMIT_FAIL,ARRIVE_TOTAL,ARRIVE_SUCC,ARRIVE_FAIL,CREATE_TIME) "
			+ "VALUES(str_to_date(?,'%Y-%m-%d'),?,?,?,?,?,?,?,?,sysdate())";

	@Override
	public void init() throws SQLException {
		this.insertSql = insertSqlCode;
		this.defines = bindDefines;
	}
}

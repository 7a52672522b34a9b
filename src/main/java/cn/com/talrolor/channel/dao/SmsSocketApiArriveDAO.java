/*
 * Gives BaseDAO the INSERT statement and bind definitions for socket-API arrival records in
 * SMS_ARRIVE_SOCKET, which init stores in the inherited insertSql and defines fields.
 * getReportsFromMysql separately looks up the SN, type and calling number kept for a task id in
 * SMS_SOCKET_SN, and returns them as a small string map.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class SmsSocketApiArriveDAO extends BaseDAO {
    /**
     * Eight definitions, listed in the same order as the eight columns and placeholders of the
     * INSERT. None of the columns is filled by the database itself.
     */
    private static final BindDefine[] this_defines = {
            new BindDefine("SPID", 1, 20),
            new BindDefine("STAT", 1, 20),
            new BindDefine("MDN", 3, 21),
            new BindDefine("CALLMDN", 1, 21),
            new BindDefine("SN", 1, 1000),
            new BindDefine("TYPE", 1, 5),
            new BindDefine("RESULT", 1, 1),
            new BindDefine("ARRIVE_TIME", 1, 30)
    };
    
    private static final String  insertSqlCode = "INSERT INTO SMS_ARRIVE_SOCKET(SPID, STAT, MDN, CALLMDN,SN, TYPE, RESULT, ARRIVE_TIME) VALUES(?,?, ?, ?, ?, ?, ?, ?)";
    private static final String selectSqlCode = "select sn,otype,callmdn from SMS_SOCKET_SN where taskid=?";


    @Override
	public void init() throws SQLException {
		this.insertSql = "INSERT INTO SMS_ARRIVE_SOCKET(SPID, STAT, MDN, CALLMDN,SN, TYPE, RESULT, ARRIVE_TIME) VALUES(?,?, ?, ?, ?, ?, ?, ?)";
		this.defines = this_defines;
	}

    /**
     * 从Mysql中获取短信SN号
     */
    public Map<String, String> getReportsFromMysql(String taskId) {
        Connection conn = null;
        PreparedStatement selectStatement = null;
        // Created before the query, so a missing row or a failed query yields an empty map rather
        // than null.
        Map<String, String> map = new HashMap<String, String>();
        try {
            conn = DbUtil.getConnection();
            selectStatement = conn.prepareStatement(selectSqlCode);
            selectStatement.setString(1, taskId);
            ResultSet rs = selectStatement.executeQuery();
            // Only the first row is used, even if several rows share the task id.
            if (rs.next()) {
                // The labels differ in case from the lowercase names in the SELECT, which works
                // because JDBC matches column labels case-insensitively.
                String sn = rs.getString("SN");
                String otype = rs.getString("OTYPE");
                String callmdn = rs.getString("CALLMDN");
                map.put("sn", sn);
                map.put("otype", otype);
                map.put("callmdn", callmdn);
                // Returning from inside try still runs the finally block, so the statement and the
                // connection are closed on this path too.
                return map;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (selectStatement != null) {
                    selectStatement.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

}

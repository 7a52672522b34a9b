/*
 * Gives BaseDAO the INSERT statement and bind definitions for HTTP-API arrival records in
 * SMS_ARRIVE_API. init stores both in the inherited insertSql and defines fields.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;

import java.sql.SQLException;

public class SmsHttpApiArriveDAO extends BaseDAO {
    /**
     * Listed in the order of the first twelve insert columns. The record key SPID fills SP_ID and
     * DESC fills STAT_DESC, while CREATE_TIME comes from sysdate() and is not bound.
     */
    private static final BindDefine[] this_defines = {
            new BindDefine("SPID", 1, 20),
            new BindDefine("TASKID", 1, 20),
            new BindDefine("MDN", 3, 20),
            new BindDefine("CALLMDN", 1, 21),
            new BindDefine("SIZES", 1, 5),
            new BindDefine("NUM", 1, 5),
            new BindDefine("MESSAGEID", 1, 50),
            new BindDefine("RESULT", 1, 1),
            new BindDefine("DESC", 1, 50),
            new BindDefine("ARRIVE_TIME", 1, 30),
            new BindDefine("CHANNELID", 1, 10),
            new BindDefine("SN", 1, 1000)
    };
    
    private static final String insertSqlCode = "INSERT INTO SMS_ARRIVE_API(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, MESSAGEID, RESULT, STAT_DESC, ARRIVE_TIME,CHANNELID,SN,CREATE_TIME ) VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,sysdate())";

    @Override
	public void init() throws SQLException {
		this.insertSql = "INSERT INTO SMS_ARRIVE_API(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, MESSAGEID, RESULT, STAT_DESC, ARRIVE_TIME,CHANNELID,SN,CREATE_TIME ) VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,sysdate())";
		this.defines = this_defines;
	}
   
}

/*
 * Supplies, through init, the inherited insertSql and defines fields with a four-column insert
 * into SMS_API_SN_NEW and its bind list.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;

import java.sql.SQLException;

public class SmsApiSnDAO extends   BaseDAO {



	    private static final String insertSqlCode = "INSERT INTO SMS_API_SN_NEW(TASKID,SPID, MDN, SN,createtime ) VALUES(?,?, ?, ?,sysdate())";

	    /**
	     * Order follows the column list TASKID, SPID, MDN, SN; createtime comes from sysdate()
	     * instead.
	     */
	    private static final BindDefine[] this_defines = {
	            new BindDefine("TASKID", 1, 30),
	            new BindDefine("SPID", 1, 25),
	            new BindDefine("MDN", 3, 21),
	            new BindDefine("SN",  1, 1000)
	    };


	    @Override
	    public void init() throws SQLException {
	        insertSql = insertSqlCode;
	        defines = this_defines;
	    }

}

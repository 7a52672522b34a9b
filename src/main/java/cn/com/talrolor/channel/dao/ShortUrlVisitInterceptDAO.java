/*
 * Supplies, through init, the inherited insertSql and defines fields with an insert into
 * short_url_visit_intercept and its ten bind definitions, which must be set before inherited code
 * uses them.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ShortUrlVisitInterceptDAO extends BaseDAO{
	protected static Log logger = LogFactory.getLog(ShortUrlVisitInterceptDAO.class);
    /**
     * Entries line up one-for-one and in order with the ten ? placeholders of insertSqlCode, so a
     * new column needs a define at the same position.
     */
    private static final BindDefine[] this_defines = {
   	 new BindDefine("SPID", 1, 20),
		 new BindDefine("TASKID", 1, 20),
		 new BindDefine("MDN", 3, 21),
		 new BindDefine("SHORTURL", 1, 20),
		 new BindDefine("LONGURL", 1, 1000),
		 new BindDefine("IP", 1, 50),
		 new BindDefine("UA",1,500),
	     new BindDefine("MDNTYPE",1,1),
	     new BindDefine("IPREGION",1,20),
	     new BindDefine("MDNPROVINCE",1,20)
    };
    /**
     * CREATETIME is filled by the database's sysdate() rather than bound.
     */
    private static final String insertSqlCode = "INSERT INTO short_url_visit_intercept(SPID, TASKID, MDN, SHORTURL,LONGURL,IP,UA,MDNTYPE,IPREGION,MDNPROVINCE,CREATETIME) VALUES(?,?, ?, ?, ?, ?, ?,?,?,?,sysdate())";
    @Override
	public void init() throws SQLException {
        insertSql = 
	       		insertSqlCode;
        defines = this_defines;
    }

}

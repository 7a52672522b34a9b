package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;

import java.sql.SQLException;

/**
 * Adds a mobile to an SP's blacklist (sms_black_object), e.g. after an unsubscribe reply.
 */
public class SmsBlackMdnDAO extends BaseDAO {

	private static final BindDefine[] this_defines = {
		new BindDefine("MDN", 3, 20),
		new BindDefine("SPID", 1, 20),
		new BindDefine("DESCPTION", 1, 200),
		new BindDefine("GRADE", 0, 2)
	};
	private static final String insertSqlCode = "insert into sms_black_object(MDN,SPID,CREATETIME,DESCPTION,GRADE) values(?,?,sysdate(),?,?)";

	@Override
	public void init() throws SQLException {
		insertSql = insertSqlCode;
		defines = this_defines;
	}
}

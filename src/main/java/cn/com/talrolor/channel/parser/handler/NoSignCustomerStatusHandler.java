/*
 * Copies the status field of a JSON message straight into the csp_nosign_customer row whose
 * customerNum matches, through one shared instance; a null or empty body is logged and ignored.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoSignCustomerStatusHandler {
	private static final Logger logger = LoggerFactory.getLogger(NoSignCustomerStatusHandler.class);

	private NoSignCustomerStatusHandler() {
	}

	private static final NoSignCustomerStatusHandler noSignCustomerStatusHandler = new NoSignCustomerStatusHandler();

	public static NoSignCustomerStatusHandler getInstance() {
		return noSignCustomerStatusHandler;
	}
	
	public void transNoSignCustomerMsg(String body){
		logger.info("NoSignCustomerStatusHandler body:"+body);
		if(StringUtil.isNullOrEmpty(body)){
			logger.info("msg body is null");
			return ;
		}
		JSONObject jsonObject = JSONObject.parseObject(body);
		String customerNum = jsonObject.getString("customerNum");
		// The value is stored as given, without the mapping that the audit handler applies.
		String status = jsonObject.getString("status");//csp_nosign_customer表状态
		jsonObject.getString("messageId");
		String sql = "update csp_nosign_customer set status=? "
				+ "where customerNum = ?";
		Connection conn=null;
		PreparedStatement ps = null;
		// Database errors are logged and not rethrown, and the finally block releases the
		// connection and statement on both paths; a customerNum with no matching row updates
		// nothing.
		try{
			logger.info("NoSignCustomerStatusHandler sql:"+sql);
			conn= DbUtil.getConnection();
			ps=conn.prepareStatement(sql);
			ps.setString(1, status);
			ps.setString(2, customerNum);
			ps.executeUpdate();
		}catch(Exception e){
			logger.error("NoSignCustomerStatusHandler 修改审核状态异常！"+e.getMessage(), e);
			return ;
		}finally{
			DbUtil.closeDbConnection(conn, ps);
		}
		
	}
}

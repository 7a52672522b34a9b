/*
 * Turns a JSON authentication result into an update of one csp_nosign_customer row, keyed by
 * customerNum, through a single shared instance. The body's authStatus and authType pick the
 * stored status, and its comment, authPerson and authTime fill the audit columns.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.parser.CspMsgParser;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoSignCustomerAuditHandler {
	private static final Logger logger = LoggerFactory.getLogger(CspMsgParser.class);

	private NoSignCustomerAuditHandler() {
	}

	private static final NoSignCustomerAuditHandler noSignCustomerAuditHandler = new NoSignCustomerAuditHandler();

	public static NoSignCustomerAuditHandler getInstance() {
		return noSignCustomerAuditHandler;
	}
	
	/**
	 * A null or empty body is logged and ignored.
	 */
	public void transNoSignCustomerMsg(String body){
		logger.info("NoSignCustomerAuditHandler body:"+body);
		if(StringUtil.isNullOrEmpty(body)){
			logger.info("msg body is null");
			return ;
		}
		JSONObject jsonObject = JSONObject.parseObject(body);
		jsonObject.getString("messageId");
		String customerNum = jsonObject.getString("customerNum");
		String authType = jsonObject.getString("authType");//认证类型三证一函：3 四证一函：4
		String authStatus = jsonObject.getString("authStatus");//认证状态：2-认证成功
		String comment = jsonObject.getString("comment");//认证备注
		String authPerson = jsonObject.getString("authPerson");//认证人
		String authTime = jsonObject.getString("authTime");//认证时间
		// For example, authStatus "2" with authType "3" stores "4", with "4" stores "5", and with
		// any other type keeps "1"; any other authStatus stores "30".
		String status = "1";//csp_nosign_customer表状态
		if(authStatus.equals("2")){
			if(authType.equals("3")){
				// 三证一函认证成功
				status = "4";
			}else if(authType.equals("4")){
				// 四证一函认证成功
				status = "5";
			}
		}else{
			//认证未成功
			status = "30";
		}
		String sql = "update csp_nosign_customer set status=?,"
				+ "auditer_msg = ?, "
				+ "auditer = ?,"
				+ "auditer_date = ?"
				+ " where customerNum = ?";
		Connection conn=null;
		PreparedStatement ps = null;
		// Database errors are logged and not rethrown, and the finally block closes the connection
		// and statement even after the return in the catch.
		try{
			logger.info("NoSignCustomerAuditHandler sql:"+sql);
			conn= DbUtil.getConnection();
			ps=conn.prepareStatement(sql);
			ps.setString(1, status);
			ps.setString(2, comment);
			ps.setString(3, authPerson);
			ps.setString(4, authTime);
			ps.setString(5, customerNum);
			ps.executeUpdate();
		}catch(Exception e){
			logger.error("NoSignCustomerAuditHandler 修改审核状态异常！"+e.getMessage(), e);
			return ;
		}finally{
			DbUtil.closeDbConnection(conn, ps);
		}
		
	}
}

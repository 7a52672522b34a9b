/*
 * Stores a JSON product-order sync message as a new row of csp_order_info. The handler is a single
 * shared instance. transCSPSyncProductMsg returns early on an empty body, reads sixteen fields by
 * key, and inserts them along with a database-side creation time. Unlike the chatbot sync, there
 * is no update on duplicates, and errors are logged rather than returned.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSPSyncProductHandler {
	private static final Logger logger = LoggerFactory.getLogger(CSPSyncProductHandler.class);
	
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat();
	private CSPSyncProductHandler() {}
	/**
	 * The only instance, returned by getInstance.
	 */
	private static final CSPSyncProductHandler chatbotCancelHandler = new CSPSyncProductHandler();
	
	public static CSPSyncProductHandler getInstance() {
		return chatbotCancelHandler;
	}

	/**
	 * Logs the whole body, then inserts one row per message; no field is required, so a body with
	 * none of the keys still produces a row.
	 */
	public void transCSPSyncProductMsg(String body) {
		logger.info("transCSPSyncProductMsg body:" + body);
		if (StringUtil.isNullOrEmpty(body)) {
			logger.info("msg body is null");
			return;
		}

		// Parsing sits outside the try block, so invalid JSON throws to the caller.
		JSONObject jsonObject = JSONObject.parseObject(body);
		String customerNum = jsonObject.getString("customerNum");
		String prodordSkuNum = jsonObject.getString("prodordSkuNum");
		String prodistSkuNum = jsonObject.getString("prodistSkuNum");
		String contactName = jsonObject.getString("contactName");
		String contactPhone = jsonObject.getString("contactPhone");
		String officeCode = jsonObject.getString("officeCode");
		String serviceCode = jsonObject.getString("serviceCode");
		String prodType = jsonObject.getString("prodType");
		String serviceCodeType = jsonObject.getString("serviceCodeType");
		String CSPFlag = jsonObject.getString("CSPFlag");
		String cspName = jsonObject.getString("cspName");
		String cspId = jsonObject.getString("cspId");
		String opType = jsonObject.getString("opType");
		String eTag = jsonObject.getString("eTag");
		String opTime = jsonObject.getString("opTime");
		String messageId = jsonObject.getString("messageId");
		// create_time is filled by the database's now() rather than bound, so only the sixteen
		// message fields take parameters. The statement has no duplicate-key clause, so it never
		// updates an existing row.
		String sql = "insert into csp_order_info (customerNum,prodordSkuNum,prodistSkuNum,contactName,contactPhone,officeCode,serviceCode,prodType,serviceCodeType,cspFlag,cspName,cspId,opType,eTag,opTime,messageId,create_time)" +
				" value (?,?,?,?,?,?,?," +
				"?,?,?,?,?,?," +
				"?,?,?,now())";

		Connection conn = null;
		PreparedStatement ps = null;
		try {
			logger.info("CSPSyncProductHandler sql:" + sql);
			conn = DbUtil.getConnection();
			ps = conn.prepareStatement(sql);
			// absent fields are stored as the string "null"
			ps.setString(1, String.valueOf(customerNum));
			ps.setString(2, String.valueOf(prodordSkuNum));
			ps.setString(3, String.valueOf(prodistSkuNum));
			ps.setString(4, String.valueOf(contactName));
			ps.setString(5, String.valueOf(contactPhone));
			ps.setString(6, String.valueOf(officeCode));
			ps.setString(7, String.valueOf(serviceCode));
			ps.setString(8, String.valueOf(prodType));
			ps.setString(9, String.valueOf(serviceCodeType));
			ps.setString(10, String.valueOf(CSPFlag));
			ps.setString(11, String.valueOf(cspName));
			ps.setString(12, String.valueOf(cspId));
			ps.setString(13, String.valueOf(opType));
			ps.setString(14, String.valueOf(eTag));
			ps.setString(15, String.valueOf(opTime));
			ps.setString(16, String.valueOf(messageId));
			ps.executeUpdate();

		}catch (Exception e) {
			logger.error("CSPSyncProductHandler 异常！"+ e.getMessage(), e);
		}finally {
			DbUtil.closeDbConnection(conn, ps);
		}
	}

}

package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AllowServiceCodeHandler {

	private static final Logger logger = LoggerFactory.getLogger(AllowServiceCodeHandler.class);

	private AllowServiceCodeHandler() {
	}

	private static final AllowServiceCodeHandler allowServiceCodeHandler = new AllowServiceCodeHandler();

	public static AllowServiceCodeHandler getInstance() {
		return allowServiceCodeHandler;
	}

	/**
	 * Applies one service-code message. Type "1" inserts a row with status 1; any other type sets
	 * the matching row to status 2. Database failures are logged and not rethrown; a body that is not
	 * JSON or has no type throws to the caller, which logs it.
	 */
	public void transAllowServiceCodeMsg(String body) {
		logger.info("AllowServiceCodeHandler body:" + body);
		// A null or empty body is skipped and nothing touches the database.
		if (StringUtil.isNullOrEmpty(body)) {
			logger.info("msg body is null");
			return;
		}

		JSONObject jsonObject = JSONObject.parseObject(body);
		String serviceCode = jsonObject.getString("serviceCode");
		String extCode = jsonObject.getString("extCode");
		String customerNum = jsonObject.getString("customerNum");
		String type = jsonObject.getString("type");
		String sql;
		// both statements bind serviceCode, extCode, customerNum in this order
		if (type.equals("1")) {
			sql = "insert into csp_service_code(service_code,ext_code,customer_number,status,create_time) value(?,?,?,1,now())";
		}else{
			sql = "update csp_service_code set status = 2 where service_code = ? and ext_code = ? and customer_number = ?";
		}
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			logger.info("AllowServiceCodeHandler sql:" + sql);
			conn = DbUtil.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, serviceCode);
			ps.setString(2, extCode);
			ps.setString(3, customerNum);
			ps.executeUpdate();
		} catch (Exception e) {
			logger.error("AllowServiceCodeHandler 修改审核状态异常！" + e.getMessage(), e);
		} finally {
			// Runs on every path, so the connection and statement are released even when the
			// update throws.
			DbUtil.closeDbConnection(conn, ps);
		}
	}

}

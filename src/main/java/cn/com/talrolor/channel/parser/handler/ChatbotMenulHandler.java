/*
 * Records the audit result for a fixed menu: it reads the audit fields from a JSON message and
 * updates the csp_fixed_menu row whose audit_message equals the message's messageId. The eager
 * singleton builds the SQL and a matching ordered parameter list, then binds them positionally on
 * a fresh connection.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatbotMenulHandler {

	private static final Logger logger = LoggerFactory.getLogger(ChatbotMenulHandler.class);
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat();

	private ChatbotMenulHandler() {
	}

	private static final ChatbotMenulHandler chatbotMenulHandler = new ChatbotMenulHandler();

	public static ChatbotMenulHandler getInstance() {
		return chatbotMenulHandler;
	}

	public void transChatbotMenuMsg(String body) {
		logger.info("ChatbotMenulHandler body:" + body);

		if (StringUtil.isNullOrEmpty(body)) {
			logger.info("msg body is null");
			return;
		}

		JSONObject jsonObject = JSONObject.parseObject(body);
		jsonObject.getString("authMessageId");
		String authStatus = jsonObject.getString("authStatus");
		String comment = jsonObject.getString("comment");
		String authPerson = jsonObject.getString("authPerson");
		String authTime = jsonObject.getString("authTime");
		String messageId = jsonObject.getString("messageId");

		// Only authStatus "2" maps to status 2; any other string maps to 1.
		int status = 1;
		if (authStatus.equals("2")) {
			status = 2;
		}

		// 字符串参数按占位符顺序绑定
		List<String> params = new ArrayList<>();
		// authTime and authPerson are always bound first, in that order, as audit_time and
		// auditer.
		String sql = "update csp_fixed_menu set status = " + status + ",audit_time = ?,auditer=?";
		params.add(authTime);
		params.add(authPerson);
		// An empty or missing comment leaves audit_remark as it was instead of clearing it.
		if(!StringUtil.isNullOrEmpty(comment)){
			sql += ",audit_remark = ?";
			params.add(comment);
		}
		// messageId is added last so it binds to the final placeholder in the where clause. Its
		// position is 3 or 4, depending on whether a comment was added.
		sql += " where audit_message = ?";
		params.add(messageId);

		Connection conn = null;
		PreparedStatement ps = null;
		try {
			logger.info("ChatbotMenulHandler sql:" + sql);

			conn = DbUtil.getConnection();
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, params.get(i));
			}
			ps.executeUpdate();
		} catch (Exception e) {
			logger.error("ChatbotMenulHandler transChatbotMenuMsg 异常！" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, ps);
		}
	}
}

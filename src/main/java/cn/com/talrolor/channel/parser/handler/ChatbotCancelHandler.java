/*
 * Marks a chatbot as cancelled: it reads chatbotId from a JSON message body and sets that row's
 * csp_chatbot status to 9999 through a prepared statement. A single eagerly created instance is
 * shared through getInstance, and each call opens and closes its own connection.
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

public class ChatbotCancelHandler {

	private static final Logger logger = LoggerFactory.getLogger(ChatbotCancelHandler.class);
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat();

	private ChatbotCancelHandler() {
	}

	private static final ChatbotCancelHandler chatbotCancelHandler = new ChatbotCancelHandler();

	public static ChatbotCancelHandler getInstance() {
		return chatbotCancelHandler;
	}

	/**
	 * A null or empty body returns early. Malformed JSON throws from parseObject before the try
	 * block, so it reaches the caller instead of the error log. Database errors are only logged.
	 */
	public void transChatbotCancelMsg(String body) {
		logger.info("transChatbotCancelMsg body:" + body);

		if (StringUtil.isNullOrEmpty(body)) {
			logger.info("msg body is null");
			return;
		}

		JSONObject jsonObject = JSONObject.parseObject(body);
		String chatbotId = jsonObject.getString("chatbotId");

		String sql = "update csp_chatbot set status = 9999 where chatbotId = ?";

		Connection conn = null;
		PreparedStatement ps = null;
		try {
			logger.info("ChatbotCancelHandler sql:" + sql);

			conn = DbUtil.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, chatbotId);
			ps.executeUpdate();
		} catch (Exception e) {
			logger.error("ChatbotCancelHandler 修改状态异常！" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, ps);
		}
	}
}

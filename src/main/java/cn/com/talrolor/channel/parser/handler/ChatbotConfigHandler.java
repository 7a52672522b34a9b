/*
 * Applies a send-concurrency configuration message to csp_chatbot_send_concurrent. It updates the
 * group and reply concurrency, the operation time and the version of the row whose chatbotId
 * matches. Like the other handlers, it is an eager singleton that takes a connection per call and
 * only logs database failures.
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

public class ChatbotConfigHandler {

	private static final Logger logger = LoggerFactory.getLogger(ChatbotConfigHandler.class);
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat();

	private ChatbotConfigHandler() {
	}

	private static final ChatbotConfigHandler chatbotConfigInfoHandler = new ChatbotConfigHandler();

	public static ChatbotConfigHandler getInstance() {
		return chatbotConfigInfoHandler;
	}

	public void transChatbotConfigMsg(String body) {
		logger.info("transChatbotConfigMsg body:" + body);

		if (StringUtil.isNullOrEmpty(body)) {
			logger.info("msg body is null");
			return;
		}

		JSONObject jsonObject = JSONObject.parseObject(body);
		String chatbotId = jsonObject.getString("chatbotId");
		Integer groupSendConcurrent = jsonObject.getInteger("groupSendConcurrent");
		Integer replySendConcurrent = jsonObject.getInteger("replySendConcurrent");
		String opTime = jsonObject.getString("opTime");
		Integer eTag = jsonObject.getInteger("eTag");
		jsonObject.getString("messageId");

		// The three integers are concatenated into the SQL text, so a missing field renders as the
		// word null, which SQL reads as NULL. Only opTime and chatbotId are bound, as parameters 1
		// and 2. opTime is passed as received, without the T/Z normalization that
		// ChatbotConfigInfoHandler applies.
		String sql = "update csp_chatbot_send_concurrent set group_send_concurrent = " + groupSendConcurrent + " ,"
				+ "reply_send_concurrent = " + replySendConcurrent + "," + "opTime = ?,"
				+ "version = " + eTag + " " + "where chatbotId = ?";

		Connection conn = null;
		PreparedStatement ps = null;
		try {
			logger.info("ChatbotConfigHandler sql:" + sql);

			conn = DbUtil.getConnection();
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, opTime);
			ps.setString(2, chatbotId);
			ps.executeUpdate();
		} catch (Exception e) {
			logger.error("ChatbotConfigHandler 修改状态异常！" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, ps);
		}
	}
}

/*
 * Applies a chatbot status change message: it updates csp_chatbot with the new status for the
 * given chatbotId. For status 41, it then pushes the chatbotId onto the stop_chatbot Redis list
 * through JedisUtil. The eager singleton opens a connection per call and only logs database
 * errors.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatbotStatusHandler {

	private static final Logger logger = LoggerFactory.getLogger(ChatbotStatusHandler.class);

	private ChatbotStatusHandler() {
	}

	private static final ChatbotStatusHandler chatbotStatusHandler = new ChatbotStatusHandler();

	public static ChatbotStatusHandler getInstance() {
		return chatbotStatusHandler;
	}

	public void transChatbotStatusMsg(String body) {
		logger.info("transChatbotStatusMsg body:" + body);

		if (StringUtil.isNullOrEmpty(body)) {
			logger.info("msg body is null");
			return;
		}

		JSONObject jsonObject = JSONObject.parseObject(body);
		String chatbotId = jsonObject.getString("chatbotId");
		String status = jsonObject.getString("status");

		// Rows whose current status is 11 are excluded, so this message never overwrites that
		// status. The new status is bound as a string.
		String sql = "update csp_chatbot set status=? where chatbotId = ? and status != 11";
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			logger.info("transChatbotStatusMsg sql:" + sql);

			conn = DbUtil.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, status);
			ps.setString(2, chatbotId);
			ps.executeUpdate();
		} catch (Exception e) {
			logger.error("transChatbotStatusMsg 修改状态异常！" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, ps);
		}
		//状态为41时写入stop_chatbot队列
		if ("41".equals(status)){
			String key = "stop_chatbot";
			long len = JedisUtil.lpush(key, chatbotId);
			logger.info("set topic:stop_chatbot,value:"+chatbotId+",len:"+len);
		}
	}
}

/*
 * Writes chatbot send-info messages to csp_chatbot_send_info: opType 0 inserts a full row, and any
 * other opType updates only the fields present in the message. SQL is assembled in a StringBuilder
 * while string values go into a parallel params list. The two must stay in the same order because
 * binding is positional. parse normalizes opTime before it is bound in both paths.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatbotConfigInfoHandler {

	private static final Logger logger = LoggerFactory.getLogger(ChatbotConfigInfoHandler.class);

	private ChatbotConfigInfoHandler() {
	}

	private static final ChatbotConfigInfoHandler chatbotConfigInfoHandler = new ChatbotConfigInfoHandler();

	public static ChatbotConfigInfoHandler getInstance() {
		return chatbotConfigInfoHandler;
	}

	public void transChatbotConfigInfoMsg(String body) {
		logger.info("transChatbotConfigInfoMsg body:" + body);

		if (StringUtil.isNullOrEmpty(body)) {
			logger.info("msg body is null");
			return;
		}

		JSONObject jsonObject = JSONObject.parseObject(body);
		String chatbotId = jsonObject.getString("chatbotId");
		Integer opType = jsonObject.getInteger("opType");
		Integer concurrent = jsonObject.getInteger("concurrent");
		Integer tmpState = jsonObject.getInteger("state");
		// The state integer is stored as its binary digits, so state 5 becomes "101" and state 0
		// becomes "0"; only a missing state yields null.
		String State = tmpState == null ? null : Integer.toBinaryString(tmpState);
		Integer amount = jsonObject.getInteger("amount");
		Integer mAmount = jsonObject.getInteger("mAmount");
		Integer serviceRange = jsonObject.getInteger("serviceRange");
		Integer filesizeLimit = jsonObject.getInteger("filesizeLimit");
		String cspToken = jsonObject.getString("cspToken");
		String opTime = jsonObject.getString("opTime");
		Integer eTag = jsonObject.getInteger("eTag");
		jsonObject.getString("messageId");

		StringBuilder sql = new StringBuilder();
		// 字符串参数按占位符顺序绑定
		List<String> params = new ArrayList<>();
		// In the insert path, integer fields are concatenated and render as null when absent.
		// chatbotId, cspToken and an optional opTime are bound in that order.
		if(opType==0){
			sql.append("insert into csp_chatbot_send_info (chatbot_id,concurrent,state,amount,mAmount,service_range,filesize_limit,csp_token,op_time,version,create_time) value (");
			sql.append("?");
			params.add(chatbotId);
			sql.append(","+concurrent+"");
			sql.append(State == null ? ",NULL" : ",'"+State+"'");
			sql.append(","+amount+"");
			sql.append(","+mAmount+"");
			sql.append(","+serviceRange+"");
			sql.append(","+filesizeLimit+"");
			sql.append(",?");
			params.add(cspToken);
			// An empty or missing opTime falls back to the database's now() and adds no parameter,
			// which keeps the params list aligned with the placeholders.
			if(StringUtil.isNullOrEmpty(opTime)){
				sql.append(",now()");
			}else {
				sql.append(",?");
				params.add(parse(opTime));
			}
			sql.append(","+eTag+"");
			sql.append(",now())");
		}else {
			// For example, opType 1 with only amount 5 and cspToken "x" yields "set chatbot_id =
			// chatbot_id,amount = 5,csp_token = ? where chatbot_id=?" with params [x, chatbotId].
			sql.append("update csp_chatbot_send_info set chatbot_id = chatbot_id");
			// The update sets only non-null fields, appending clauses in a fixed order, each one
			// led by a comma after the leading chatbot_id assignment.
			if (concurrent != null) {
				sql.append(",concurrent = " + concurrent);
			}
			if (!StringUtil.isNullOrEmpty(State)) {
				sql.append(",state = '" + State + "'");
			}
			if (amount != null) {
				sql.append(",amount = " + amount);
			}
			if (mAmount != null) {
				sql.append(",mAmount = " + mAmount);
			}
			if (serviceRange != null) {
				sql.append(",service_range = " + serviceRange);
			}
			if (filesizeLimit != null) {
				sql.append(",filesize_limit = " + filesizeLimit);
			}
			if (cspToken != null) {
				sql.append(",csp_token = ?");
				params.add(cspToken);
			}
			// As in the insert path, opTime is normalized by parse before binding.
			if (!StringUtil.isNullOrEmpty(opTime)) {
				sql.append(",op_time = ?");
				params.add(parse(opTime));
			}
			if (eTag != null) {
				sql.append(",version = " + eTag + "");
			}
			// chatbotId is always the last parameter, matching the where placeholder that closes
			// the statement.
			sql.append(" where chatbot_id=?");
			params.add(chatbotId);
		}
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			logger.info("ChatbotConfigInfoHandler sql:" + sql.toString());

			conn = DbUtil.getConnection();
			ps = conn.prepareStatement(sql.toString());
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, params.get(i));
			}
			ps.executeUpdate();
		} catch (Exception e) {
			logger.error("ChatbotConfigInfoHandler 修改状态异常！" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, ps);
		}
	}

	/**
	 * Returns null for null or empty input. When the string contains T and ends with Z, every T
	 * becomes a space and every Z is removed, so a "dateTtimeZ" value becomes "date time".
	 * Anything else is returned unchanged.
	 */
	public String parse(String timeStr) {
		if (timeStr == null || timeStr.isEmpty()) {
			return null;
		}

		// 判断是否是 ISO 8601 格式：包含 "T" 和结尾是 "Z"
		if (timeStr.contains("T") && timeStr.endsWith("Z")) {
			return timeStr.replace("T", " ").replace("Z", "");
		}

		// 否则就当成普通格式
		return  timeStr;
	}
}

/*
 * Routes JSON notification messages from the channel to handlers: each message carries a "type"
 * code and a "body", and parseMsg hands the body to the one handler singleton registered for that
 * code. Unknown codes are dropped, and any failure is logged with the raw message instead of being
 * thrown, so a batch passed to parseMsgs carries on with the next message. processLine is a
 * separate entry point that writes one JSON record through MmsTemplateNotifyDAO and reports
 * success as 0 or failure as 1.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.MmsTemplateNotifyDAO;
import cn.com.talrolor.channel.parser.handler.AllowServiceCodeHandler;
import cn.com.talrolor.channel.parser.handler.CSPSyncChatbotHandler;
import cn.com.talrolor.channel.parser.handler.CSPSyncProductHandler;
import cn.com.talrolor.channel.parser.handler.ChatbotAuditHandler;
import cn.com.talrolor.channel.parser.handler.ChatbotCancelHandler;
import cn.com.talrolor.channel.parser.handler.ChatbotConfigHandler;
import cn.com.talrolor.channel.parser.handler.ChatbotConfigInfoHandler;
import cn.com.talrolor.channel.parser.handler.ChatbotMenulHandler;
import cn.com.talrolor.channel.parser.handler.ChatbotStatusHandler;
import cn.com.talrolor.channel.parser.handler.NoSignCustomerAuditHandler;
import cn.com.talrolor.channel.parser.handler.NoSignCustomerStatusHandler;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CspMsgParser extends LogParser{
	
	private static final Logger logger = LoggerFactory.getLogger(CspMsgParser.class);
	
	// 业务消息模板审核
	private static final String CHATBOT_AUDIT = "1";
	// 非签约用户审核
	private static final String NO_SIGN_CUSTOMER_AUDIT = "2";
	// 业务消息模板重新提交
	private static final String CHATBOT_STATUS = "3";
	// 非签约用户审核结果
	private static final String NO_SIGN_CUSTOMER_STATUS = "4";
	// 短码分配
	private static final String ALLOT_SERVICE_CODE= "5";
	// 业务消息模板注销
	private static final String CHATBOT_CANCEL = "6";
	// 业务菜单审核
	private static final String CHATBOT_MENU_AUDIT = "7";
	// 业务配置信息审核
	private static final String CHATBOT_CONFIG_INFO = "8";
	// 业务配置信息
	private static final String CHATBOT_CONFIG = "9";
	// CSP同步产品
	private static final String CSP_SYNC_PRODUCT = "10";
	//同步机器人同步
	private static final String CSP_SYNC_CHATBOT = "11";
	
	@Override
	public void parseMsg(String msg) {
		try {
			// Null, empty and the literal text "null" are skipped without any log.
			if (msg != null && !"".equals(msg) && !"null".equals(msg)) {
				JSONObject obj = JSONObject.parseObject(msg);
				// A message without "type" gives null here, and switching on a null String throws
				// NullPointerException, which the catch below logs.
				String type = obj.getString("type");
				// The body is passed on as a string and left to each handler to parse.
				String body = obj.getString("body");
				switch(type) {
				case CspMsgParser.CHATBOT_AUDIT :
					// 渠道返回业务模板
					ChatbotAuditHandler.getInstance().transChatbotAuditMsg(body);
					break;
				case CspMsgParser.NO_SIGN_CUSTOMER_AUDIT :
					// 渠道返回未签约客户
					NoSignCustomerAuditHandler.getInstance().transNoSignCustomerMsg(body);
					break;	
				case CspMsgParser.CHATBOT_STATUS :
					// 渠道返回业务模板重新提交
					ChatbotStatusHandler.getInstance().transChatbotStatusMsg(body);
					break;
				case CspMsgParser.NO_SIGN_CUSTOMER_STATUS :
					// 渠道返回未签约客户
					NoSignCustomerStatusHandler.getInstance().transNoSignCustomerMsg(body);
					break;
				case CspMsgParser.ALLOT_SERVICE_CODE :
					// 渠道返回业务模板分配服务代码
					AllowServiceCodeHandler.getInstance().transAllowServiceCodeMsg(body);
					break;
				case CspMsgParser.CHATBOT_CANCEL :
					// 渠道返回业务模板注销
					ChatbotCancelHandler.getInstance().transChatbotCancelMsg(body);
					break;
				case CspMsgParser.CHATBOT_MENU_AUDIT :
					// 渠道返回业务菜单审核
					ChatbotMenulHandler.getInstance().transChatbotMenuMsg(body);
					break;
				case CspMsgParser.CHATBOT_CONFIG_INFO :
					// 渠道返回业务配置信息审核
					ChatbotConfigInfoHandler.getInstance().transChatbotConfigInfoMsg(body);
					break;
				case CspMsgParser.CHATBOT_CONFIG :
					// 渠道返回业务配置信息
					ChatbotConfigHandler.getInstance().transChatbotConfigMsg(body);
					break;
				case CspMsgParser.CSP_SYNC_PRODUCT :
					// 平台同步产品到CSP
					CSPSyncProductHandler.getInstance().transCSPSyncProductMsg(body);
					break;
				case CspMsgParser.CSP_SYNC_CHATBOT :
					// 平台同步机器人到渠道
					CSPSyncChatbotHandler.getInstance().transCSPSyncChatbotMsg(body);
					break;
				// Codes outside "1" to "11" are ignored silently.
				default :
					break;
				}
			}			
		} catch (Exception e) {
			// The catch covers both JSON parse errors and handler exceptions, so no exception
			// reaches the caller.
			logger.error(msg+"_"+e.getMessage(), e);
		}
	}

	@Override
	public void parseMsgs(List<String> msgs) {
		if(msgs != null){
			// Each message is handled on its own; because parseMsg catches its own exceptions, one
			// bad message does not stop the rest.
			for(int i = 0; i < msgs.size(); i++){
				String msg = msgs.get(i);
				parseMsg(msg);
			}
		}
	}

	/**
	 * The diff argument is not used.
	 */
	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);
	}
	
	/**
	 * Returns 0 when the record is written or is null or empty, and 1 when the DAO throws.
	 */
	public int processLine(JSONObject record, String msg) {
		int result = 0;
		try {
			if (record != null && record.size() > 0) {
				MmsTemplateNotifyDAO mmsTemplateNotifyDAO = new MmsTemplateNotifyDAO();
				mmsTemplateNotifyDAO.update(record);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.error("process line error: " + e.getMessage(),e);
		}
		return result;
	}

}

/*
 * Routes each JSON message by its "type" field to one of five handler singletons, passing each the
 * "body" and "oType" strings. Messages that are empty, "null", or of an unlisted type do nothing,
 * and any exception is logged together with the raw message. processLine separately hands a JSON
 * record to MmsTemplateNotifyDAO.update and reports success as 0 or failure as 1.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.MmsTemplateNotifyDAO;
import cn.com.talrolor.channel.parser.handler.TelecomUnicomCspAudit;
import cn.com.talrolor.channel.parser.handler.TelecomUnicomCspEditOrAddChatbot;
import cn.com.talrolor.channel.parser.handler.TelecomUnicomCspEditOrAddCustomer;
import cn.com.talrolor.channel.parser.handler.TelecomUnicomCspIsOnlineUpdate;
import cn.com.talrolor.channel.parser.handler.TelecomUnicomCspIsStateUpdate;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelecomUnicomCspMsgParser extends LogParser {
	private static final Logger logger = LoggerFactory.getLogger(TelecomUnicomCspMsgParser.class); // 日志记录

	//类型1：客户信息修改或增加
	private static final String editOrAddCustomer = "1";

	//类型2：CSP审核
	private static final String cspAudit = "2";

	//类型3：Chatbot增加或修改
	private static final String editOrAddChatbot = "3";

	//类型4：上线状态更新
	private static final String isOnlineUpdate = "4";

	//类型5：状态更新
	private static final String isStateUpdate = "5";

	/**
	 * A missing "type" makes the string switch throw a NullPointerException, which the catch below
	 * logs.
	 */
	@Override
	public void parseMsg(String msg) {
		try{
			if(StringUtil.isNullOrEmpty(msg) || "null".equals(msg)){
				return;
			}
			JSONObject obj = JSONObject.parseObject(msg);

			//消息类型
			String type= obj.getString("type");
			//消息内容
			String body = obj.getString("body");
			//操作类型
			String oType = obj.getString("oType");
			// The case constants are the strings "1" to "5". Any other value matches no case and
			// is dropped silently.
			switch (type){
				case editOrAddCustomer:
					TelecomUnicomCspEditOrAddCustomer.getInstance().transMsg(body,oType);
					break;
				case cspAudit:
					TelecomUnicomCspAudit.getInstance().transMsg(body,oType);
					break;
				case editOrAddChatbot:
					TelecomUnicomCspEditOrAddChatbot.getInstance().transMsg(body,oType);
					break;
				case isOnlineUpdate:
					TelecomUnicomCspIsOnlineUpdate.getInstance().transMsg(body,oType);
					break;
				case isStateUpdate:
					TelecomUnicomCspIsStateUpdate.getInstance().transMsg(body,oType);
					break;
			}

		}catch (Exception e){
			logger.error(msg+"_"+e.getMessage(),e );
		}
	}

	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);
	}

	/**
	 * A null list is ignored. Each message is parsed on its own, so one failure does not stop the
	 * rest.
	 */
	@Override
    public void parseMsgs(List<String> msgs) {
        if(msgs!=null)
        for (int i = 0; i < msgs.size(); i++) {
			String msg = msgs.get(i);
			 parseMsg(msg);
		}
    }


    /**
     * Returns 0 when the record is null or empty, or when the update succeeds, and 1 when it
     * throws. A new DAO is created on every call.
     */
    public int processLine(JSONObject record, String msg){
    	
    	int result = 0;
    	// 处理
    	try {
			if(record!=null && record.size()>0){
				MmsTemplateNotifyDAO mmsTemplateNotifyDAO =new MmsTemplateNotifyDAO();
				mmsTemplateNotifyDAO.update(record);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.error("process line error: "+e.getMessage(),e );
		}
    	
    	
    	return result;
    	
    }


}

/*
 * Parses each non-empty message as JSON and passes it through processLine to
 * TemplateNotifyDAO.update, logging any failure together with the raw message. Static fields are
 * filled from SystemMessage configuration when the class loads. sendToMQHandler is set only when
 * mq_type is "rocket" and otherwise stays null.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.TemplateNotifyDAO;
import cn.com.talrolor.channel.parser.handler.SendToMQHandler;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模板通知数据处理
 */

public class TemplateNotifyLogParser  extends LogParser {
	
	private static Logger logger = LoggerFactory.getLogger(TemplateNotifyLogParser.class); // 日志记录
	
	private static String deduct_log_path = SystemMessage.getString("deduct_log_path");
	private FileIntervalWriter writer1 = new FileIntervalWriter(deduct_log_path, "deduct_log_");
	private static FastDateFormat fst = FastDateFormat.getInstance("yyyyMMdd");
	private static String mq_prefix ="pm_";
	private static int CHANNEL_QUEUE_INDEX = 3;
	private static SendToMQHandler sendToMQHandler=null;
	/**
	 * Defaults to "1" when the setting is absent.
	 */
	private static String succ_channelId = SystemMessage.getString("succ_channelId","1");
	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
	private static String deduct_sms_fail_path=SystemMessage.getString("deduct_sms_fail_path","/data/flume/fail/deduct_sms");
	private static FileIntervalWriter writer = new FileIntervalWriter(deduct_sms_fail_path, "sms_fail_");
	private static String mq_type = SystemMessage.getString("mq_type");
	
	static {
		if("rocket".equals(mq_type)){
			sendToMQHandler = SendToMQHandler.getInstance();
		}
	}
	
	@Override
	public void parseMsg(String msg) {
		//解析msg并处理
		try{
			// Skips null, empty and literal "null" messages before parsing.
			if(msg==null || "".equals(msg) || "null".equals(msg)){
				return;
			}
			JSONObject obj = JSONObject.parseObject(msg);

			this.processLine(obj, msg);

			
		}catch (Exception e){
			logger.error(msg+"_"+e.getMessage(),e );
		}
		
	}

	@Override
	public void parseMsgs(List<String> msgs) {
        if(msgs!=null)
        for (int i = 0; i < msgs.size(); i++) {
			String msg = msgs.get(i);
			 parseMsg(msg);
		}
    }


    /**
     * Returns 0 for a null or empty record and for a successful update, and 1 when the update
     * throws. parseMsg ignores this result.
     */
    public int processLine(JSONObject record, String msg){
    	
    	int result = 0;
    	// 处理
    	try {
			if(record!=null && record.size()>0){
				TemplateNotifyDAO templateNotifyDAO =new TemplateNotifyDAO();
				templateNotifyDAO.update(record);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.error("process line error: "+e.getMessage(),e );
		}
    	
    	
    	return result;
    	
    }


	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);
	}
	


}

/*
 * Takes pipe-delimited submit-result lines, splits them into six fields and passes them to
 * updateSubmitResult on the shared static SmsSubmitDAO. A line is written to the failure file when
 * the update throws or when its parsing throws. Lines without "|" or with fewer than six fields
 * are only dropped.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsSubmitDAO;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.SystemMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateSubmitLogParser extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(UpdateSubmitLogParser.class);

	private static String uuid_fail_path = SystemMessage.getString("uuid_fail_path");
	private FileIntervalWriter writer = new FileIntervalWriter(uuid_fail_path, "uuid_fail_");
	
	private static SmsSubmitDAO submitDbHandler = new SmsSubmitDAO();
	
	@Override
	public void parseMsg(String msg) {
		try{
			long begin = System.currentTimeMillis();
			if(msg == null || !msg.contains("|")){
				return;
			}
			// submitId|result|channelId|callmdn|desc|msgId
			String[] obj = msg.split("\\|",6);
			if(obj == null || obj.length != 6){
				logger.warn("process line "+msg+" uuid in null");
				return;
			}
			String submitId = obj[0];
			String result = obj[1];
			String channelId = obj[2];
			String callmdn = obj[3];
			String desc = obj[4];
			String msgId = obj[5];
			long s = System.currentTimeMillis();
			int flag = processLine(submitId,result,desc,channelId,callmdn,msgId);
			long e = System.currentTimeMillis()-s;
			logger.info("process line " + msg + " ("+e+"ms)");
			// Zero updated rows still counts as success; only a negative count, such as the -1
			// left when the DAO call throws, reaches the failure file. The logged result is the
			// status field, not the row count.
			if(flag >= 0){
				long duration = System.currentTimeMillis()-begin;
				logger.info("result:"+ result + ",process line " + msg + " ("+duration+"ms)");
			}else{
				writer.writeRecord(msg);
			}
			
	    }catch(Exception e){
	    	logger.error(msg+"_"+e.getMessage(), e);
	    	writer.writeRecord(msg);
	    }
	}
	
	@Override
	public void parseMsgs(List<String> msgs) {
		if(msgs != null){
			for(int i=0;i<msgs.size();i++){
				String msg = msgs.get(i);
				parseMsg(msg);
			}
		}
	}
	
	public int processLine(String submitId,String result,String desc,String channelId,String callmdn,String msgId) {
		// Stays -1 when updateSubmitResult throws, which tells parseMsg the line failed.
		int update_num = -1;
		try {
			update_num = submitDbHandler.updateSubmitResult(submitId, result,desc,channelId,callmdn,msgId);
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("process line error: "+e);
		}
		return update_num;
	}

	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);
	}
}

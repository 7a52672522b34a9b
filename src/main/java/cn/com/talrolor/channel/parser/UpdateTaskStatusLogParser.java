/*
 * Treats each message as a task id and asks a new SmsSendTaskDAO to update that task's status
 * through updateTaskSatus, logging the boolean it returns. Empty or "null" ids are skipped. Errors
 * are only logged, never retried or recorded elsewhere.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsSendTaskDAO;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateTaskStatusLogParser extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(UpdateTaskStatusLogParser.class);

	
	@Override
	public void parseMsg(String msg) {
		try{
			String taskId = msg;
			if(taskId == null || "".equals(taskId) || "null".equals(taskId)){
				logger.warn("process line "+msg+" spid in null");
				return;
			}
			processLine(taskId);
	    }catch(Exception e){
	    	logger.error(msg+"_"+e.getMessage(), e);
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
	
	public int processLine(String taskId) {
		int result;
		try {
			if(taskId != null){
				SmsSendTaskDAO smsSendTaskDAO = new SmsSendTaskDAO();
				boolean b = smsSendTaskDAO.updateTaskSatus(taskId);
				logger.info("process taskId:"+taskId + ":" + b);
				// The result is 0 whatever the DAO reports and 1 only after an exception; parseMsg
				// does not read it either way.
				result = 0;
			}else{
				result = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.warn(taskId+"_"+e,e);
		}
		return result;
	}

	/**
	 * The diff argument is ignored.
	 */
	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);
	}
}

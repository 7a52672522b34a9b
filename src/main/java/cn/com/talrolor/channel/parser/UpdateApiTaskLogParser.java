/*
 * Parses each JSON message, drops it when its UUID is missing or was seen recently, runs
 * processLine on it and records failures. A Redis counter keyed "ud" plus the UUID detects repeats
 * and lives for repeat_cache_time minutes. When processLine reports failure, that key is deleted
 * so a resend is not taken as a repeat, and the raw message is written to the failure writer. Any
 * exception also sends the message to the failure writer.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateApiTaskLogParser extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(UpdateApiTaskLogParser.class);

	private static String uuid_fail_path = SystemMessage.getString("uuid_fail_path");
	private FileIntervalWriter writer = new FileIntervalWriter(uuid_fail_path, "uuid_fail_");
	
	/**
	 * Deduplication window in minutes, default 60; it is multiplied by 60 below, so the default
	 * key lifetime is 3600 seconds.
	 */
	private static Integer repeat_cache_time = SystemMessage.getInteger("repeat_cache_time",60);
	
	@Override
	public void parseMsg(String msg) {
		try{
			long begin = System.currentTimeMillis();
			Map obj = JSONObject.parseObject(msg);
			// A UUID that is not a string, such as a JSON number, fails this cast; the exception
			// is caught below and the message goes to the failure file.
			String uuid = (String)obj.get("UUID");
			if(uuid == null || "".equals(uuid) || "null".equals(uuid)){
				logger.warn("process line "+msg+" uuid in null");
				return;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("ud").append(uuid);
			String msgId = sb.toString();
			// counter in redis marks the message as seen; a value above 1 means a duplicate
			Long flag = JedisUtil.incr(REDIS_MSGID_DATABASE_NUM_,msgId);
			// The expiry is set again on every arrival, so each repeat restarts the full window
			// instead of letting it run from the first sighting.
			JedisUtil.expire(REDIS_MSGID_DATABASE_NUM_,msgId, repeat_cache_time * 60);
			if(flag >1){
				logger.info(msgId + " is repeat");
				return;
			}
			
			long s = System.currentTimeMillis();
			int result = processLine(obj, msg);
			
			long e = System.currentTimeMillis()-s;
			logger.info("process line " + msg + " ("+e+"ms)");
			if(result != 0){
				JedisUtil.del(REDIS_MSGID_DATABASE_NUM_,new String[]{msgId});
				writer.writeRecord(msg);
			}else{
				long duration = System.currentTimeMillis()-begin;
				logger.info("result:"+ result + ",process line " + msg + " ("+duration+"ms)");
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
	
	public int processLine(Map record,String msg) {
		int result;
		try {
			if(record != null && record.size()>0){
				boolean b = true;
				if(b){
					result = 0;
				}else{
					result = 1;
				}
			}else{
				result = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.warn("process line error: "+e);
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

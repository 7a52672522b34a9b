/*
 * Stores channel speed monitoring lines. Messages starting with "is_" are parsed into a record by
 * SmsCmppSpeedDao and deduplicated with a Redis counter in database REDIS_MSGID_DATABASE_NUM_. All
 * other messages go to SpeedDataSaveContext. Any exception is logged, and the raw line is appended
 * to a failure file under channel_speed_fail_path.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsCmppSpeedDao;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SpeedDataSaveContext;
import cn.com.talrolor.util.SystemMessage;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelSpeedLogParser extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(ChannelSpeedLogParser.class);
	private static String channel_speed_fail_path = SystemMessage.getString("channel_speed_fail_path");
	private FileIntervalWriter writer = new FileIntervalWriter(channel_speed_fail_path, "channel_speed_fail_");

	@Override
	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();
			boolean b = true;
			if(msg != null && msg.startsWith("is_")){
				SmsCmppSpeedDao smsCmppSpeedDao = new SmsCmppSpeedDao();
				Map<String,String> record = SmsCmppSpeedDao.parse(msg);
				String ip_port = record.get("IPPORT");
				if(ip_port!=null) {
					// The logger is static, so this lock serialises the counter check and the
					// insert or update across every instance in the JVM.
					synchronized (logger) {
						String spId = record.get("SPID");
						String monitortime = record.get("MONITORTIME");
						String key = "ispeed_" + spId + "_" + monitortime;
						Long flag = JedisUtil.incr(REDIS_MSGID_DATABASE_NUM_, key);
						// The first message in a 300-second window for this SPID and MONITORTIME
						// inserts the row, and later ones update it; for example a second line
						// within five minutes gets count 2 and updates.
						if(flag == 1){
							JedisUtil.expire(REDIS_MSGID_DATABASE_NUM_, key, 300);
							b = smsCmppSpeedDao.insert(record);
						} else if (flag > 1){
							b = smsCmppSpeedDao.update(record);
						}
					}
				}else{
					StringBuffer sb = new StringBuffer();
					sb.append("isf_").append(record.get("SPID"))
					.append("_").append(record.get("MONITORTIME"));
					String msgId = sb.toString();
					Long flag = JedisUtil.incr(REDIS_MSGID_DATABASE_NUM_, msgId);
					// 通过redis计数去重，重复的记录不再入库
					if(flag == 1){
						JedisUtil.expire(REDIS_MSGID_DATABASE_NUM_, msgId, 300);
					} 
					if (flag > 1){
						logger.info(msgId + " is repeat");
						return;
					}
					b = smsCmppSpeedDao.insert(record);
				}
			}else{
				b = SpeedDataSaveContext.getInstance().saveSpeedData(msg, REDIS_MSGID_DATABASE_NUM_);
			}
			long duration = System.currentTimeMillis() - begin;
			logger.info("result:" + b + ",process line " + msg + " (" + duration + "ms)");
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(), e);
			writer.writeRecord(msg);
		}
	}

	@Override
	public void parseMsgs(List<String> msgs) {
		if(msgs != null){
			for(int i = 0; i < msgs.size(); i++){
				String msg = msgs.get(i);
				parseMsg(msg);
			}
		}
	}

	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);
	}

	
}

/*
 * Handles alarm messages. A msgType of "1" sends notifications over each channel code in
 * alarmObjectType and records each send through AlarmLogDAO. Any other msgType updates a channel
 * status column instead. processLine maps code 1 to SMS, 2 to email and 3 to the WeChat and
 * DingDing robots, and stores the generated key of each insert so a delay record can be linked
 * when alarmType is "4". parseMsgs runs messages one after another on the caller's thread, while
 * AlarmLogThread wraps parseMsg for a worker and always counts down its latch.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.AlarmLogDAO;
import cn.com.talrolor.util.AlarmUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmLogParser extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(AlarmLogParser.class);
	/**
	 * Read once at class load, with a default of 20. Each parser instance builds its own fixed
	 * pool of this size.
	 */
	public static int thread_size = SystemMessage.getInteger("thread_size", 20);
	private ExecutorService threadPool = Executors.newFixedThreadPool(thread_size);
	private static final FastDateFormat fast = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public AlarmLogParser() {
	}
	
	@Override
    public void parseMsg(String msg) {
		try {
			JSONObject obj = JSONObject.parseObject(msg);
			//1 alarm; otherwise updateChannelStatus
			String msgType = (String) obj.get("msgType");
			String alarmType = (String) obj.get("alarmType");
			String alarmObjectType = (String) obj.get("alarmObjectType");
			String alarmContent = (String) obj.get("alarmContent");
			// Any other msgType, including a missing one, is treated as a channel status update.
			if("1".equals(msgType)){
				//alarm 防止脏数据报错
				if(StringUtil.isEmpty(alarmType) || StringUtil.isEmpty(alarmObjectType) || StringUtil.isEmpty(alarmContent)){
					logger.warn("====alarm msg has invalid data:"+msg);
				}else{
					this.processLine(obj);
				}
			}else{
				this.updateChannelStatus(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}
	}

	@Override
	public void parseMsgs(List<String> msgs) {
		if (msgs != null) {
			for (int i = 0; i < msgs.size(); i++) {
				String msg = msgs.get(i);
				parseMsg(msg);
			}
		}
	}
	/**
	 * The three fields are passed to the DAO exactly as read, including nulls when keys are
	 * absent.
	 */
	public void updateChannelStatus(JSONObject obj){
		AlarmLogDAO alarmLogDAO = new AlarmLogDAO();
		String dbColName = (String) obj.get("dbColName");
		String channelId = (String) obj.get("channelId");
		String status = (String) obj.get("status");
		alarmLogDAO.updateChannelStatus(dbColName,channelId,status);
	}

	public int processLine(JSONObject obj) {
		int result = 0;
		try {
			if (null != obj && obj.size() > 0) {
				logger.info("########obj"+obj);
				AlarmLogDAO alarmLogDAO = new AlarmLogDAO();
				String type = "";
				String alarmObjectType = (String) obj.get("alarmObjectType");
				String alarmContent = (String) obj.get("alarmContent");

				String alarmTime = obj.getString("alarmTime");
				// A missing alarmTime becomes the current time as "yyyy-MM-dd HH:mm:ss". It is
				// used only by the robot push for code 3.
				if(StringUtil.isNullOrEmpty(alarmTime)){
					alarmTime = fast.format(new Date());
				}
				// Example: "1,3" sends an SMS and then a robot push, inserting two log rows. An
				// unknown code such as "5" sends and inserts nothing. alarmObjectType was read
				// before the loop, so overwriting it in obj below does not change this list.
				String[] types = alarmObjectType.split(",");
				// Holds the key of the insert made for the current type; it stays null when that
				// type inserts nothing.
				Integer batch_id = 0;
				if(types!=null){
					for (int i = 0; i < types.length; i++) {
						// Reset on every pass so that a key inserted for an earlier code cannot
						// trigger a delay record for a code that inserted nothing.
						batch_id = null;
						if("1".equals(types[i])){
							//手机
							type="1";
							// obj is mutated in place, so each inserted row carries the single
							// current code and its own ALARM_OBJECT value.
							obj.put("alarmObjectType", type);
							String mdns = "";
							// An explicit alarmMdn overrides the default recipient numbers taken
							// from the DAO.
							if(obj.get("alarmMdn")!=null && obj.get("alarmMdn").toString().length()>0){
								mdns= obj.get("alarmMdn").toString();	
							}else{
								mdns = alarmLogDAO.getAlarmMdn();
							}
							obj.put("ALARM_OBJECT", mdns);
							
							AlarmUtil.sendSms(alarmContent, mdns);
							
							batch_id = alarmLogDAO.processGeneratedKeys(obj);
						}
						else if("2".equals(types[i])){
							//办公邮箱
							type="2";
							obj.put("alarmObjectType", type);
							List<Map<String, String>> emails = alarmLogDAO.getAlarmEmail();
				            // With no email configuration rows, code 2 sends nothing, inserts
				            // nothing and leaves batch_id null.
				            if(emails!=null&&emails.size()>0){
				            	StringBuffer sb = new StringBuffer();
				            	// An explicit alarmEmail list uses the first config row's server,
				            	// sender, password and subject for every address. Without that
				            	// list, each config row supplies its own receiver.
				            	if(obj.get("alarmEmail")!=null && obj.get("alarmEmail").toString().length()>0){
				            		String mails = obj.get("alarmEmail").toString();
				            		String emailUrls[] = mails.split(",");
					            	Map<String, String> map = emails.get(0);
				                    String host = map.get("server_host");
				                    String send_mail = map.get("send_email");
				                    String passwd = map.get("mail_password");
				                    String subject = map.get("subject");
				                    for (String receive_mail : emailUrls) {
				                        AlarmUtil.sendEmail(alarmContent, host, send_mail, passwd, receive_mail, subject);
				                        sb.append(receive_mail).append(",");
									}	
				            	}
				            	else{
				            		for (int j = 0; j < emails.size(); j++) {
										Map<String, String> map = emails.get(j);
					                    String host = map.get("server_host");
					                    String send_mail = map.get("send_email");
					                    String receive_mail = map.get("receive_email");
					                    String passwd = map.get("mail_password");
					                    String subject = map.get("subject");
					                    AlarmUtil.sendEmail(alarmContent, host, send_mail, passwd, receive_mail, subject);
					                    sb.append(receive_mail).append(",");
									}
				            	}
				            	// Drops the trailing comma, so "a@x,b@y," becomes "a@x,b@y".
				            	sb.delete(sb.length()-1, sb.length());
				            	obj.put("ALARM_OBJECT", sb.toString());
								batch_id = alarmLogDAO.processGeneratedKeys(obj);

				            }
						}
						else if("3".equals(types[i])){
							//机器人
							type="3";
							obj.put("alarmObjectType", type);
							obj.put("ALARM_OBJECT", "推送告警机器人");
							String alarmType = obj.getString("alarmType");//告警类型

							AlarmUtil.sendWeChatMessage(alarmContent,alarmType,alarmTime);
							AlarmUtil.sendDingDingMessage(alarmContent,alarmType,alarmTime);
							batch_id = alarmLogDAO.processGeneratedKeys(obj);
						}

						//告警类型为4时记录延迟告警
						String alarmIds = obj.getString("alarmIds");
						String alarmType = obj.getString("alarmType");

						// A delay row is written for each code that inserted a log row, so "1,2"
						// with alarmType "4" produces two delay rows carrying the same alarmIds.
						if (StringUtils.isNotBlank(alarmType)&&alarmType.equals("4")&&batch_id!=null){
							alarmLogDAO.insertAlarmDelay(batch_id,alarmIds);
						}
					}					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.warn("process line error: " + e);
		}
		return result;
	}
	
	class AlarmLogThread implements Runnable {
		
		private String msg;
		private CountDownLatch cdl;

		public AlarmLogThread(String msg, CountDownLatch cdl){
			this.msg = msg;
			this.cdl = cdl;
		}

		@Override
		public void run() {
			try {
				parseMsg(msg);
			} catch (Exception e) {
				e.printStackTrace();
				logger.warn("process line error: " + e);
			}finally{
				// The countdown runs in finally so that a thread awaiting the latch is released
				// even when parsing fails.
				if(this.cdl!=null)
					this.cdl.countDown();
			}
		}
		
	}


	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);
	}
}

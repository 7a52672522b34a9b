/*
 * Decides for one enterprise whether to raise SMS API alarms, using per-minute counters kept in
 * Redis. Each call to alarmExec advances three counters. When a counter reaches its configured
 * interval, alarmExec runs stat over that many past minutes for the submit, audit or nomsg check
 * and resets the counter. stat sums submit successes, submit failures and audits, then derives
 * integer percentages from them. When a check fires, it fills the configured alarm template and
 * pushes a JSON message onto the alarm_log list.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.entry.ApiSmsMonitorEntry;
import cn.com.talrolor.util.Constants;
import cn.com.talrolor.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpApiSmsMonitorAlarmV2Handler {
	private Logger logger = LoggerFactory.getLogger(SpApiSmsMonitorAlarmV2Handler.class);
	/**
	 * volatile so that a config swapped in through setConfig from another thread is seen by the
	 * next alarmExec.
	 */
	private volatile ApiSmsMonitorEntry config = null;
	/**
	 * Milliseconds in one minute.
	 */
	public static final int TIME_UNIT = 1000 * 60;
	
	/**
	 * Separate from the type parameter of stat, which shadows it inside that method.
	 */
	private int type ;
	public static final String REDIS_MSG_TOPIC = "alarm_log";
	/**
	 * FastDateFormat is thread-safe, so one shared instance serves; its minute precision matches
	 * the suffix of the Redis keys.
	 */
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMddHHmm");
	/**
	 * Counts alarmExec calls since the last submit check; the audit and nomsg counters below work
	 * the same way.
	 */
	private int submitInterval ;
	private int auditInterval ;
	private int nomsgInterval ;
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public SpApiSmsMonitorAlarmV2Handler(ApiSmsMonitorEntry config){
		this.config = config;
	}
	
	public void alarmExec() throws Exception{
		submitInterval ++;
		int submitIntervalConf = config.getSucRateInterval();
		// Fires only on exact equality, e.g. with interval 5 on the 5th, 10th and 15th call,
		// because the counter is reset after each check.
		if(submitIntervalConf == submitInterval){
			 stat(submitIntervalConf,"submit");
			 //重置提交计数
			 submitInterval = 0;
		}
		auditInterval ++;
		int auditIntervalConf = config.getAudInterval();
		if(auditIntervalConf == auditInterval){
			 stat(auditIntervalConf,"audit");
			 //重置审核计数
			 auditInterval = 0;
		}
		nomsgInterval ++;
		int nomsgIntervalConf = config.getRevInterval();
		if(nomsgIntervalConf == nomsgInterval){
			 stat(nomsgIntervalConf,"nomsg");
			 //重置无消息计数
			 nomsgInterval = 0;
		}
		logger.info("submitIntervalConf:"+submitIntervalConf+",auditIntervalConf:"+auditIntervalConf+",nomsgIntervalConf:"+nomsgIntervalConf);
	}
	
	
	/**
	 * 告警统计
	 * @param scanInterval 间隔时间 ,单位 分钟
	 * @param type submit：提交成功率告警   audit：审核告警   nomsg：无发送告警
	 */
	public void stat(int scanInterval ,String type) throws Exception{
		//告警条件
		int submitSuccRate = config.getSucRate();
		int auditRate = config.getAuditRate();
		int auditNo = config.getAuditNo();
		String auditType = config.getAuditType();
		long spId = config.getSpId();
		Calendar c = Calendar.getInstance();
		//总数
		int sendCount = 0;
		//提交成功
		int subSuccCount = 0;
		//提交失败
		int subFailCount = 0;
		//审核
		int auditCount = 0;
		// Steps back one minute first, so the current minute is left out; e.g. scanInterval 3 at
		// 10:07 reads 10:06, 10:05 and 10:04.
		c.add(Calendar.MINUTE, -1);
		String statdate = "";
		for(int i =0;i<scanInterval;i++){
			String dateFmt = sdf.format(c.getTime());
			// statdate ends as the oldest minute read, and that is the minute the logs below show.
			statdate =  dateFmt ;
			String submitSuccKey = "sapi_ss_" + spId + "_" + dateFmt;
			String submitFailKey = "sapi_sf_" + spId + "_" + dateFmt;
			String auditKey = "sapi_au_" + spId + "_" + dateFmt;
			String subSuccStr="0",subFailStr="0",auditStr="0";
			// A missing key counts as zero for that minute.
			String subSuccStr_v = JedisUtil.get(submitSuccKey);
			if(subSuccStr_v != null )subSuccStr =subSuccStr_v;
			String subFailStr_v = JedisUtil.get(submitFailKey);
			if(subFailStr_v != null )subFailStr =subFailStr_v;
			String audit_v = JedisUtil.get(auditKey);
			if(audit_v != null )auditStr = audit_v;
			//告警统计日志
			logger.info(type+","+statdate+"=====>>>spapiAlarm:spId:"+spId+",subSucc:"+subSuccStr+",subFail:"+subFailStr+",audit:"+auditStr);
			// Integer.parseInt throws on a non-numeric value, which ends stat and propagates out
			// of alarmExec.
			subSuccCount = subSuccCount + Integer.parseInt(subSuccStr);
			subFailCount = subFailCount + Integer.parseInt(subFailStr);
			auditCount = auditCount + Integer.parseInt(auditStr);
			c.add(Calendar.MINUTE, -1);
		}
			
		// sendCount starts at zero, so it always equals successes plus failures.
		if(sendCount == 0) sendCount = subSuccCount + subFailCount;
		// Rates are truncated integer percentages of sendCount: 97 successes and 3 failures give
		// 97, and 2 of 3 give 66.
		if(sendCount > 0 ){
		 //提交成功率
		 int curSubSuccRate = new Double((subSuccCount)/(sendCount*1.0)*100).intValue();
		 //审核率
		 int auditCurRate = new Double((auditCount)/(sendCount*1.0)*100).intValue();
		 
		 logger.info(type+","+statdate+"=====>>>spAlarm:spId:"+spId+",subCount:"+sendCount+",subSucc:"+subSuccCount
				 +",subFail:"+subFailCount+",auditCount:"+auditCount+",auditRate:"+auditRate+",submitSuccRate:"+submitSuccRate+",auditNo:"+auditNo+",auditType:"+auditType);
		 boolean submitFlag = false;
		 boolean auditFlag = false;
		 // A submit check alarms when the success rate is strictly below the configured rate.
		 if("submit".equals(type)){
			 //判断提交成功率是否低于设置值
			 if(curSubSuccRate < submitSuccRate)
				 submitFlag = true;
		 }
		 // With auditType 1 the audit rate must exceed auditRate; otherwise the raw audit count
		 // must exceed auditNo. A threshold of 0 or less disables either test.
		 if("audit".equals(type)){
			//审核告警处理 auditType(1:按比例   其他:按次)
			 if("1".equals(auditType)){
				 if(auditRate > 0 && auditCurRate > auditRate)auditFlag = true;
			 }
			 else{
				 if(auditNo > 0 && auditCount > auditNo)auditFlag = true;
			 }
		 }
		 logger.info(type+","+statdate+"=====>>>spAlarm:spId:"+spId+",subCount:"+sendCount+",subSucc:"+subSuccCount
				 +",subFail:"+subFailCount+",auditCount:"+auditCount+",auditRate:"+auditRate+",submitSuccRate:"+submitSuccRate+ (",submitFlag:"+submitFlag+",auditFlag:" + auditFlag)
				 );
		 // A nomsg check with traffic present sets neither flag, so it always takes the log-only
		 // branch.
		 if (submitFlag || auditFlag) {
			//获取告警消息体
			 String alarmContent = getAlarmMsg(config.getAlarmContent(), sendCount+"", subSuccCount+"", subFailCount+"", auditCount+"",  curSubSuccRate+"%", auditCurRate+"%");
			 Map<String,String> msg = getMsgContent(alarmContent);
			 // Pushes the JSON message onto the head of the alarm_log list, with 0 as the first
			 // argument.
			 JedisUtil.lpush(0, REDIS_MSG_TOPIC, JSONObject.toJSONString(msg));
			 logger.info(type+",发送告警信息 企业ID:"+spId+", 告警内容:"+msg);
		 } else logger.info(type+","+statdate+":不满足告警条件,企业ID:" + spId+",发送总数:"+sendCount+",提交成功:"+subSuccCount+",提交失败:"+subFailCount
				 +",审核数:"+auditCount+"阀值:"+submitSuccRate+"%,本轮成功率:"+curSubSuccRate+"%");
		}
		else if("nomsg".equals(type)){
			//获取告警消息体
			 String alarmContent = getAlarmMsg(config.getAlarmContent(), sendCount+"", subSuccCount+"", subFailCount+"", auditCount+"",  "0%", "0%");
			 // Reached only when nothing was counted: nomsg raises an alarm with both rates shown
			 // as 0%, while submit and audit checks fall to the log-only branch.
			 Map<String,String> msg = getMsgContent(alarmContent);
			 JedisUtil.lpush(0, REDIS_MSG_TOPIC, JSONObject.toJSONString(msg));
			 logger.info(type+",发送告警信息 企业ID:"+spId+", 告警内容:"+msg);
		} 
		else logger.info(type+","+statdate+":不满足告警条件,企业ID:" + spId+",发送总数:"+sendCount+",提交成功:"+subSuccCount+",本轮未发送");
	}
	
	
	/**
     * 替换告警内容中的占位符，生成告警消息
     */
	public String getAlarmMsg(String alarmContent, String sendCount, String subSuccCount, String subFailCount,
									  String auditCount, String submitRate, String auditRate) {

        String newMsg = alarmContent;
        // Values are matched by index to Constants.API_ALARM_PARAMS. auditRate comes before
        // submitRate here, unlike the parameter order, and every occurrence of a placeholder is
        // replaced.
        String[] values = new String[]{sendCount, subSuccCount, subFailCount, auditCount, auditRate, submitRate};
        for (int i = 0; i < Constants.API_ALARM_PARAMS.length; i++) {
            String param = Constants.API_ALARM_PARAMS[i];
            if (alarmContent.contains(param)) {
                newMsg = newMsg.replace(param, values[i]);
            }
        }
        return newMsg;
    }
	
	
	
	/**
	 * 获取告警消息体
	 * @param message 告警内容
	 */
	private Map<String,String> getMsgContent(String message){
		String alarmType = config.getAlarmType();
		Map<String,String> msg = new HashMap<String,String>();
		// msgType and alarmType are fixed at 1, and the configured alarm type goes into
		// alarmObjectType.
		msg.put("msgType", "1");
		msg.put("alarmType", "1");
		msg.put("alarmObjectType", alarmType);
		msg.put("alarmContent", message);
		msg.put("alarmEmail", config.getEmail());
		msg.put("alarmMdn", config.getPhone());
		return msg;
	}
	public ApiSmsMonitorEntry getConfig() {
		return config;
	}
	public void setConfig(ApiSmsMonitorEntry config) {
		this.config = config;
	}
	
	
}

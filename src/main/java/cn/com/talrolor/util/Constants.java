/*
 * Holds shared constants for monitoring, alarms and messaging: key names, monitor type codes,
 * interval names, placeholder tokens to replace in alarm texts, and a few values read through
 * SystemMessage when the class is first initialized. Several fields are public static but not
 * final, so any code can reassign them at runtime, and every reader then sees the new value.
 */
package cn.com.talrolor.util;

public class Constants {

	
	/**
	 * Unlike the keys below, this is neither final nor volatile, so a value set by one thread may
	 * not be seen at once by others.
	 */
	public static int CHANNEL_QUEUE_INDEX = 3;
	
	/**
	 * 接口数量监控
	 */
	public static final String API_MONITOR_KEY = "api_monitor";
	
	/**
	 * SP数量监控
	 */
	public static final String SP_SMS_MONITOR_KEY = "sp_sms_monitor";
	
	/**
	 * 收件箱数量key
	 */
	public static final String API_RCV_KEY = "apircvnumber";
	
	/**
	 * 提交数量key
	 */
	public static final String API_SUC_KEY = "apisucnumber";
	
	/**
	 * 审核数量key
	 */
	public static final String API_AUDIT_KEY = "apiaudnumber";
	
	/**
	 * 接口监控类型，收件箱
	 */
	public static int API_MONITOR_RCV = 1;

	/**
	 * 接口监控类型，提交成功
	 */
	public static int API_MONITOR_SUC = 2;
	
	/**
	 * 接口监控类型，审核
	 */
	public static int API_MONITOR_AUDIT = 3;
	
	/**
	 * SP客户监控类型，双向确认
	 */
	public static final int SP_SMS_MONITOR_CONFIRM = 1;
	
	/**
	 * SP客户监控类型，发送短信
	 */
	public static final int SP_SMS_MONITOR_SEND = 2;
	
	/**
	 * 监控间隔参数
	 */
	public static String ONE_DAY = "ONE_DAY";
	/**
	 * Each interval name's value equals its field name; for example, THREE_DAYS holds
	 * "THREE_DAYS". Like ONE_DAY, these are non-final and can be reassigned.
	 */
	public static String THREE_DAYS = "THREE_DAYS";
	public static String N_DAYS = "N_DAYS";
	public static String ONE_MINUTE = "ONE_MINUTE";
	public static String ONE_HOUR = "ONE_HOUR";
	
	/**
	 * 接口审核率
	 */
	public static String API_MONITOR_AUDIT_RATE = "1";
	
	/**
	 * 接口审核编号
	 */
	public static String API_MONITOR_AUDIT_NO = "2";

	/**
	 * 报警模板短信
	 */
	public static final String ALARM_MDN = "alarmMdn";
	
	/**
	 * 报警邮件地址
	 */
	public static final String ALARM_EMAIL = "alarmEmail";
	
	/**
	 * 报警短信参数替换表达式
	 */
	public static final String ALARM_PARAMS[] = {"{allnumber}","{submitSucc}","{submitFail}","{arriveSucc}",
			"{arriveFail}","{arrivePercent}","{submitPercent}","{allPercent}","{unknow}","{receiptRate}",
			"{unknowPercent}"};
	
	/**
	 * 接口监控短信参数替换表达式
	 */
	public static final String API_ALARM_PARAMS[] = {"{allnumber}","{submitSucc}","{submitFail}","{audit}",
			"{auditPercent}","{submitPercent}"};
	
	/**
	 * 收件延时短信参数替换表达式
	 */
	public static final String ALARM_DELAY[] = {"{allnumber}","{reportnumber}","{unknownumber}","{reportPercent}",
			"{unknowPercent}"};
	
	/**
	 * 公司spid
	 */
	public static final String crc_spid = SystemMessage.getString("crc32_spid");


	/**
	 * 下载状态，表示下载短信内容
	 */
	public static final String SN_TASK_SELECT = SystemMessage.getString("sn_task_select","1");	
	
	/**
	 * 到达结果：失败
	 */
	public static final String ARRIVE_RESULT_FAIL = "1";
	
	/**
	 * 拒收短信回复内容
	 */
	public static String UNSUBSCRIBE_TEXT_CONTENT = SystemMessage.getString("unsubscribe_text","拒收请回复R");	
}

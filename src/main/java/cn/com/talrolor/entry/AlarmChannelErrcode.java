/*
 * Mutable holder for one channel's error-code alarm setting: the codes and alarm types as
 * delimited text, the alarm text, the interval in minutes, and the phone and email to notify.
 */
package cn.com.talrolor.entry;

/**
 * Error-code alarm setting of one channel (alarm_channel_errcode joined with
 * channel_alarm_config).
 */
public class AlarmChannelErrcode {

	/**
	 * Primitive int, so it is 0 until set and never null.
	 */
	private int channelId;
	//告警错误码，分号分隔
	private String errcode;
	//告警类型，逗号分隔
	private String alarmType;
	//告警内容
	private String alarmContent;
	//告警间隔（分钟）
	private int alarmIntervalTime;
	private String phone;
	private String email;

	/**
	 * Boxes the int field into an Integer, so callers get a non-null value, 0 when unset.
	 */
	public Integer getChannelId() {
		return channelId;
	}
	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}
	public String getErrcode() {
		return errcode;
	}
	public void setErrcode(String errcode) {
		this.errcode = errcode;
	}
	public String getAlarmType() {
		return alarmType;
	}
	public void setAlarmType(String alarmType) {
		this.alarmType = alarmType;
	}
	public String getAlarmContent() {
		return alarmContent;
	}
	public void setAlarmContent(String alarmContent) {
		this.alarmContent = alarmContent;
	}
	public int getAlarmIntervalTime() {
		return alarmIntervalTime;
	}
	public void setAlarmIntervalTime(int alarmIntervalTime) {
		this.alarmIntervalTime = alarmIntervalTime;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public String toString() {
		// Leaves out alarmContent, phone and email, so a logged setting shows only the channel,
		// codes, types and interval.
		return "channelId:" + channelId + ";errcode:" + errcode + ";alarmType:" + alarmType
				+ ";alarmIntervalTime:" + alarmIntervalTime;
	}
}

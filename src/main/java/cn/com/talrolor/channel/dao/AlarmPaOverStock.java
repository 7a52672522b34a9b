/*
 * Holds one channel's backlog alarm settings as plain fields with getters and setters: the queue
 * size that counts as congestion, the alarm method and interval, the message text, the scan
 * interval and the email and phone values, with no checks on any of them.
 */
package cn.com.talrolor.channel.dao;

/**
 * Backlog alarm setting of one channel (alarm_channel_queue_size joined with
 * channel_alarm_config).
 */
public class AlarmPaOverStock {

	private int id;
	/**
	 * Held as an int, unlike the String channel ids of the other beans here, so matching against
	 * those needs a conversion.
	 */
	private int channelId;
	//通道拥堵阈值
	private int alarmQueueSize;
	//告警方式
	private String alarmObjectType;
	//告警间隔（分钟）
	private int alarmIntervalTime;
	//告警内容，{num}为积压量
	private String alarmContent;
	//扫描间隔（分钟）
	private String dataScanTime;
	private String email;
	private String phone;

	public void setId(int id) {
		this.id = id;
	}
	public int getChannelId() {
		return channelId;
	}
	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}
	public int getAlarmQueueSize() {
		return alarmQueueSize;
	}
	public void setAlarmQueueSize(int alarmQueueSize) {
		this.alarmQueueSize = alarmQueueSize;
	}
	public String getAlarmObjectType() {
		return alarmObjectType;
	}
	public void setAlarmObjectType(String alarmObjectType) {
		this.alarmObjectType = alarmObjectType;
	}
	public int getAlarmIntervalTime() {
		return alarmIntervalTime;
	}
	public void setAlarmIntervalTime(int alarmIntervalTime) {
		this.alarmIntervalTime = alarmIntervalTime;
	}
	public String getAlarmContent() {
		return alarmContent;
	}
	public void setAlarmContent(String alarmContent) {
		this.alarmContent = alarmContent;
	}
	public String getDataScanTime() {
		return dataScanTime;
	}
	/**
	 * Text, although its field comment gives minutes and alarmIntervalTime is an int, so a reader
	 * must parse it.
	 */
	public void setDataScanTime(String dataScanTime) {
		this.dataScanTime = dataScanTime;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
}

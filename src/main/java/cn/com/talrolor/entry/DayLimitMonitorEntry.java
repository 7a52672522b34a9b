package cn.com.talrolor.entry;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Day-limit alarm setting of one SP (a row of alarm_day_limit with alarm_flag=1).
 */
public class DayLimitMonitorEntry {

	//SPid
	private long spId;
	//告警类型
	private String alarmType;
	//告警内容
	private String alarmContent;
	//告警人手机号
	private String phone;
	//告警人邮箱
	private String email;
	//告警间隔
	private int dayLimitInterval;

	public long getSpId() {
		return spId;
	}
	public void setSpId(long spId) {
		this.spId = spId;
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
	public int getDayLimitInterval() {
		return dayLimitInterval;
	}
	public void setDayLimitInterval(int dayLimitInterval) {
		this.dayLimitInterval = dayLimitInterval;
	}

	/**
	 * Like ApiSmsMonitorEntry, only the interval decides equality, so a refresh with the same
	 * interval keeps the running handler.
	 */
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof DayLimitMonitorEntry)) {
			return false;
		}
		DayLimitMonitorEntry param = (DayLimitMonitorEntry) object;
		return new EqualsBuilder()
			.append(this.getDayLimitInterval(), param.getDayLimitInterval())
			.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(dayLimitInterval).toHashCode();
	}
}

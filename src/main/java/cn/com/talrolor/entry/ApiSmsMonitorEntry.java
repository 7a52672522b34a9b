/*
 * Carries one SP's monitoring settings (receive interval, success-rate interval and rate, audit
 * type, audit time, audit rate and batch) plus the alarm type, text and recipients. Equality and
 * hashing use only the three interval fields, so entries for different SPs that share the same
 * intervals are interchangeable in hash-based collections.
 */
package cn.com.talrolor.entry;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ApiSmsMonitorEntry {

	//SPid
	private long spId;
	//上行间隔时间(小时数)
	private int revInterval;
	//成功率间隔时间(小时数)
	private int sucRateInterval;
	//成功率
	private int sucRate;
	//审核类型（1秒审核，2人工审核，3国政通审核,4互融通审核）
	private String auditType;
	//审核时间（秒）
	private int audInterval;
	//审核通过率
	private int auditRate;
	//审批批次
	private int auditNo;
	//告警类型
	private String alarmType;
	//告警内容
	private String alarmContent;
	//告警人手机号
	private String phone;
	//告警人邮箱
	private String email;

	public long getSpId() {
		return spId;
	}
	public void setSpId(long spId) {
		this.spId = spId;
	}
	public int getRevInterval() {
		return revInterval;
	}
	public void setRevInterval(int revInterval) {
		this.revInterval = revInterval;
	}
	public int getSucRateInterval() {
		return sucRateInterval;
	}
	public void setSucRateInterval(int sucRateInterval) {
		this.sucRateInterval = sucRateInterval;
	}
	public int getSucRate() {
		return sucRate;
	}
	public void setSucRate(int sucRate) {
		this.sucRate = sucRate;
	}
	public int getAudInterval() {
		return audInterval;
	}
	public void setAudInterval(int audInterval) {
		this.audInterval = audInterval;
	}
	public int getAuditRate() {
		return auditRate;
	}
	public void setAuditRate(int auditRate) {
		this.auditRate = auditRate;
	}
	public int getAuditNo() {
		return auditNo;
	}
	public void setAuditNo(int auditNo) {
		this.auditNo = auditNo;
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
	public String getAuditType() {
		return auditType;
	}
	public void setAuditType(String auditType) {
		this.auditType = auditType;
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
	/**
	 * Two entries are equal when revInterval, audInterval and sucRateInterval all match; spId, the
	 * rates and the alarm fields are ignored. Example: spId 1 and spId 2, both with intervals 2,
	 * 30 and 24, are equal, so a HashSet keeps only the first one added.
	 */
	@Override
	public boolean equals(Object object) {
		// The instanceof test also rejects null, so equals(null) returns false instead of
		// throwing.
		if (!(object instanceof ApiSmsMonitorEntry)) {
			return false;
		}
		ApiSmsMonitorEntry param = (ApiSmsMonitorEntry) object;
		return new EqualsBuilder()
			.append(this.getRevInterval(), param.getRevInterval())
			.append(this.getAudInterval(), param.getAudInterval())
			.append(this.getSucRateInterval(), param.getSucRateInterval())
			.isEquals();
	}
	/**
	 * Hashes the same three fields that equals compares, so equal objects get equal hashes;
	 * changing the field list in one method without the other breaks HashMap and HashSet lookups.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder()
			.append(this.getRevInterval())
			.append(this.getAudInterval())
			.append(this.getSucRateInterval())
			.toHashCode();
	}
	/**
	 * Lists spId, the intervals and the audit values, but leaves out alarm type, content, phone
	 * and email.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("spId:")
			.append(spId)
			.append(";revInterval:")
			.append(revInterval)
			.append(";sucRateInterval:")
			.append(sucRateInterval)
			.append(";sucRate:")
			.append(sucRate)
			.append(";audInterval:")
			.append(audInterval)
			.append(";auditType:")
			.append(auditType)
			.append(";auditNo:")
			.append(auditNo)
			.append(";auditRate:")
			.append(auditRate);
		return builder.toString();
	}
}

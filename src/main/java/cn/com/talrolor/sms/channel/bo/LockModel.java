package cn.com.talrolor.sms.channel.bo;

import java.io.Serializable;

/**
 * A balance deduction queued for the fee consumers. It is sent as JSON, so the getter names are
 * the keys the consumers read (spId, userId, acctType, allnumber, daySendKey, monthSendKey).
 */
public class LockModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long spId;
	private Long userId;
	//sub 子账号
	private String acctType;
	//扣减条数
	private Long allnumber;
	//sms / mms / money
	private String messageType;
	private String daySendKey;
	private Long dayNum;
	private String monthSendKey;
	private Long monthNum;

	public Long getSpId() {
		return spId;
	}
	public void setSpId(Long spId) {
		this.spId = spId;
	}
	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	public String getAcctType() {
		return acctType;
	}
	public void setAcctType(String acctType) {
		this.acctType = acctType;
	}
	public Long getAllnumber() {
		return allnumber;
	}
	public void setAllnumber(Long allnumber) {
		this.allnumber = allnumber;
	}
	public String getMessageType() {
		return messageType;
	}
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	public String getDaySendKey() {
		return daySendKey;
	}
	public void setDaySendKey(String daySendKey) {
		this.daySendKey = daySendKey;
	}
	public void setDayNum(Long dayNum) {
		this.dayNum = dayNum;
	}
	public String getMonthSendKey() {
		return monthSendKey;
	}
	public void setMonthSendKey(String monthSendKey) {
		this.monthSendKey = monthSendKey;
	}
	public void setMonthNum(Long monthNum) {
		this.monthNum = monthNum;
	}
}

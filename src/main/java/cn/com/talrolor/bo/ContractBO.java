/*
 * Holds one enterprise row from sms_enterprise: its identity, signing flag, contract end date and
 * the alarm phone and mail, with no behavior beyond field access.
 */
package cn.com.talrolor.bo;

/**
 * One signed enterprise whose contract end time is checked for expiry (a row of sms_enterprise).
 */
public class ContractBO {

	private int id;
	//企业全称
	private String fullName;
	//是否签约
	private int isSign;
	//合同到期时间 yyyy-MM-dd
	private String contractEndTime;
	private String customerId;
	//告警手机号
	private String customerPhone;
	//告警邮箱
	private String customerMail;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public void setIsSign(int isSign) {
		this.isSign = isSign;
	}
	/**
	 * Returns the end date as stored text, unparsed, so a malformed or null value reaches the
	 * caller unchanged.
	 */
	public String getContractEndTime() {
		return contractEndTime;
	}
	public void setContractEndTime(String contractEndTime) {
		this.contractEndTime = contractEndTime;
	}
	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}
	/**
	 * Nothing here substitutes a default for a null or empty value.
	 */
	public String getCustomerPhone() {
		return customerPhone;
	}
	public void setCustomerPhone(String customerPhone) {
		this.customerPhone = customerPhone;
	}
	public String getCustomerMail() {
		return customerMail;
	}
	public void setCustomerMail(String customerMail) {
		this.customerMail = customerMail;
	}
}

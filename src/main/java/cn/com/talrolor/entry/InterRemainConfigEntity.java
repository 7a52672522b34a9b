/*
 * Mutable holder for one SP's international balance alarm: the email and phone lists, the SP id,
 * the balance threshold and the scan interval.
 */
package cn.com.talrolor.entry;

import java.math.BigDecimal;

/**
 * International balance alarm setting of one SP (a row of inter_sp_alarm_info).
 */
public class InterRemainConfigEntity {

	private String name;
	//告警邮箱，逗号分隔
	private String email;
	//告警手机号，逗号分隔
	private String mdn;
	private String spId;
	//余额阈值
	private BigDecimal number;
	//扫描间隔（分钟）
	private Integer scanTime;

	public void setName(String name) {
		this.name = name;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getMdn() {
		return mdn;
	}
	public void setMdn(String mdn) {
		this.mdn = mdn;
	}
	public String getSpId() {
		return spId;
	}
	public void setSpId(String spId) {
		this.spId = spId;
	}
	public BigDecimal getNumber() {
		return number;
	}
	public void setNumber(BigDecimal number) {
		this.number = number;
	}
	public Integer getScanTime() {
		return scanTime;
	}
	/**
	 * The setter takes an int but the field is an Integer, so getScanTime returns null only while
	 * no value has been set.
	 */
	public void setScanTime(int scanTime) {
		this.scanTime = scanTime;
	}
}

/*
 * Mutable holder pairing one SP's id and name with its international balance.
 */
package cn.com.talrolor.entry;

import java.math.BigDecimal;

/**
 * International balance of one SP (sms_sp_money joined with sms_sp_info).
 */
public class InterSpBanlanceEntity {

	private String spId;
	private String spName;
	/**
	 * The balance stays null until set, so check for null before comparing it with a threshold.
	 */
	private BigDecimal balance;

	public String getSpId() {
		return spId;
	}
	public void setSpId(String spId) {
		this.spId = spId;
	}
	public String getSpName() {
		return spName;
	}
	public void setSpName(String spName) {
		this.spName = spName;
	}
	public BigDecimal getBalance() {
		return balance;
	}
	public void setBalance(BigDecimal balance) {
		this.balance = balance;
	}
}

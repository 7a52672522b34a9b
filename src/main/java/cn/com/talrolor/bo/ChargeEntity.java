/*
 * Carries one balance change of an SP as plain fields with getters and setters. No method checks
 * or derives a value, so chargeNum, chargeAfterNum, price and amount must be filled consistently
 * by whoever builds it.
 */
package cn.com.talrolor.bo;

import java.math.BigDecimal;

/**
 * One balance change of an SP, written to sms_sp_charge and sms_charge_record.
 */
public class ChargeEntity {

	private String spId;
	//变动条数
	private long chargeNum;
	//变动后条数
	private Long chargeAfterNum;
	//生效月份 yyyy-MM
	private String effectTime;
	private String description;
	private String operator;
	//单价
	private BigDecimal price;
	//金额
	private float amount;
	//1赠送 2扣除
	private int type;
	//yyyy-MM-dd HH:mm:ss
	private String createTime;

	public String getSpId() {
		return spId;
	}
	public void setSpId(String spId) {
		this.spId = spId;
	}
	public long getChargeNum() {
		return chargeNum;
	}
	public void setChargeNum(long chargeNum) {
		this.chargeNum = chargeNum;
	}
	/**
	 * Unboxes the Long field into a primitive, so a non-null value must be set before this is
	 * read, or the call throws NullPointerException.
	 */
	public long getChargeAfterNum() {
		return chargeAfterNum;
	}
	public void setChargeAfterNum(Long chargeAfterNum) {
		this.chargeAfterNum = chargeAfterNum;
	}
	public String getEffectTime() {
		return effectTime;
	}
	public void setEffectTime(String effectTime) {
		this.effectTime = effectTime;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}
	public BigDecimal getPrice() {
		return price;
	}
	public void setPrice(BigDecimal price) {
		this.price = price;
	}
	/**
	 * Amount is a float while price is a BigDecimal, so an amount worked out from price and
	 * chargeNum can lose exactness once stored here.
	 */
	public float getAmount() {
		return amount;
	}
	public void setAmount(float amount) {
		this.amount = amount;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}

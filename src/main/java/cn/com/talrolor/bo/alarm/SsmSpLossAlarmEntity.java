/*
 * Describes the SP loss alarm: how often to scan, a morning and an evening window with a run cap
 * for each, how and to whom to alarm, which SPs to skip, and the margin and profit thresholds.
 * Only plain accessors and toString are defined, so no window, cap or threshold is checked here.
 */
package cn.com.talrolor.bo.alarm;

import java.math.BigDecimal;

/**
 * The loss alarm setting, and also one losing SP found by a scan (then only sp_id and the tripped
 * gross_margin / gross_profit are set).
 */
public class SsmSpLossAlarmEntity {

	//扫描间隔（分钟）
	private int scan_time;
	//早上时段（整点）
	private String morningStart;
	/**
	 * The window end is text like its start, so comparing it with the current hour needs parsing
	 * outside this class.
	 */
	private String morningEnd;
	//晚上时段（整点）
	private String eveningStart;
	private String eveningEnd;
	//时段内最多执行次数
	private int morningMaxCount;
	/**
	 * Evening counterpart of morningMaxCount; it is 0 until set, as an int field defaults to 0.
	 */
	private int eveningMaxCount;
	//告警方式 1短信 3微信/钉钉
	private String alarmType;
	//排除的企业，逗号分隔
	private String exclude_spid;
	//告警手机号
	private String mdn;
	//毛利率阈值
	private BigDecimal gross_margin;
	//毛利阈值
	private BigDecimal gross_profit;
	/**
	 * An Integer, so it stays null until set, unlike the int fields, which default to 0.
	 */
	private Integer sp_id;

	public int getScan_time() {
		return scan_time;
	}
	public void setScan_time(int scan_time) {
		this.scan_time = scan_time;
	}
	public String getMorningStart() {
		return morningStart;
	}
	public void setMorningStart(String morningStart) {
		this.morningStart = morningStart;
	}
	public String getMorningEnd() {
		return morningEnd;
	}
	public void setMorningEnd(String morningEnd) {
		this.morningEnd = morningEnd;
	}
	public String getEveningStart() {
		return eveningStart;
	}
	public void setEveningStart(String eveningStart) {
		this.eveningStart = eveningStart;
	}
	public String getEveningEnd() {
		return eveningEnd;
	}
	public void setEveningEnd(String eveningEnd) {
		this.eveningEnd = eveningEnd;
	}
	public int getMorningMaxCount() {
		return morningMaxCount;
	}
	public void setMorningMaxCount(int morningMaxCount) {
		this.morningMaxCount = morningMaxCount;
	}
	public int getEveningMaxCount() {
		return eveningMaxCount;
	}
	public void setEveningMaxCount(int eveningMaxCount) {
		this.eveningMaxCount = eveningMaxCount;
	}
	public String getAlarmType() {
		return alarmType;
	}
	public void setAlarmType(String alarmType) {
		this.alarmType = alarmType;
	}
	/**
	 * Returns the raw comma list; splitting and trimming the ids is left to the caller.
	 */
	public String getExclude_spid() {
		return exclude_spid;
	}
	public void setExclude_spid(String exclude_spid) {
		this.exclude_spid = exclude_spid;
	}
	public String getMdn() {
		return mdn;
	}
	public void setMdn(String mdn) {
		this.mdn = mdn;
	}
	public BigDecimal getGross_margin() {
		return gross_margin;
	}
	public void setGross_margin(BigDecimal gross_margin) {
		this.gross_margin = gross_margin;
	}
	public BigDecimal getGross_profit() {
		return gross_profit;
	}
	public void setGross_profit(BigDecimal gross_profit) {
		this.gross_profit = gross_profit;
	}
	public Integer getSp_id() {
		return sp_id;
	}
	public void setSp_id(Integer sp_id) {
		this.sp_id = sp_id;
	}

	/**
	 * Lists every field except mdn, so logging the object does not print the alarm phone numbers.
	 */
	@Override
	public String toString() {
		return "SsmSpLossAlarmEntity{scan_time=" + scan_time + ", morningStart=" + morningStart
				+ ", morningEnd=" + morningEnd + ", eveningStart=" + eveningStart + ", eveningEnd=" + eveningEnd
				+ ", morningMaxCount=" + morningMaxCount + ", eveningMaxCount=" + eveningMaxCount
				+ ", alarmType=" + alarmType + ", exclude_spid=" + exclude_spid + ", gross_margin=" + gross_margin
				+ ", gross_profit=" + gross_profit + ", sp_id=" + sp_id + "}";
	}
}
